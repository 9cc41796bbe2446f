package com.qualadex.android.model;

import android.database.Cursor;

/**
 * One item of a checklist.
 */
public class ChecklistItemAsset extends BaseAsset {

    private int checklistId;
    private String displayName;
    private int sortOrder;
    /**
     * The action that completes the item (ChecklistHelper.completedChecklistAction), and the
     * screen where it is done.
     */
    private String action;
    /**
     * Filled from the navigation_destination column.
     */
    private String navigationDestination;
    /**
     * 0 when the column is absent or NULL.
     */
    private int resourceId;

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

    public String getAction() {
        return action;
    }

    public String getNavigationDestination() {
        return navigationDestination;
    }

    public int getResourceId() {
        return resourceId;
    }
}
