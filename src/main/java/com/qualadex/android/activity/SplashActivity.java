package com.qualadex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.viewmodel.SplashActivityViewModel;

/**
 * The launcher: shows the splash while the start-up work runs.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Extras of the main screen: show the upgrade screen (the pop-up or the onboarding one); the
     * questionnaire's navigation item.
     */
    public static final String EXTRA_SHOW_UPGRADE = "extra_show_upgrade";//$NON-NLS-1$
    public static final String EXTRA_SHOW_ONBOARDING_UPGRADE = "extra_show_onboarding_upgrade";//$NON-NLS-1$
    public static final String EXTRA_QUESTIONNAIRE = "extra_questionnaire";//$NON-NLS-1$

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        setContentView(R.layout.activity_splash);

        // Run the start-up work, then open the next screen with its results.
        SplashActivityViewModel viewModel = new ViewModelProvider(this).get(SplashActivityViewModel.class);
        // The observer is registered before loadData, so results delivered right away are not
        // missed.
        viewModel.getData().observe(this, this::onSplashResults);
        viewModel.loadData(getApplicationContext(), getIntent().getExtras(), getIntent().getData());
    }

    /**
     * Opens the account screens when nobody is signed in, else the main screen, telling it
     * whether to show the upgrade screen and which questionnaire to open.
     */
    private void onSplashResults(SplashResults results) {
        Debug.v("showUpgrade: %b, showOnboardingUpgrade: %b", results.showUpgrade, results.showOnboardingUpgrade);
        Intent intent;
        // Without a signed-in user, the account screens open and none of the main screen's extras
        // are passed.
        if (UserHelper.getActiveUser(this) == null) {
            intent = new Intent(this, UserAccountActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(EXTRA_SHOW_UPGRADE, results.showUpgrade);
            intent.putExtra(EXTRA_SHOW_ONBOARDING_UPGRADE, results.showOnboardingUpgrade);
            // May be null; MainActivity opens a questionnaire only when this extra holds one.
            intent.putExtra(EXTRA_QUESTIONNAIRE, results.questionnaireNavigationItem);
        }
        startActivity(intent);
        // Finishing removes the splash, so back from the next screen does not return to it.
        finish();
    }
}
