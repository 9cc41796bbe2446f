/*
 * Shows each step of a named tour as a one-time tip dialog, and keeps the highest step shown so
 * far in the default shared preferences under "tour_" plus the tour name. The short overload
 * passes no completion callback to the full one. The full overload checks the step, records it,
 * builds the dialog and then shows it.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.NavigationItemAsset;

/**
 * Tours: numbered steps of tips, each shown once. A step shows only after the step before it of
 * the same tour, unless it stands alone. The tip is placed under its anchor (the view tagged
 * anchorTag) when that is on screen; its button opens the action item, if there is one.
 */
public class TourHelper {

    private static final String PREF_TOUR = "tour_";

    public static void checkForTour(Context context, String tourName, String title, String text,
                                    @Nullable NavigationItemAsset action, @Nullable String anchorTag,
                                    boolean standalone, int step) {
        checkForTour(context, null, tourName, title, text, action, anchorTag, standalone, step);
    }

    public static void checkForTour(Context context, @Nullable Runnable onCompleted, String tourName,
                                    String title, String text, @Nullable NavigationItemAsset action,
                                    @Nullable String anchorTag, boolean standalone, int step) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no step of this tour has been shown yet, so step 0 can show first.
        int lastStepShown = sp.getInt(PREF_TOUR + tourName, -1);
        Debug.v("tour: %s, step: %d, last shown: %d", tourName, step, lastStepShown);
        // With last shown 0, step 0 is skipped, step 1 shows, and step 2 shows only if standalone.
        // A standalone step 5 records 5, so steps 2 to 4 can then never show.
        if ((step <= lastStepShown) || (!standalone && (step > lastStepShown + 1))) {
            return;
        }
        // The step is saved before the dialog shows, so a dismissed tip still counts as seen.
        sp.edit().putInt(PREF_TOUR + tourName, step).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text);
        if (action != null) {
            // The button casts context to Activity, so callers passing an action must pass an
            // Activity.
            builder.setPositiveButton(action.getName(), (dialog, which) -> FragmentFactory.setFragment((Activity) context, action));
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        if (onCompleted != null) {
            builder.setOnDismissListener(dialog -> onCompleted.run());
        }
        AlertDialog dialog = builder.create();

        if ((anchorTag != null) && (context instanceof Activity) && (dialog.getWindow() != null)) {
            View anchor = ((Activity) context).getWindow().getDecorView().findViewWithTag(anchorTag);
            if (anchor != null) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.TOP;
                // Anchor top 200 with height 48 puts the dialog's top at 248, just under the
                // anchor.
                params.y = location[1] + anchor.getHeight();
                dialog.getWindow().setAttributes(params);
            }
        }
        dialog.show();
    }
}
