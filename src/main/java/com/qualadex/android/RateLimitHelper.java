package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Free question credits: a number of credits per cycle of days (product vars), spent by answering
 * questions on destinations whose categories are not purchased.
 */
public class RateLimitHelper {
    private static final String PREF_CREDITS = "pref_rate_limit_credits";
    private static final String PREF_LAST_RESET_AT = "pref_rate_limit_last_reset_at";

    /**
     * This state is static and shared by the whole process. Until loadRateLimit runs, the limit is
     * off and there are 0 credits.
     */
    private static boolean sRateLimitEnabled;
    private static int sTotalCredits;
    /**
     * Starts at 1 so a cycle is never zero days long.
     */
    private static int sCycleDays = 1;
    private static int sCurrentCredits;
    private static long sLastResetAt;
    private static final HashSet<String> sRateLimitedDestinations = new HashSet<>();

    public interface UpdateListener {
        void rateLimitUpdated();

        void creditsDecreased();
    }

    public static class UpdateManager {
        /**
         * Listeners are held until unregisterListener is called.
         */
        private static final ArrayList<UpdateListener> sListeners = new ArrayList<>();

        public static void registerListener(UpdateListener listener) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }

        public static void unregisterListener(UpdateListener listener) {
            sListeners.remove(listener);
        }

        static void notifyRateLimitUpdated() {
            // The loop runs over a copy, so a listener may register or unregister during its
            // callback.
            for (UpdateListener listener : new ArrayList<>(sListeners)) {
                listener.rateLimitUpdated();
            }
        }

        static void notifyCreditsDecreased() {
            for (UpdateListener listener : new ArrayList<>(sListeners)) {
                listener.creditsDecreased();
            }
        }
    }

    /**
     * Loads the rate limit product vars and the credits of the current cycle, then tells the
     * listeners.
     */
    public static void updateRateLimit(Context context) {
        loadRateLimit(context);
        UpdateManager.notifyRateLimitUpdated();
    }

    /**
     * Loads the rate limit product vars and the credits of the current cycle without telling the
     * listeners (views), so it may run off the main thread.
     */
    public static void loadRateLimit(Context context) {
        sRateLimitEnabled = AssetHelper.loadProductVar(context, context.getString(R.string.rate_limit_enabled), false);
        sTotalCredits = AssetHelper.loadProductVar(context, context.getString(R.string.rate_limit_credits), 0);
        // Clamped so that a var of 0 or below still gives a one-day cycle.
        sCycleDays = Math.max(1, AssetHelper.loadProductVar(context, context.getString(R.string.rate_limit_cycle_days), 1));
        Debug.v("enabled: %b, credits: %d, cycleDays: %d", sRateLimitEnabled, sTotalCredits, sCycleDays);
        loadCredits(context);
    }

    /**
     * Reads the stored credits; once the cycle has passed, a new one starts today with all
     * credits.
     */
    private static void loadCredits(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        sLastResetAt = preferences.getLong(PREF_LAST_RESET_AT, 0);
        // When no count is stored, the full total is used.
        sCurrentCredits = preferences.getInt(PREF_CREDITS, sTotalCredits);
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // Times are in seconds. For example, with 3 cycle days the reset comes 259200 seconds
        // after the last one. A stored value of 0 resets on the first load.
        if (now >= sLastResetAt + sCycleDays * TimeUnit.DAYS.toSeconds(1L)) {
            // The new cycle starts at local midnight today, not at the current time of day.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            sLastResetAt = TimeUnit.MILLISECONDS.toSeconds(today.getTimeInMillis());
            // Credits left unspent do not carry over to the new cycle.
            sCurrentCredits = sTotalCredits;
            preferences.edit().putLong(PREF_LAST_RESET_AT, sLastResetAt).putInt(PREF_CREDITS, sCurrentCredits).apply();
        }
    }

    /**
     * Marks the destination rate limited when any of its categories is not purchased.
     *
     * @return true if the destination is rate limited.
     */
    public static boolean checkRateLimit(String destination, ArrayList<CategoryAsset> categories) {
        boolean rateLimited = false;
        // An empty category list means the destination is not rate limited.
        for (CategoryAsset categoryAsset : categories) {
            if (!categoryAsset.isPurchaseOrderPremiumPurchased()) {
                rateLimited = true;
                break;
            }
        }
        if (rateLimited) {
            // Keeps the latest result for each destination; questionAnswered reads it.
            sRateLimitedDestinations.add(destination);
        } else {
            sRateLimitedDestinations.remove(destination);
        }
        return rateLimited;
    }

    public static boolean isRateLimitedDestination(String destination) {
        return sRateLimitedDestinations.contains(destination);
    }

    public static boolean getRateLimitEnabled() {
        return sRateLimitEnabled;
    }

    public static int getCurrentCredits(Context context) {
        // Reloads so that a cycle ending since the last load returns the new credits.
        loadCredits(context);
        return sCurrentCredits;
    }

    public static boolean hasRemainingCredits() {
        // Reads the cached count without reloading.
        return sCurrentCredits > 0;
    }

    public static int getTotalCredits() {
        return sTotalCredits;
    }

    public static int getCycleDays() {
        return sCycleDays;
    }

    public static long getLastResetAt() {
        return sLastResetAt;
    }

    /**
     * Spends one credit for a question answered on a rate limited destination.
     */
    public static void questionAnswered(Context context, FlashcardAsset flashcardAsset, String destination) {
        Debug.v("flashcard: %d, destination: %s", flashcardAsset.getId(), destination);
        // Nothing is spent when the limit is off or checkRateLimit has not marked the destination.
        if (!sRateLimitEnabled || !isRateLimitedDestination(destination)) return;

        // Reloads first, so an answer given after the cycle ended spends from the new cycle.
        loadCredits(context);
        // The count never goes below zero. At zero, listeners are not told.
        if (sCurrentCredits > 0) {
            sCurrentCredits--;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_CREDITS, sCurrentCredits).apply();
            UpdateManager.notifyCreditsDecreased();
        }
    }
}
