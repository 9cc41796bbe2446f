package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualadex.android.activity.SplashActivity;

/**
 * Keeps the signed-in user across resets of the app's data, and restarts the app.
 */
public final class UserUtils {

    private UserUtils() {
    }

    /**
     * After the content database was rebuilt (an app reset), stores the active user again from
     * the copy kept when it signed in.
     */
    public static void restoreUserForAppReset(Context context) {
        String activeUser = UserHelper.getActiveUser(context);
        // Only when someone is signed in and its row is gone; an existing row is never overwritten
        // from the backup.
        if (activeUser != null && AssetHelper.loadUser(context, activeUser) == null) {
            Debug.v("Restoring user %s", activeUser);
            UserHelper.restoreUserBackup(context, activeUser);
        }
    }

    /**
     * Restarts the app from the splash screen, so its start-up work runs again.
     */
    public static void resetActivity(Context context) {
        Debug.v();
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TASK works only with NEW_TASK; together they drop the back stack so the splash
        // screen is the only activity, and NEW_TASK lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
