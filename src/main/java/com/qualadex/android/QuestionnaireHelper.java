package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

/**
 * The onboarding questionnaire: the navigation item in the product var
 * {@code onboarding_questionnaire} (JSON), offered once to each user.
 */
public final class QuestionnaireHelper {

    /**
     * %1$s takes the user id, so each user has a separate flag.
     */
    private static final String PREF_QUESTIONNAIRE_OFFERED = "pref_onboarding_questionnaire_offered_%1$s";//$NON-NLS-1$

    private QuestionnaireHelper() {
    }

    /**
     * @return the questionnaire's navigation item the first time it is asked for the user; null
     * after that, or when the content has no questionnaire.
     */
    @Nullable
    public static NavigationItemAsset getQuestionnaireNavigationItem(Context context, UserAsset user) {
        String json = AssetHelper.loadProductVar(context, "onboarding_questionnaire", "");//$NON-NLS-1$
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format(PREF_QUESTIONNAIRE_OFFERED, user.getId());
        // An empty var returns before the flag is set, so a questionnaire added later still
        // reaches every user.
        if (TextUtils.isEmpty(json) || preferences.getBoolean(key, false)) {
            return null;
        }
        // The flag is stored before the JSON is turned into an item, so the questionnaire is
        // offered only once even if that item is never shown.
        preferences.edit().putBoolean(key, true).apply();
        return AssetFactory.createAssetFromResponse(NavigationItemAsset.class, json);
    }
}
