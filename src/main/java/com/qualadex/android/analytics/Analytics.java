package com.qualadex.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.Debug;

import java.util.Map;

/**
 * The app's analytics: each event is written to the log through {@link Debug}; the custom
 * dimensions (dimension 9 is the session count) and the identified user's values are kept in
 * the default preferences.
 */
public final class Analytics {

    /**
     * For example, dimension 9 is stored as "pref_analytics_dimension_9".
     */
    private static final String PREF_DIMENSION = "pref_analytics_dimension_%d";//$NON-NLS-1$
    private static final String PREF_IDENTITY = "pref_analytics_identity_%s";//$NON-NLS-1$
    private static final int DIMENSION_SESSION_COUNT = 9;

    /**
     * Null until startSession runs; until then every dimension reads as null.
     */
    private static Context sContext;

    private Analytics() {
    }

    /**
     * Starts a session for the application: counts it in dimension 9.
     */
    public static void startSession(Context context) {
        sContext = context.getApplicationContext();
        String sessionCount = getLocalyticsDimension(DIMENSION_SESSION_COUNT);
        // No stored count means this is the first session. For example, 0 becomes 1, and a stored
        // "4" becomes "5".
        int count = (sessionCount == null) ? 0 : Integer.parseInt(sessionCount);
        setLocalyticsDimension(DIMENSION_SESSION_COUNT, String.valueOf(count + 1));
        Debug.v("session: %d", count + 1);
    }

    public static void trackEvent(String event) {
        trackEvent(event, null);
    }

    public static void trackEvent(String event, @Nullable Map<String, String> attributes) {
        // Events are only logged; nothing is stored or sent.
        Debug.v("event: %s %s", event, (attributes != null) ? attributes : "{}");
    }

    /**
     * Tags the user with the given values.
     */
    public static void identify(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Each key gets its own preference, for example "plan" is stored as
            // "pref_analytics_identity_plan". A repeated key overwrites the earlier value.
            editor.putString(String.format(PREF_IDENTITY, value.getKey()), value.getValue());
        }
        // apply writes in the background, so a read right after still sees the new value in
        // memory.
        editor.apply();
        Debug.v("identify: %s", values);
    }

    /**
     * @return the value of the custom dimension, or null when none was set.
     */
    @Nullable
    public static String getLocalyticsDimension(int index) {
        return (sContext == null) ? null : PreferenceManager.getDefaultSharedPreferences(sContext)
                .getString(String.format(PREF_DIMENSION, index), null);
    }

    private static void setLocalyticsDimension(int index, String value) {
        PreferenceManager.getDefaultSharedPreferences(sContext).edit()
                .putString(String.format(PREF_DIMENSION, index), value).apply();
    }
}
