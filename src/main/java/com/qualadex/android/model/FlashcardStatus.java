/*
 * Loads the status codes once from the content provider into a shared instance, mapping each row's
 * name to its id; destroy drops the instance so the next getInstance reads the rows again.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import com.qualadex.android.provider.DatabaseContract;

/**
 * The status codes a term (flipcard) can be tagged with, as the content names them:
 * unanswered, red, yellow, green.
 */
public class FlashcardStatus {

    private static FlashcardStatus sInstance;

    public int unanswered;
    public int red;
    public int yellow;
    public int green;

    public static synchronized FlashcardStatus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FlashcardStatus();
            try (Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStatuses.CONTENT_URI,
                    new String[] {"id", "name"}, null, null, null)) {
                // A null cursor skips the loop and leaves every code 0; rows with other names are
                // ignored, and a repeated name keeps the last id read.
                while (cursor != null && cursor.moveToNext()) {
                    int status = cursor.getInt(0);
                    switch (cursor.getString(1)) {
                        case "unanswered": sInstance.unanswered = status; break;
                        case "red": sInstance.red = status; break;
                        case "yellow": sInstance.yellow = status; break;
                        case "green": sInstance.green = status; break;
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Clearing under the same lock as getInstance means no caller can see an instance whose rows
     * are still being read.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }
}
