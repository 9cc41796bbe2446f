package com.qualadex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The app's notification channel for study goal reminders, and the reminder itself.
 */
public final class NotificationHelper {

    /**
     * The user's channel settings are stored under this id; a new id makes a new channel with
     * default settings.
     */
    public static final String STUDY_GOAL_CHANNEL_ID = "study_goal_reminders";//$NON-NLS-1$
    private static final int STUDY_GOAL_NOTIFICATION_ID = 1;

    private NotificationHelper() {
    }

    /**
     * Creates the study goal channel (nothing happens when it exists) and returns it.
     */
    private static NotificationChannel createStudyGoalChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel keeps the importance the user chose; only the name is
        // updated.
        notificationManager.createNotificationChannel(new NotificationChannel(STUDY_GOAL_CHANNEL_ID,
                context.getString(R.string.study_goal_reminder), NotificationManager.IMPORTANCE_DEFAULT));
        // Read back so callers see the current importance, not the default passed in.
        return notificationManager.getNotificationChannel(STUDY_GOAL_CHANNEL_ID);
    }

    /**
     * @return false when the user turned off the app's notifications or the study goal channel.
     */
    public static boolean isStudyGoalChannelEnabled(Context context) {
        // IMPORTANCE_NONE means the user blocked this channel while app notifications stay on.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && createStudyGoalChannel(context).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Posts the daily study goal reminder; a tap opens the app.
     */
    public static void showStudyGoalReminder(Context context) {
        // Makes sure the channel exists before posting to it.
        createStudyGoalChannel(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int goal = StudyGoalHelper.getUserStudyGoal(context);
        Notification notification = new NotificationCompat.Builder(context, STUDY_GOAL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_radio_correct)
                .setContentTitle(context.getString(R.string.daily_study_goal))
                .setContentText(context.getResources().getQuantityString(R.plurals.study_goal_reminder_text, goal, goal))
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // A fixed id, so a new reminder replaces the shown one instead of stacking.
        context.getSystemService(NotificationManager.class).notify(STUDY_GOAL_NOTIFICATION_ID, notification);
    }
}
