/*
 * Lists the attachments of one navigation item in a vertical RecyclerView. onCreate sends the
 * viewed analytics event, creates the adapter and view model, observes the data for the whole
 * fragment lifetime, and updates the to-do list states for the item. onResume reloads the data and
 * sets the toolbar title. onViewCreated attaches the already existing adapter to a new
 * RecyclerView.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.AttachmentsAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.AttachmentsListViewModel;

public class AttachmentsListFragment extends BaseFragment {
  private AttachmentsAdapter mAdapter;

  private AttachmentsListViewModel mAttachmentsListViewModel;

  public AttachmentsListFragment() {
    // Required empty public constructor
  }

  /**
   * Stores the navigation item as a parcelable argument, so it survives fragment recreation.
   */
  public static AttachmentsListFragment newInstance(@NonNull NavigationItemAsset navigationItem) {
    Debug.v("navigationItem: %s", navigationItem);

    AttachmentsListFragment fragment = new AttachmentsListFragment();
    Bundle args = new Bundle();
    args.putParcelable("key_navigation_item_asset", navigationItem);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Debug.v();

    // Fires on every onCreate, including recreation after a configuration change.
    Analytics.trackEvent(getString(R.string.event_viewed_attachments));

    // Created before any view exists, so the same adapter outlives view recreation and can receive
    // data while no view is attached.
    mAdapter = new AttachmentsAdapter(activityContext, navigationItemAsset);

    // Setup attachments list view model
    mAttachmentsListViewModel = new ViewModelProvider(this).get(AttachmentsListViewModel.class);
    mAttachmentsListViewModel.setNavigationItemAsset(navigationItemAsset);
    // Observed with the fragment itself, not the view lifecycle, so updates reach the adapter even
    // while the view is destroyed.
    mAttachmentsListViewModel.getData().observe(this,
        attachmentsList -> mAdapter.updateData(attachmentsList));

    // Set the view_asset_type to viewed for the current item
    TodoListHelper.updateTodoListItemStatesForTodoItemType(activityContext,
        "view_asset_type", navigationItemAsset.getNavigationDestination(),
        navigationItemAsset.getResourceId());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();

    Debug.v();

    // Reloads on every resume, so returning to the screen refreshes the list. Results arrive
    // through the observer set up in onCreate.
    mAttachmentsListViewModel.loadData(activityContext);

    setToolbarTitle(navigationItemAsset.getName());
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    // Vertical, not reversed.
    recyclerView.setLayoutManager(new LinearLayoutManager(activityContext,
        RecyclerView.VERTICAL, false));
    recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
    // Reuses the adapter built in onCreate, so a recreated view shows the data already loaded.
    recyclerView.setAdapter(mAdapter);
  }
}
