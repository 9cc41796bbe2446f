/*
 * Plays a haptic effect on the activity's window decor view; for any context that is not an
 * Activity, the call does nothing.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Haptic feedback on the screen the user touches.
 */
public class HapticFeedbackHelper {

    public static void performHapticFeedback(Context context, int hapticConstant) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getWindow().getDecorView();
            view.performHapticFeedback(hapticConstant);
        }
    }
}
