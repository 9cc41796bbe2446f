/*
 * Lets the user pick categories and subcategories for a custom quiz and then start it. onCreate
 * builds the adapter and registers this fragment as its submit-button callback. It also observes
 * the view model's category list, which replaces both the stored list and the adapter's data, and
 * then starts loading. onViewCreated attaches the list and labels the start button by purchase
 * state. updateSubmitButtonState enables the button only while some category or subcategory is
 * selected. Clicking the button creates the quiz through the adapter, or opens the upgrade screen
 * when the item is neither free nor premium-purchased.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.adapter.CustomQuizBuilderAdapter;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CustomQuizBuilderViewModel;

import java.util.ArrayList;

public class CustomQuizBuilderFragment extends BaseFragment implements SubmitButtonStateCallback {

	public static final String KEY_BUNDLE_EXTRA_CUSTOM_QUIZ_SOURCE_NAVIGATION_DESTINATION = "key_bundle_extra_custom_quiz_source_navigation_destination";
	public static final String KEY_BUNDLE_EXTRA_CUSTOM_QUIZ_SOURCE_RESOURCE_ID = "key_bundle_extra_custom_quiz_source_resource_id";

	private CustomQuizBuilderAdapter mAdapter;
	private CustomQuizBuilderViewModel mCustomQuizBuilderViewModel;
	/**
	 * Starts empty so that the first button update in onViewCreated can run before data arrives.
	 * An empty list leaves the button disabled.
	 */
	private ArrayList<CategoryInfo> mCategoryData = new ArrayList<>();
	private Button mStartQuizButton;

	public static CustomQuizBuilderFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
		Debug.v();
		final CustomQuizBuilderFragment customQuizBuilderFragment = new CustomQuizBuilderFragment();
		final Bundle arguments = new Bundle();
		arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
		customQuizBuilderFragment.setArguments(arguments);
		return customQuizBuilderFragment;
	}

	/**
	 * The stored list and the adapter share the same reference, so the button check reads the list
	 * the adapter was given.
	 */
	private void updateCategoryData(@NonNull final ArrayList<CategoryInfo> categoryData) {
		mCategoryData = categoryData;
		mAdapter.setData(mCategoryData);
	}

	@Override
	public void onClick(final View view) {
		Debug.v();
		// Only the start button is handled; clicks on any other view do nothing.
		if (R.id.lbl_flip == view.getId()) {
			// Same purchase test as in onViewCreated. Free or premium-purchased items build the
			// quiz; otherwise the upgrade screen opens.
			if (navigationItemAsset.isPurchaseOrderFree(activityContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased()) {
				mAdapter.createCustomQuiz(view);
			} else {
				FragmentFactory.showUpgradeScreen(activityContext);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.v();
		setToolbarTitle(activityContext.getString(R.string.quiz_creator));
		mAdapter = new CustomQuizBuilderAdapter(activityContext, navigationItemAsset);
		mAdapter.setSubmitButtonStateCallback(this);
		mCustomQuizBuilderViewModel = new ViewModelProvider(this).get(CustomQuizBuilderViewModel.class);
		mCustomQuizBuilderViewModel.setNavigationItemAsset(navigationItemAsset);
		// Owned by the fragment, not its view, so the category list keeps updating while the
		// fragment exists, even without a view.
		mCustomQuizBuilderViewModel.getData().observe(this, this::updateCategoryData);
		mCustomQuizBuilderViewModel.loadData(activityContext);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_custom_quiz_builder, container, false);
		return mainView;
	}

	@Override
	public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
		final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
		recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
		recyclerView.setAdapter(mAdapter);
		// When this is false, the button offers a free trial and shows a lock icon instead of
		// starting the quiz.
		final boolean isFree = navigationItemAsset.isPurchaseOrderFree(activityContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased();
		// setup button header
		mStartQuizButton = view.findViewById(R.id.lbl_flip);
		mStartQuizButton.setText((isFree) ? R.string.start_your_quiz : R.string.start_your_free_trial);
		// A resource id of 0 means no drawable on that side.
		mStartQuizButton.setCompoundDrawablesWithIntrinsicBounds((isFree) ? 0 : R.drawable.icon_lock_text_primary, 0, 0, 0);
		mStartQuizButton.setOnClickListener(this);
		// initial button state
		updateSubmitButtonState();
	}

	/**
	 * Called by the adapter through the registered callback, and once from onViewCreated. It must
	 * not run before onViewCreated has assigned mStartQuizButton.
	 */
	@Override
	public void updateSubmitButtonState() {
		// set true if parent or subcategory is selected (for enable/disable button)
		boolean selected = false;
		// Each category's flag is copied into selected, then each of its subcategories, stopping
		// at the first true. Example: category A unselected with subcategories [false, true] ends
		// A's inner loop with true, the next outer pass breaks, and the button is enabled.
		for (final CategoryInfo categoryInfo : mCategoryData) {
			// Checking at the top of each pass stops the scan before a true found in the previous
			// category's subcategories can be overwritten by the next category's flag.
			if (selected) {
				break;
			}
			selected = categoryInfo.selected;
			for (final CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
				// When the category itself is selected, this exits before reading any subcategory.
				if (selected) {
					break;
				}
				selected = subcategoryInfo.selected;
			}
		}
		mStartQuizButton.setEnabled(selected);
	}
}
