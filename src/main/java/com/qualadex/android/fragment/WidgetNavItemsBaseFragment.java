/*
 * Base class for widgets that list navigation items through a WidgetAdapter fed by a
 * WidgetViewModel. onCreate builds the adapter for the widget type, then binds the view model,
 * whose LiveData pushes each list into updateWidgetAdapterData. Every resume starts a fresh load.
 * Subclasses must call setupView once mainView is inflated so the recycler view receives the
 * adapter.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetViewModel;

import java.util.ArrayList;

public abstract class WidgetNavItemsBaseFragment extends WidgetBaseFragment {

    private WidgetViewModel mWidgetViewModel;
    private WidgetAdapter mWidgetAdapter;
    /**
     * Left package-private so subclasses can configure it. It stays null when the layout has no
     * recycler_view.
     */
    RecyclerView mRecyclerView;

    public void loadData() {
        mWidgetViewModel.loadData(activityContext);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the view model is bound, so the observer never sees a null
        // adapter.
        mWidgetAdapter = new WidgetAdapter(activityContext, mDashboardWidgetAsset.getWidgetType());
        setupViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading runs on every resume; results come back through the observer rather than being
        // returned.
        loadData();
    }

    @Override
    public void setupView() {
        super.setupView();
        mRecyclerView = mainView.findViewById(R.id.recycler_view);
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mWidgetAdapter);
        }
    }

    public void setupViewModel() {
        mWidgetViewModel = new ViewModelProvider(this).get(WidgetViewModel.class);
        mWidgetViewModel.setArguments(navigationItemAsset, mDashboardWidgetAsset.getNavigationGroupId(), true);
        mWidgetViewModel.getData().observe(this, this::updateWidgetAdapterData);
    }

    public void updateWidgetAdapterData(ArrayList<NavigationItemAsset> navigationItemAssets) {
        Debug.v("navigation items: %s", navigationItemAssets);
        // A null list is skipped, and the adapter keeps its previous items.
        if (navigationItemAssets != null) {
            mWidgetAdapter.setNavigationItemAssets(navigationItemAssets);
        }
    }
}
