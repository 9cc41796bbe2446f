/*
 * Opens the custom quiz builder screen from a custom quiz navigation item and records an analytics
 * event.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.CustomQuizBuilderFragment;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Custom quiz helpers.
 */
public class QuizUtils {

    /**
     * Opens the custom quiz builder for the custom quiz item (it keeps the item's purchase state)
     * and tracks the given event.
     */
    public static void startCustomQuizBuilder(@NonNull Context context, @NonNull NavigationItemAsset customQuizItem, @StringRes int analyticsEventResId) {
        Debug.v();
        // A new item is built from the source item and then pointed at the builder, while the
        // source's destination and resource id go into its extras so the builder knows which quiz
        // it came from.
        NavigationItemAsset builderItem = new NavigationItemAsset(context, customQuizItem);
        builderItem.setNavigationDestination("internal_custom_quiz_builder");
        builderItem.getExtraBundle().putString(CustomQuizBuilderFragment.KEY_BUNDLE_EXTRA_CUSTOM_QUIZ_SOURCE_NAVIGATION_DESTINATION, customQuizItem.getNavigationDestination());
        builderItem.getExtraBundle().putInt(CustomQuizBuilderFragment.KEY_BUNDLE_EXTRA_CUSTOM_QUIZ_SOURCE_RESOURCE_ID, customQuizItem.getResourceId());
        // The context must be an Activity, or this cast throws ClassCastException.
        FragmentFactory.setFragment((Activity) context, builderItem);
        Analytics.trackEvent(context.getString(analyticsEventResId));
    }
}
