/*
 * Shared behaviour for performance widgets. onCreate tries to parse an optional widget config.
 * createNavigationItem turns that config into a destination for the progress screen. Two listener
 * factories either open that screen with an analytics event or open the upgrade screen.
 * isProgressLocked checks the purchased features. onViewCreated runs setupView and wires the
 * header, and overrides must call it through super.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetPerformanceConfig;

import java.util.HashMap;

public abstract class WidgetPerformanceBase extends WidgetBaseFragment {

    /**
     * Stays null when the config is missing or fails to parse, in which case navigation uses the
     * plain "progress" destination.
     */
    @Nullable
    private WidgetPerformanceConfig mWidgetPerformanceConfig;

    public View.OnClickListener createClickListenerProgress() {
        return view -> {
            Debug.v();

            // Casts activityContext to Activity, so the widget must be hosted where that context
            // is an Activity.
            FragmentFactory.setFragment((Activity) activityContext, createNavigationItem());

            // The event records the widget's id, as a string, along with its type and name, all
            // under keys read from string resources.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(activityContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            properties.put(activityContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            properties.put(activityContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
            Analytics.trackEvent(activityContext.getString(R.string.event_viewed_widget), properties);
        };
    }

    public View.OnClickListener createClickListenerUpgrade() {
        return view -> {
            Debug.v();
            // Only the upgrade source is passed; the other arguments are null.
            FragmentFactory.showUpgradeScreen(activityContext, null, activityContext.getString(R.string.property_upgrade_screen_source_performance_widget), null, null);
        };
    }

    @NonNull
    public NavigationItemAsset createNavigationItem() {
        Debug.v();

        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("progress");
        // The progress screen is titled by the widget's name.
        navigationItemAsset.setName(mDashboardWidgetAsset.getName());

        // If bundled with parsable JSON data, we must load and prioritize which
        // category or grouping is featured in the widget instead of showing both.
        // The grouping configuration takes priority so we check for this data first.
        if (mWidgetPerformanceConfig != null) {
            // A grouping id wins over a category id, and only values above zero count as present.
            if (mWidgetPerformanceConfig.grouping_id > 0) {
                navigationItemAsset.setNavigationDestination("progress_grouping");
                navigationItemAsset.setResourceId(mWidgetPerformanceConfig.grouping_id);
            } else if (mWidgetPerformanceConfig.category_type_id > 0) {
                navigationItemAsset.setNavigationDestination("progress");
                navigationItemAsset.setResourceId(mWidgetPerformanceConfig.category_type_id);
            }
        }

        Debug.v("navigationItemAsset(destination: %s, resourceId: %d)", navigationItemAsset.getNavigationDestination(), navigationItemAsset.getResourceId());

        return navigationItemAsset;
    }

    public boolean isProgressLocked() {
        final PurchaseOrderHelper purchaseOrderHelper = PurchaseOrderHelper.getInstance(activityContext);
        // The widget is locked unless the purchased features hold exactly the entry "Progress".
        return !(purchaseOrderHelper.getPurchaseData().purchasedFeatures.contains("Progress"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Attempt to parse JSON data to use within the widget, but
        // this step will automatically fail if no data was sent.
        try {
            // Any exception, including one caused by an absent config, is swallowed and leaves
            // mWidgetPerformanceConfig null.
            mWidgetPerformanceConfig = AssetFactory.createAssetFromResponse(WidgetPerformanceConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        Debug.v();
        // The layout must contain R.id.header, because a null lookup here would throw when the
        // listener is set.
        setupView();

        // Perform an action when the header of the widget was clicked.
        final View headerLayout = mainView.findViewById(R.id.header);
        headerLayout.setOnClickListener(createClickListenerProgress());
    }
}
