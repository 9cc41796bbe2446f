/*
 * Base class for dashboard widget fragments. The static setArguments stores the navigation item
 * and the widget asset in a bundle, onCreate reads the widget asset back, and setupView sets the
 * content description and title from it. setupView dereferences mainView and
 * mDashboardWidgetAsset, so a subclass must call it after mainView is assigned and only on
 * instances built with the widget argument.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class WidgetBaseFragment extends BaseFragment {

    public static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";

    /**
     * Package-private so subclasses here can read it; it stays null when the fragment has no
     * arguments.
     */
    DashboardWidgetAsset mDashboardWidgetAsset;

    public static void setArguments(@NonNull WidgetBaseFragment fragment,
                             @NonNull NavigationItemAsset itemAsset,
                             @NonNull DashboardWidgetAsset widgetAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", itemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, widgetAsset);
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments
        Bundle bundleArgs = getArguments();

        if (bundleArgs != null) {
            mDashboardWidgetAsset = bundleArgs.getParcelable(ARGS_DASHBOARD_WIDGET);
        }
    }

    public void setupView() {
        Debug.v("widgetType: %s", mDashboardWidgetAsset.getWidgetType());

        // Set accessibility id
        mainView.setContentDescription(mDashboardWidgetAsset.getId() + "(" + (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) + ")");

        // If the view has a title with id "title", set its text
        TextView titleView = mainView.findViewById(R.id.title);
        // Layouts need not include a title; when one exists it is hidden for an empty widget name.
        if (titleView != null) {
            titleView.setText(mDashboardWidgetAsset.getName());
            titleView.setVisibility(TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? View.GONE : View.VISIBLE);
        }
    }
}
