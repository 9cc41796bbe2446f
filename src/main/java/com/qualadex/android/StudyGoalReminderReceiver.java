package com.qualadex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily study goal alarm (StudyGoalHelper.schedulePushNotification) and posts the
 * reminder.
 */
public class StudyGoalReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.v("action: %s", intent.getAction());
        // Checked again at delivery, so an alarm arriving after reminders were turned off posts
        // nothing.
        if (StudyGoalHelper.isNotificationEnabled(context)) {
            NotificationHelper.showStudyGoalReminder(context);
        }
    }
}
