package com.qualadex.android;

/**
 * Told by a list whenever its selection changes, so the screen can enable or disable its submit
 * button.
 */
public interface SubmitButtonStateCallback {

    /**
     * Called after each selection change; the implementer reads the new selection itself.
     */
    void updateSubmitButtonState();
}
