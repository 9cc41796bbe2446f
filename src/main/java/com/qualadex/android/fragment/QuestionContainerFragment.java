package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetCarouselViewModel;

import java.util.ArrayList;

/**
 * Runs through the questions of a category, a quiz, a custom quiz, the bookmarks or a given list,
 * one question screen at a time.
 */
public class QuestionContainerFragment extends BaseFragment {
  /**
   * The current position is kept across recreation, so a rotated screen resumes at the same
   * question.
   */
  private static final String KEY_INDEX = "key_index";

  private ArrayList<FlashcardAsset> mFlashcardAssets;
  @Nullable
  private CategoryAsset mCategoryAsset;
  private int mIndex;

  public static QuestionContainerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
    Debug.v();
    QuestionContainerFragment fragment = new QuestionContainerFragment();
    Bundle args = new Bundle();
    args.putParcelable("key_navigation_item_asset", navigationItemAsset);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String destination = navigationItemAsset.getNavigationDestination();
    int resourceId = navigationItemAsset.getResourceId();
    Debug.v("destination: %s, resourceId: %d", destination, resourceId);

    if (savedInstanceState != null) {
      // The restored index replaces the start at 0. The card list itself is loaded again from the
      // arguments.
      mIndex = savedInstanceState.getInt(KEY_INDEX);
    }

    // The categories picked (chapters list, carousel): the tapped one first, 0 for a locked one.
    int[] categoryIds = navigationItemAsset.getExtraBundle().getIntArray(WidgetCarouselViewModel.EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS);
    // Locked categories (id 0 or less) are dropped. askedIds keeps the order of categoryIds.
    ArrayList<Integer> askedIds = new ArrayList<>();
    if (categoryIds != null) {
      for (int categoryId : categoryIds) {
        if (categoryId > 0) {
          askedIds.add(categoryId);
        }
      }
    }

    // A given list (start widget) wins; otherwise the destination tells where the questions are.
    mFlashcardAssets = navigationItemAsset.getExtraBundle().getParcelableArrayList(FragmentFactory.EXTRA_FLASHCARDS);
    if (mFlashcardAssets == null) {
      if ("bookmarks".equals(destination)) {
        mFlashcardAssets = AssetHelper.loadBookmarkedFlashcards(activityContext);
      } else if (NavigationDestination.isUserQuiz(destination)) {
        // A custom quiz asks the questions saved with it; its item carries the quiz id.
        mFlashcardAssets = AssetHelper.loadUserQuizFlashcards(activityContext, navigationItemAsset.getId());
      } else if (categoryIds != null) {
        // Any carousel extra takes this branch, even one holding only locked ids; askedIds is then
        // empty.
        mFlashcardAssets = AssetHelper.loadFlashcardsForCategoryIds(activityContext, askedIds);
      } else {
        mFlashcardAssets = AssetHelper.loadCategoryFlashcards(activityContext, resourceId);
      }
    }

    ArrayList<CategoryAsset> categories = new ArrayList<>();
    if (categoryIds != null) {
      for (int categoryId : askedIds) {
        categories.add(AssetHelper.loadCategory(activityContext, categoryId, false, true));
      }
      // When the tapped category is unlocked it is also first in askedIds, so categories.get(0) is
      // that category. When it is locked, no category is kept and the title falls back to the item
      // name.
      mCategoryAsset = categoryIds[0] > 0 ? categories.get(0) : null;
    } else if (resourceId > 0 && !NavigationDestination.isUserQuiz(destination) && !"bookmarks".equals(destination)) {
      // resourceId counts as a category id only for plain category destinations, never for custom
      // quizzes or bookmarks.
      mCategoryAsset = AssetHelper.loadCategory(activityContext, resourceId, false, true);
      categories.add(mCategoryAsset);
    } else {
      for (FlashcardAsset flashcardAsset : mFlashcardAssets) {
        // There is one lookup per card, duplicates included. For example, three cards from one
        // category add that category three times.
        categories.add(AssetHelper.loadCategory(activityContext, flashcardAsset.getCategoryId(), false, true));
      }
    }
    // The limit is checked with this run's categories before it is updated.
    RateLimitHelper.checkRateLimit(destination, categories);
    RateLimitHelper.updateRateLimit(activityContext);

    setToolbarTitle(mCategoryAsset != null ? mCategoryAsset.getName() : navigationItemAsset.getName());
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.fragment_question_container, container, false);
    // With no questions, the empty state shows and no question screen is added.
    mainView.findViewById(R.id.empty_state).setVisibility(mFlashcardAssets.isEmpty() ? View.VISIBLE : View.GONE);
    return mainView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A restored question screen is kept as it is.
    if (!mFlashcardAssets.isEmpty() && getChildFragmentManager().findFragmentById(R.id.question_container) == null) {
      showQuestion(mIndex);
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_INDEX, mIndex);
  }

  /**
   * Replaces the single child question screen. commitAllowingStateLoss lets this run after state
   * is saved, but such a change can then be lost.
   */
  private void showQuestion(int index) {
    Debug.v("index: %d of %d", index, mFlashcardAssets.size());
    mIndex = index;
    FlashcardAsset flashcardAsset = mFlashcardAssets.get(index);
    QuestionFragment fragment = QuestionFragment.newInstance(navigationItemAsset, flashcardAsset, mCategoryAsset, index, mFlashcardAssets.size());
    getChildFragmentManager().beginTransaction()
        .replace(R.id.question_container, fragment)
        .commitAllowingStateLoss();
  }

  void previousModel() {
    if (mIndex > 0) {
      // On the first question this does nothing.
      showQuestion(mIndex - 1);
    }
  }

  /**
   * Shows the next question; after the last one the run is done and the screen closes.
   */
  void nextModel() {
    // For example, with size 5 an index of 3 moves to 4, while an index of 4 ends the run.
    if (mIndex + 1 < mFlashcardAssets.size()) {
      showQuestion(mIndex + 1);
    } else {
      // The last question leaves the screen the same way a back press would.
      requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }
  }
}
