package com.qualadex.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.analytics.Analytics;

/**
 * The application: Android creates it before any screen.
 */
public class App extends Application {

    /** The activity in front, which a timed upgrade pop-up is shown in. */
    @Nullable
    private Activity mResumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();
        Analytics.startSession(this);
        // These callbacks keep mResumedActivity pointing at the activity in front. The delayed
        // upgrade pop-up reads it when its timer fires.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                mResumedActivity = activity;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Clear the field only if the paused activity is the one recorded. That way a
                // pause that arrives after another activity has resumed does not wipe the newer
                // one.
                if (mResumedActivity == activity) {
                    mResumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * For a user in the timed upgrade pop-up A/B test, shows the upgrade screen in the activity
     * in front once the test's delay has passed.
     */
    public void checkTimedUpgradePopupTest() {
        int delaySeconds = ApptimizeHelper.getTimedUpgradePopupDelaySeconds(this);
        Debug.v("delaySeconds: %d", delaySeconds);
        // A delay of 0, or any negative value, means the user is not in the test, and nothing is
        // scheduled.
        if (delaySeconds > 0) {
            // The activity is read when the delay ends, not now. The pop-up follows screen changes
            // made in the meantime, and it is skipped if no activity is resumed then. The long
            // multiply avoids int overflow; 30 seconds gives 30000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (mResumedActivity != null) {
                    FragmentFactory.showUpgradeScreen(mResumedActivity,
                            getString(R.string.property_upgrade_screen_source_timed_popup), null);
                }
            }, delaySeconds * 1000L);
        }
    }
}
