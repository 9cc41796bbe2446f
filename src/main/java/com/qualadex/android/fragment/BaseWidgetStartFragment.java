package com.qualadex.android.fragment;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base fragment that provides the necessary functionality used to start questions from a dashboard widget.
 */
public class BaseWidgetStartFragment extends BaseFragment {

    /**
     * Argument keys for the widget start configuration, widget, HTML and flashcard list.
     */
    static final String ARGS_WIDGET_START_CONFIG = "args_widget_start_config";
    static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";
    static final String ARGS_WIDGET_START_HTML = "args_widget_start_html";
    static final String ARGS_FLASHCARD_ASSETS = "args_flashcard_assets";

    /**
     * Extras placed on the flashcards navigation item to describe which widget started it.
     */
    public static final String EXTRA_START_WIDGET_DASHBOARD_ID = "extra_start_widget_dashboard_id";
    public static final String EXTRA_START_WIDGET_MODAL_CATEGORY_ID = "extra_start_widget_modal_category_id";
    public static final String EXTRA_START_WIDGET_MODAL_GROUPING_ID = "extra_start_widget_modal_grouping_id";
    public static final String EXTRA_START_WIDGET_ITEM_DELIVERY = "extra_start_widget_item_delivery";

    /**
     * The widget initial start configuration.
     */
    WidgetStartConfig mWidgetStartConfig;

    /**
     * The widget associated with this dialog.
     */
    DashboardWidgetAsset mDashboardWidgetAsset;

    /**
     * Starts the questions with the provided asset list and widget start configuration.
     *
     * @param flashcardAssets list of questions to start with.
     * @param adminMode       true to leave out the dashboard id; false otherwise.
     * @param itemDelivery    true to start in item delivery mode; false otherwise.
     */
    public void startQuestions(@NonNull ArrayList<FlashcardAsset> flashcardAssets, boolean adminMode, boolean itemDelivery) {
        // Logs method entry.
        Debug.v();

        // The first asset supplies the tracked id and category; an empty list throws here.
        final FlashcardAsset baseAsset = flashcardAssets.get(0);

        // Navigation destination shared with FragmentFactory; the event also records the asset
        // type.
        String resourceType = "flashcards";

        // Create the navigation item.
        NavigationItemAsset navigationItem = new NavigationItemAsset();
        // Destination string that FragmentFactory uses to choose the fragment to show.
        navigationItem.setNavigationDestination(resourceType);
        // mWidgetStartConfig must be set before this call, or it throws.
        navigationItem.getExtraBundle().putInt(EXTRA_START_WIDGET_MODAL_CATEGORY_ID, mWidgetStartConfig.start_category_id);
        navigationItem.getExtraBundle().putInt(EXTRA_START_WIDGET_MODAL_GROUPING_ID, mWidgetStartConfig.grouping_id);
        // Admin mode leaves the dashboard id out entirely.
        if (!adminMode) {
            // The dashboard id is this fragment's item's, not the new item's.
            navigationItem.getExtraBundle().putInt(EXTRA_START_WIDGET_DASHBOARD_ID, navigationItemAsset.getResourceId());
        }

        // The flag is written only when true; a reader must treat a missing key as false.
        if (itemDelivery) {
            navigationItem.getExtraBundle().putBoolean(EXTRA_START_WIDGET_ITEM_DELIVERY, true);
        }

        // Show the questions.
        FragmentFactory.setFragment((Activity) activityContext, navigationItem, flashcardAssets);

        // Track start widget selection event.
        HashMap<String, String> eventAttributes = new HashMap<>();
        // Attributes describe the first question only, even when several are started.
        eventAttributes.put(getString(R.string.property_asset_id), String.valueOf(baseAsset.getId()));
        eventAttributes.put(getString(R.string.property_asset_type), "V3Flashcard");
        eventAttributes.put(getString(R.string.property_category_id), String.valueOf(baseAsset.getCategoryId()));
        // Same resource id as stored for the dashboard extra, also recorded in admin mode.
        eventAttributes.put(getString(R.string.property_dashboard_id), String.valueOf(navigationItemAsset.getResourceId()));
        // mDashboardWidgetAsset must be set beforehand.
        eventAttributes.put(getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
        // Recorded as "true" or "false".
        eventAttributes.put(getString(R.string.property_item_delivery), String.valueOf(itemDelivery));
        // Tracked after navigation has already been requested.
        Analytics.trackEvent(getString(R.string.event_selected_start_widget), eventAttributes);
    }
}
