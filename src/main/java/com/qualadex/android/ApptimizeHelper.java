package com.qualadex.android;

import android.content.Context;

import com.apptimize.ApptimizeVar;

/**
 * Reads the A/B test variables the app depends on.
 */
public final class ApptimizeHelper {

    /**
     * Each variable defaults to 0, which the getters below treat as "none" or "not in the test".
     */
    private static final ApptimizeVar<Integer> ALTERNATE_DASHBOARD_NAV =
            ApptimizeVar.createInteger("alternate_dashboard_nav", 0);//$NON-NLS-1$
    private static final ApptimizeVar<Integer> ALTERNATE_HOME_DASHBOARD_ID =
            ApptimizeVar.createInteger("alternate_home_dashboard_id", 0);//$NON-NLS-1$
    private static final ApptimizeVar<Integer> TIMED_UPGRADE_POPUP_DELAY_SECONDS =
            ApptimizeVar.createInteger("timed_upgrade_popup_delay_seconds", 0);//$NON-NLS-1$

    private ApptimizeHelper() {
    }

    /**
     * @return the navigation group id of the dashboard navigation under test; 0 for none.
     */
    public static int getAlternateDashboardNav(Context context) {
        // The context is not read. The value comes from the test variable alone.
        return ALTERNATE_DASHBOARD_NAV.value();
    }

    /**
     * @return the id of the home dashboard under test; 0 for none.
     */
    public static int getAlternateHomeDashboardId(Context context) {
        return ALTERNATE_HOME_DASHBOARD_ID.value();
    }

    /**
     * @return the seconds after start-up the timed upgrade pop-up test shows the upgrade screen;
     * 0 when the user is not in the test.
     */
    public static int getTimedUpgradePopupDelaySeconds(Context context) {
        return TIMED_UPGRADE_POPUP_DELAY_SECONDS.value();
    }
}
