/*
 * The dashboard screen, whose widgets are child fragments in one container. A
 * DashboardWidgetViewModel loads the widget list from this fragment's arguments. Each list
 * delivered replaces every child fragment in a single transaction, creating one fragment per known
 * widget type in list order. Widget types with no matching fragment are logged and skipped.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.DashboardWidgetViewModel;

import java.util.ArrayList;

/**
 * The "home" and "dashboard" screens: lists the dashboard's widgets, one child fragment per widget
 * chosen by its widget type.
 */
public class DashboardFragment extends BaseFragment {

    private DashboardWidgetViewModel mDashboardWidgetViewModel;

    public static DashboardFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        // This literal must equal BaseFragment.KEY_NAVIGATION_ITEM_ASSET so that
        // BaseFragment.onCreate reads the navigation item.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the fragment for a widget type, or null for a type that has no widget fragment.
     */
    @Nullable
    private Fragment createWidgetFragment(@NonNull DashboardWidgetAsset widget) {
        // String.valueOf turns a null type into "null", which lands in the default branch instead
        // of making the switch throw.
        switch (String.valueOf(widget.getWidgetType())) {
            case "activity_tracker":
                return WidgetActivityTrackerFragment.newInstance(navigationItemAsset, widget);
            case "carousel":
                return WidgetCarouselFragment.newInstance(navigationItemAsset, widget);
            case "custom_quiz":
                return WidgetCustomQuizFragment.newInstance(navigationItemAsset, widget);
            case "catalog":
                return WidgetCatalogFragment.newInstance(navigationItemAsset, widget);
            case "checklist":
                return WidgetChecklistFragment.newInstance(navigationItemAsset, widget);
            case "countdown":
                return WidgetCountdownFragment.newInstance(navigationItemAsset, widget);
            case "deck":
                return WidgetDeckFragment.newInstance(navigationItemAsset, widget);
            case "media_library":
                return WidgetMediaLibraryFragment.newInstance(navigationItemAsset, widget);
            case "performance_category":
                return WidgetPerformanceCategory.newInstance(navigationItemAsset, widget);
            case "start":
                return WidgetStartFragment.newInstance(navigationItemAsset, widget);
            default:
                Debug.v("no fragment for widget type: %s", widget.getWidgetType());
                return null;
        }
    }

    /**
     * Removing and adding happen in one transaction, so the container goes from the old widgets
     * straight to the new ones, in list order.
     */
    private void updateWidgets(@Nullable ArrayList<DashboardWidgetAsset> widgets) {
        Debug.v("widgets: %s", widgets);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Removals are only queued until commit, so looping over the current fragment list
            // here is unaffected.
            transaction.remove(fragment);
        }
        if (widgets != null) {
            for (DashboardWidgetAsset widget : widgets) {
                Fragment fragment = createWidgetFragment(widget);
                if (fragment != null) {
                    // The tag includes the widget id, so each widget's fragment can be found again
                    // by that id.
                    transaction.add(R.id.widgets_container, fragment, "widget_" + widget.getId());
                }
            }
        }
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDashboardWidgetViewModel = new ViewModelProvider(this).get(DashboardWidgetViewModel.class);
        // LiveData hands its latest value to this observer whenever it becomes active, so with a
        // retained ViewModel the widgets are rebuilt from that value.
        mDashboardWidgetViewModel.getData().observe(this, this::updateWidgets);
        // The widgets stay in the child fragment manager, so they come back with the view.
        if (savedInstanceState == null) {
            // The widget list is requested only on first creation; the arguments carry the
            // navigation item that the load reads.
            mDashboardWidgetViewModel.loadData(activityContext, getArguments());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return mainView;
    }
}
