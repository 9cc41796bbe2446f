package com.qualadex.android.model;

import android.database.Cursor;

/**
 * One section of a learning module, with the page shown when it is completed.
 */
public class ModuleSectionAsset extends BaseAsset {

    private String title;
    private String description;
    private String completionPageHtml;

    public ModuleSectionAsset() {
    }

    public ModuleSectionAsset(Cursor cursor) {
        // this() runs first so readCursor works on a default-built object; the other assets here
        // follow the same pattern.
        this();
        readCursor(cursor);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCompletionPageHtml() {
        return completionPageHtml;
    }
}
