/*
 * A checklist with its items and the user's state; the cursor constructor fills only plain columns
 * such as display_name, so the item list starts empty until a caller adds to the list it gets
 * back.
 */
package com.qualadex.android.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A checklist with its items and the active user's state of it.
 */
public class ChecklistAsset extends BaseAsset {

    private String displayName;
    private ArrayList<ChecklistItemAsset> checklistItems = new ArrayList<>();
    /**
     * readCursor sets no field of this type, so it stays null until setChecklistState is called.
     */
    private ChecklistState checklistState;

    public ChecklistAsset() {
    }

    public ChecklistAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<ChecklistItemAsset> getChecklistItems() {
        return checklistItems;
    }

    public ChecklistState getChecklistState() {
        return checklistState;
    }

    public void setChecklistState(ChecklistState checklistState) {
        this.checklistState = checklistState;
    }
}
