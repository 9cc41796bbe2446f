/*
 * Records the completed item ids of one checklist; with no cursor constructor, callers set the
 * checklist id and add ids to the returned list, which is the stored list itself.
 */
package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * The items of a checklist the active user has completed.
 */
public class ChecklistState extends BaseAsset {

    private int checklistId;
    private ArrayList<Integer> completedChecklistItemIds = new ArrayList<>();

    public int getChecklistId() {
        return checklistId;
    }

    public void setChecklistId(int checklistId) {
        this.checklistId = checklistId;
    }

    public ArrayList<Integer> getCompletedChecklistItemIds() {
        return completedChecklistItemIds;
    }
}
