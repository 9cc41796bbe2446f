/*
 * Shows one checklist in a vertical list. onCreate reads an optional checklist from the navigation
 * item's extras and uses its id to configure the view model. It then observes the view model's
 * data, sending each emitted checklist to the adapter and the toolbar title. onResume asks for a
 * fresh load every time the fragment resumes, and onViewCreated attaches the adapter made in
 * onCreate.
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

import com.qualadex.android.R;
import com.qualadex.android.adapter.ChecklistAdapter;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.ChecklistViewModel;

public class ChecklistFragment extends BaseFragment {

	/**
	 * Key under which the checklist is read from the navigation item's extra bundle.
	 */
	public static final String KEY_CHECKLIST_ASSET = "checklist_asset";

	/**
	 * Starts as the checklist from the extras, then is replaced by each emission from the view
	 * model, including null.
	 */
	private ChecklistAsset mChecklistAsset;
	private ChecklistAdapter mAdapter;
	private ChecklistViewModel mChecklistViewModel;

	public static ChecklistFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
		final ChecklistFragment checklistFragment = new ChecklistFragment();
		final Bundle arguments = new Bundle();
		arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
		checklistFragment.setArguments(arguments);
		return checklistFragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChecklistAsset = navigationItemAsset.getExtraBundle().getParcelable(KEY_CHECKLIST_ASSET);
		mAdapter = new ChecklistAdapter(activityContext);
		// Falls back to id 0 when the extras carry no checklist.
		final int checklistAssetId = (mChecklistAsset != null) ? mChecklistAsset.getId() : 0;
		mChecklistViewModel = new ViewModelProvider(this).get(ChecklistViewModel.class);
		mChecklistViewModel.setArguments(navigationItemAsset, true, checklistAssetId);
		// The observer's owner is the fragment, not its view, so it is attached once and lasts
		// until the fragment is destroyed. A null emission clears the adapter's checklist but
		// leaves the previous toolbar title.
		mChecklistViewModel.getData().observe(this, (checklistAsset) -> {
			mChecklistAsset = checklistAsset;
			mAdapter.setChecklistAsset(mChecklistAsset);
			if (mChecklistAsset != null) {
				setToolbarTitle(mChecklistAsset.getDisplayName());
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen reloads the checklist.
		mChecklistViewModel.loadData(activityContext);
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
		recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
		// The adapter comes from onCreate, so a view rebuilt from the back stack reuses the same
		// adapter and its data.
		recyclerView.setAdapter(mAdapter);
	}
}
