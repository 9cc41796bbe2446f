/*
 * Shows a countdown text for the user's test date and opens the account screen when tapped.
 * onCreate observes the view model's text, onViewCreated hides the view and sets the click
 * handler, and onResume forces a reload. A null text keeps the widget hidden and a non-null text
 * shows it. Each tap also logs a viewed-widget analytics event.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CountdownViewModel;

import java.util.HashMap;

/**
 * A dashboard widget that shows the countdown test date info.
 */
public class WidgetCountdownFragment extends WidgetBaseFragment {

    // View Model
    private CountdownViewModel mCountdownViewModel;

    /**
     * Returns a new instance.
     *
     * @param navigationItemAsset
     * @return
     */
    public static WidgetCountdownFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                      @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetCountdownFragment fragment = new WidgetCountdownFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // The main view is only shown once countdown info comes back
        mCountdownViewModel = new ViewModelProvider(this).get(CountdownViewModel.class);
        mCountdownViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // Bound to the fragment's lifecycle, so values arrive only after onCreateView has set
        // mainView.
        mCountdownViewModel.getData().observe(this, countdownDateInfo -> {
            // Null gives GONE and any non-null text, even an empty one, gives VISIBLE.
            mainView.setVisibility(countdownDateInfo != null ? View.VISIBLE : View.GONE);
            // Looked up through the current mainView on each post, since onCreateView reassigns
            // mainView when the view is recreated.
            TextView testDateInfo = mainView.findViewById(R.id.test_date_info);
            testDateInfo.setText(countdownDateInfo);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_countdown, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so a test date changed on the account screen shows on return.
        // Forced, since an unchanged text is not posted again and the recreated view starts hidden.
        mCountdownViewModel.loadData(activityContext, true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Starts hidden; only the observer makes the widget visible.
        view.setVisibility(View.GONE);

        view.setOnClickListener(v -> {
            Debug.v();
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            // A fresh item with only the "user_account" destination is built on each tap.
            navigationItem.setNavigationDestination("user_account");
            FragmentFactory.setFragment((Activity) activityContext, navigationItem);

            // Analytics: event viewed widget
            HashMap<String, String> params = new HashMap<>();
            params.put(activityContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            params.put(activityContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            params.put(activityContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
            // The widget id, type and title all come from the dashboard widget asset.
            Analytics.trackEvent(activityContext.getString(R.string.event_viewed_widget), params);
        });

        setupView();
    }
}
