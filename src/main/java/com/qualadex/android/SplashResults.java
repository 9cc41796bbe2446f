package com.qualadex.android;

import androidx.annotation.Nullable;

import com.qualadex.android.model.NavigationItemAsset;

/**
 * What the splash screen's start-up work found: the account result code it was started with, an
 * onboarding questionnaire to show, and whether to show the upgrade screens.
 */
public class SplashResults {
    /**
     * A plain holder with public fields. Both upgrade flags default to false.
     */
    public int userAccountResultCode;
    @Nullable
    public NavigationItemAsset questionnaireNavigationItem;
    public boolean showUpgrade;
    public boolean showOnboardingUpgrade;
}
