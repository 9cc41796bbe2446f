/*
 * Builds a category list screen for a navigation item and, on resume, shows a guided tour step.
 * Both factories end in the four-argument one, which decides whether a header shows, hands the
 * fragment to the parent class's setup and then adds the parent-category flag to its arguments. On
 * resume, an onboarding flag in the item's extra bundle picks between two tours: category
 * onboarding step 3, whose callback requests step 4 and records a checklist action, or question
 * bank step 1. The adapter is built from the filter state and parent-category flag held by the
 * parent class.
 */
package com.qualadex.android.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TourHelper;
import com.qualadex.android.adapter.CategoriesHeaderAdapter;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Provides a list of categories associated with a given Navigation Item.
 */
public class CategoriesHeaderFragment extends CategoriesFragment {

	/**
	 * Passes no filter state, the item's name as the title and displayParentCategory true. With
	 * that flag true, displayHeader in the four-argument factory is always false.
	 */
	public static CategoriesHeaderFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
		return newInstance(navigationItemAsset, null, navigationItemAsset.getName(), true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Debug.v();
		// check for onboarding tour
		final boolean onboardingFlow = navigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow");
		if (onboardingFlow) {
			// Step 4 and the checklist update sit inside this callback, so they run only when
			// TourHelper invokes it for step 3.
			TourHelper.checkForTour(activityContext, () -> {
				Debug.v();
				// Step 4's action gets its own item with the "home" destination, built here rather
				// than taken from the fragment's item.
				final NavigationItemAsset navigationItem = new NavigationItemAsset();
				navigationItem.setName(activityContext.getString(R.string.tour_category_onboarding_4_action));
				navigationItem.setNavigationDestination("home");
				TourHelper.checkForTour(
						activityContext,
						"category_onboarding",
						activityContext.getString(R.string.tour_category_onboarding_4_title),
						activityContext.getString(R.string.tour_category_onboarding_4_text),
						navigationItem,
						null,
						true,
						4
				);
				// Runs only on the onboarding path, after step 4 has been requested.
				ChecklistHelper.completedChecklistAction(activityContext, "Complete Tooltips Tour");
			}, "category_onboarding", activityContext.getString(R.string.tour_category_onboarding_3_title), activityContext.getString(R.string.tour_category_onboarding_3_text), null, "tag_category_filters_dont_know", true, 3);
		} else {
			TourHelper.checkForTour(
					activityContext,
					"question_bank",
					activityContext.getString(R.string.tour_question_bank_1_title),
					activityContext.getString(R.string.tour_question_bank_1_text),
					null,
					"tag_category_filters_dont_know",
					true,
					1
			);
		}
	}

	@Override
	public CategoriesItemAdapter setupAdapter() {
		// Uses the parent fragment manager, not the child one, along with the fields set up by the
		// parent class.
		return new CategoriesHeaderAdapter(activityContext, getParentFragmentManager(), navigationItemAsset, mFilterState, mDisplayParentCategory);
	}

	public static CategoriesHeaderFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset, @Nullable final FilterState filterState, @NonNull final String navigationTitle, final boolean displayParentCategory) {
		Debug.v();
		final CategoriesHeaderFragment categoriesFragment = new CategoriesHeaderFragment();
		// True only when the destination is not a quiz, user quiz or scenario, the extras hold a
		// non-zero category id, and displayParentCategory is false. getInt returns 0 for a missing
		// key, so an item with no category id never gets a header. Example: a plain destination
		// with category id 12 and the flag false gives true; the same item with the flag true
		// gives false.
		final boolean displayHeader =
				!NavigationDestination.isQuiz(navigationItemAsset.getNavigationDestination())
				&& !NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())
				&& !NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())
				&& navigationItemAsset.getExtraBundle().getInt("extra_categories_category_id") != 0
				&& !displayParentCategory;
		CategoriesFragment.setupInstance(navigationItemAsset, categoriesFragment, filterState, navigationTitle, displayHeader);
		// requireArguments throws IllegalStateException when no arguments are set, so this step
		// depends on setupInstance having set them first.
		categoriesFragment.requireArguments().putBoolean(KEY_DISPLAY_PARENT_CATEGORY, displayParentCategory);
		return categoriesFragment;
	}
}
