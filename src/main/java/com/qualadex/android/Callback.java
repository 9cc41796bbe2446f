package com.qualadex.android;

/**
 * Reports the end of a task: true when it completed (or the data changed), false otherwise.
 */
public interface Callback {
    /**
     * The catalog dialogs call this from their button clicks, on the main thread.
     */
    void onCompleted(boolean value);
}
