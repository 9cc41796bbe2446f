/*
 * Lists the navigation items of one navigation group in a vertical RecyclerView. The group id
 * travels in the arguments and is read in onCreate. It is then passed to a fragment-scoped view
 * model whose data refreshes the adapter. onResume starts the load and sets the toolbar title from
 * the inherited navigation item's name. onCreate also updates to-do list item states for this
 * item's destination and resource id.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.NavigationItemAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.NavigationItemViewModel;

public class NavigationFragment extends BaseFragment {

    // Keys
    private final static String ARGS_NAVIGATION_GROUP_ID = "args_navigation_group_id";

    /**
     * The adapter is protected and getLayoutViewId is public. A subclass can swap the layout, but
     * it must still contain recycler_view for onViewCreated.
     */
    protected NavigationItemAdapter mAdapter;
    private NavigationItemViewModel mNavigationItemViewModel;
    private int mNavigationGroupId;

    public static NavigationFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, int navigationGroupId) {
        Debug.v();
        NavigationFragment navigationFragment = new NavigationFragment();
        setupBundle(navigationFragment, navigationItemAsset, navigationGroupId);
        return navigationFragment;
    }

    /**
     * Static and accepting any Fragment, so other fragments can receive the same pair of
     * arguments.
     */
    public static void setupBundle(Fragment fragment, @NonNull NavigationItemAsset navigationItemAsset, int navigationGroupId) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        arguments.putInt(ARGS_NAVIGATION_GROUP_ID, navigationGroupId);
        fragment.setArguments(arguments);
    }

    public int getLayoutViewId() {
        return R.layout.fragment_recycler_view;
    }

    @Nullable
    @Override
    public String getToolbarTitle() {
        Debug.v();
        return navigationItemAsset.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Argument Bundle
        Bundle bundle = getArguments();
        // Without arguments the group id stays 0, and 0 is passed to the view model.
        if (bundle != null) {
            mNavigationGroupId = bundle.getInt(ARGS_NAVIGATION_GROUP_ID);
        }
        Debug.v("Navigation Group Id: %s", mNavigationGroupId);

        // Setup Adapter
        mAdapter = new NavigationItemAdapter(activityContext, getParentFragmentManager());

        // Connect ViewModel
        mNavigationItemViewModel = new ViewModelProvider(this).get(NavigationItemViewModel.class);
        // The group id is set before observing and before the load in onResume, so the first load
        // targets this group.
        mNavigationItemViewModel.setNavigationGroupAssetId(mNavigationGroupId);
        // The owner is the fragment, and the adapter is created once per fragment, so updates
        // continue across view recreation.
        mNavigationItemViewModel.getData().observe(this, data -> {
            mAdapter.refreshAdapter(data);
        });

        // Update todo list item states
        TodoListHelper.updateTodoListItemStatesForTodoItemType(activityContext, "view_asset_type", navigationItemAsset.getNavigationDestination(),  navigationItemAsset.getResourceId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes through getLayoutViewId, so an override changes which layout is
        // inflated.
        mainView = inflater.inflate(getLayoutViewId(), container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        // On every resume the data is reloaded and the toolbar title is reapplied.
        super.onResume();
        Debug.v();

        // Display Data
        mNavigationItemViewModel.loadData(activityContext);

        // Set Title
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // recycler_view must exist in whatever layout getLayoutViewId returns.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
    }
}
