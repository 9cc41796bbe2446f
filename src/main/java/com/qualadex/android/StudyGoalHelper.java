package com.qualadex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.Nullable;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The user's daily study goal (questions a day) and its reminder.
 */
public final class StudyGoalHelper {

    /**
     * setPackage in schedulePushNotification limits delivery of this action to this app.
     */
    public static final String ACTION_STUDY_GOAL_REMINDER = "com.qualadex.android.action.STUDY_GOAL_REMINDER";//$NON-NLS-1$
    private static final String PREF_STUDY_GOAL = "pref_study_goal";//$NON-NLS-1$
    private static final String PREF_NOTIFICATION_ENABLED = "pref_study_goal_notification_enabled";//$NON-NLS-1$
    private static final String PREF_NOTIFICATION_HOUR = "pref_study_goal_notification_hour";//$NON-NLS-1$
    private static final String PREF_NOTIFICATION_MINUTE = "pref_study_goal_notification_minute";//$NON-NLS-1$

    private StudyGoalHelper() {
    }

    /**
     * @return the daily goal; 0 when none was set.
     */
    public static int getUserStudyGoal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_STUDY_GOAL, 0);
    }

    /**
     * @param updateReminder true to reschedule the reminder for the new goal at once.
     */
    public static void setUserStudyGoal(Context context, int goal, boolean updateReminder) {
        Debug.v("goal: %d", goal);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_STUDY_GOAL, goal).apply();
        if (updateReminder) {
            schedulePushNotification(context);
        }
    }

    public static boolean isNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NOTIFICATION_ENABLED, false);
    }

    /**
     * Stores the choice and schedules (on) or cancels (off) the reminder.
     */
    public static void setNotificationEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NOTIFICATION_ENABLED, enabled).apply();
        // apply updates the in-memory preferences at once, so the schedule sees the value just
        // written.
        schedulePushNotification(context);
    }

    public static void setNotificationTime(Context context, int hourOfDay, int minute) {
        // Does not reschedule. The new time takes effect on the next schedulePushNotification
        // call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_NOTIFICATION_HOUR, hourOfDay)
                .putInt(PREF_NOTIFICATION_MINUTE, minute).apply();
    }

    /**
     * Opens the system settings of the study goal notification channel.
     */
    public static void promptUserToEnableNotifications(Activity activity) {
        // This channel settings screen exists from Android 8.0 (API 26).
        activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, NotificationHelper.STUDY_GOAL_CHANNEL_ID));
    }

    /**
     * @return the product var "study_goal_config" (JSON), or null when the content does not offer
     * study goals.
     */
    @Nullable
    public static String getStudyGoalConfig(Context context) {
        return AssetHelper.loadProductVar(context, "study_goal_config", null);
    }

    /**
     * @return today at the reminder time (19:00 unless the user chose another).
     */
    public static Calendar getNotificationTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_NOTIFICATION_HOUR, 19));
        calendar.set(Calendar.MINUTE, PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_NOTIFICATION_MINUTE, 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Schedules the next daily reminder when reminders are on, and cancels it when they are off.
     */
    public static void schedulePushNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same intent every time, so one PendingIntent is reused.
        // Cancelling it or scheduling again replaces the earlier alarm.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_STUDY_GOAL_REMINDER).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!isNotificationEnabled(context)) {
            Debug.v("Study goal reminders are off");
            alarmManager.cancel(reminder);
            return;
        }
        Calendar time = getNotificationTime(context);
        // A time already reached today moves to tomorrow. For example, 19:00 set at 20:15 first
        // fires tomorrow at 19:00.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        Debug.v("Study goal reminder at %tc", time);
        // Inexact, so the system may shift delivery. It repeats about daily.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, reminder);
    }
}
