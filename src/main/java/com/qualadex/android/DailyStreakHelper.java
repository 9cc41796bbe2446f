package com.qualadex.android;

import android.content.Context;

import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.util.Calendar;
import java.util.Map;

/**
 * The daily streak: how many days in a row, up to today, the user answered questions.
 */
public final class DailyStreakHelper {

    private DailyStreakHelper() {
    }

    /**
     * Counts back from today; a today without answers yet does not break a streak up to
     * yesterday.
     *
     * @param questionsAnsweredCounts questions answered per day (yyyyMMdd)
     */
    public static int getDailyStreak(Context context, Map<String, Integer> questionsAnsweredCounts) {
        // Days are counted in the device's default time zone.
        Calendar day = Calendar.getInstance();
        // Example: answers yesterday and the day before but none yet today give 2; none today or
        // yesterday give 0.
        if (!answeredOn(questionsAnsweredCounts, day)) {
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        int streak = 0;
        // Stops at the first day that is missing or has a zero count; add() steps back across
        // month and year ends.
        while (answeredOn(questionsAnsweredCounts, day)) {
            streak++;
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        return streak;
    }

    private static boolean answeredOn(Map<String, Integer> questionsAnsweredCounts, Calendar day) {
        Integer count = questionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(day.getTimeInMillis()));
        // A missing day and a zero count both mean no answers.
        return count != null && count > 0;
    }

    public static CharSequence getDailyStreakText(Context context, int streak) {
        // The streak is passed twice: once to pick the plural form, once as the format argument.
        return streak > 0 ? context.getResources().getQuantityString(R.plurals.daily_streak_x_days, streak, streak)
                : context.getString(R.string.daily_streak_none);
    }
}
