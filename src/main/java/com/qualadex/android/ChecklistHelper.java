package com.qualadex.android;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Checklist items: each names the action that completes it and the screen where it is done.
 */
public class ChecklistHelper {

    /**
     * Opens the screen where the checklist item's action is done.
     */
    public static void startChecklistItem(@NonNull Context context, @NonNull ChecklistItemAsset checklistItemAsset) {
        Debug.v("item: %s, destination: %s", checklistItemAsset.getDisplayName(), checklistItemAsset.getNavigationDestination());
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setName(checklistItemAsset.getDisplayName());
        navigationItemAsset.setNavigationDestination(checklistItemAsset.getNavigationDestination());
        navigationItemAsset.setResourceId(checklistItemAsset.getResourceId());
        // The tour item starts the categories screen's onboarding tour, which reports the action.
        navigationItemAsset.getExtraBundle().putBoolean("key_onboarding_flow", "Complete Tooltips Tour".equals(checklistItemAsset.getAction()));
        // The context must be an Activity, or this cast throws ClassCastException.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    /**
     * Marks every checklist item completed by the action as completed for the active user.
     */
    public static void completedChecklistAction(@NonNull Context context, @NonNull String action) {
        int count = AssetHelper.saveChecklistActionCompleted(context, action);
        // The returned count is only logged here.
        Debug.v("action: %s, items completed: %d", action, count);
    }
}
