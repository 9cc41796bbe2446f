package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ProgressAdapter;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;

public class WidgetPerformanceCategory extends WidgetPerformanceBase {

	/**
	 * Maximum number of category rows the widget shows.
	 */
	private static final int LIST_LIMIT = 3;

	/**
	 * The destinations whose navigation items give the category types listed without a config.
	 */
	public static final String[] PROGRESS_DESTINATIONS = {"flashcard_categories", "flashcards", "flashcard_quickstart"};

	private CategoriesViewModel mCategoriesViewModel;
	private ProgressAdapter mProgressAdapter;

	@NonNull
	public static WidgetPerformanceCategory newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
		Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
		WidgetPerformanceCategory widgetPerformanceCategory = new WidgetPerformanceCategory();
		WidgetPerformanceCategory.setArguments(widgetPerformanceCategory, navigationItemAsset, dashboardWidgetAsset);
		return widgetPerformanceCategory;
	}

	private void updateCategories(@NonNull CategoryInfoHolder categoryInfoHolder) {

		// Show up to three categories.
		mProgressAdapter.updateData(categoryInfoHolder.categoryInfoList, LIST_LIMIT, true);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Debug.v();
		mainView = inflater.inflate(R.layout.fragment_widget_performance_category, container, false);
		return mainView;
	}

	@Override
	public void onCreate(@Nullable  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getParentFragmentManager requires the fragment to be attached, which holds during
		// onCreate.
		mProgressAdapter = new ProgressAdapter(activityContext, navigationItemAsset, getParentFragmentManager());

		mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
		mCategoriesViewModel.getData().observe(this, categoryInfoHolder -> {
			updateCategories(categoryInfoHolder);
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Determine the navigation item from where this widget inherits values and load the data.
		// Reloads on every resume using the destination derived from the widget config.
		mCategoriesViewModel.loadData(activityContext, createNavigationItem(), false, PROGRESS_DESTINATIONS);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Debug.v();

		// Access the "View All" text control.
		final TextView headerViewAllText = mainView.findViewById(R.id.view_all);
		// Make the TextView in the header of the widget visible.
		headerViewAllText.setVisibility(View.VISIBLE);

		// Load the recycler view inside the widget.
		final RecyclerView recyclerView = mainView.findViewById(R.id.recycler_view_progress_category);
		recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
		recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
		// Disable nested scrolling so the parent handles scrolling.
		recyclerView.setNestedScrollingEnabled(false);
		// Set the adapter with the custom ProgressAdapter.
		recyclerView.setAdapter(mProgressAdapter);

		// Bind a different click listener to the widget depending on if the user
		// can view the customized progress screen on the dashboard tab.
		final View.OnClickListener onClickListener = isProgressLocked() ? createClickListenerUpgrade() : createClickListenerProgress();
		View widgetClickLayer = mainView.findViewById(R.id.widget_click);
		widgetClickLayer.setOnClickListener(onClickListener);

		// Assign an onClick listener to the button along the bottom of the widget.
		final Button btnViewAll = mainView.findViewById(R.id.view_all_button);
		// The bottom button always opens progress, regardless of the lock state.
		btnViewAll.setOnClickListener(createClickListenerProgress());

		// Lock the Progress widget if the progress feature isn't purchased.
		if (isProgressLocked()) {
			// If the product is locked, lock the progress widget.
			ViewGroup lockOverlay = mainView.findViewById(R.id.lock_overlay);
			// The overlay starts hidden in the layout and is only ever shown here, never hidden
			// again.
			lockOverlay.setVisibility(View.VISIBLE);
		}
	}
}
