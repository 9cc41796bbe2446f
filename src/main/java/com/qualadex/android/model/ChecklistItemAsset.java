package com.qualadex.android.model;

import android.database.Cursor;

/**
 * One item of a checklist.
 */
public class ChecklistItemAsset extends BaseAsset {

    private int checklistId;
    private String displayName;
    private int sortOrder;

    public ChecklistItemAsset() {
    }

    public ChecklistItemAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public int getChecklistId() {
        return checklistId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
