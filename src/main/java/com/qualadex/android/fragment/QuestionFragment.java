/*
 * Shows one question of a run. onCreate builds the front adapter, then starts loading the card,
 * whose deliveries go to setQuestion, and subscribes to bookmark state. onFlashcardUpdated
 * attaches the adapter and asset tray once both a card and a view exist. It then requests the
 * bookmark state and fills the scenario box. mFlashcardLoaded lets a rebuilt view reattach the
 * adapter. Submitting first checks the rate-limit credits, then grades, saves and counts the
 * answer. Ordered-response answers are reordered by drag through the inner touch callback until
 * the card is graded.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardFrontAdapter;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RateLimitBanner;
import com.qualadex.android.ui.ScenarioBoxView;
import com.qualadex.android.viewmodel.BookmarkStateViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;

import java.util.HashMap;

/**
 * One question of a run: the card front to answer, submit, bookmark and previous/next buttons.
 */
public class QuestionFragment extends BaseFlashcardFragment implements SubmitButtonStateCallback {

  /**
   * Created here and handed to the adapter in onCreate; this class does not read it itself.
   */
  private final HashMap<String, String> mDragAndDropQuestionOrderMap = new HashMap<>();
  private BookmarkStateViewModel mBookmarkStateViewModel;
  /**
   * Null until the bookmark view model delivers; meanwhile the button shows as not bookmarked and
   * bookmark clicks are ignored.
   */
  @Nullable
  private BookmarkState mBookmarkState;
  private Button mSubmitButton;
  private ImageButton mBookmarkButton;
  /**
   * Set once a card reached onFlashcardUpdated while a view existed; onCreateView uses it to
   * reattach the adapter when the view is rebuilt.
   */
  private boolean mFlashcardLoaded;

  /**
   * categoryAsset may be null and is stored as null; index is compared with 0 and size for the
   * previous and next buttons.
   */
  public static QuestionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                             @NonNull FlashcardAsset flashcardAsset,
                                             @Nullable CategoryAsset categoryAsset, int index, int size) {
    QuestionFragment fragment = new QuestionFragment();
    Bundle args = new Bundle();
    args.putParcelable("key_navigation_item_asset", navigationItemAsset);
    args.putParcelable("key_flashcard", flashcardAsset);
    args.putParcelable("key_category", categoryAsset);
    args.putInt("key_index", index);
    args.putInt("key_size", size);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The category the card is loaded with; for a custom quiz the view model takes the quiz id.
   */
  private int getLoadCategoryId() {
    // For a user quiz, the navigation item's id replaces the card's category id; every other
    // destination uses the card's own category id.
    if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
      return navigationItemAsset.getId();
    }
    return mFlashcardAsset.getCategoryId();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Built before any view exists so the category hook and the first card delivery already have
    // an adapter to work with.
    mFlashcardAdapter = new FlashcardFrontAdapter(activityContext, navigationItemAsset, null,
        mDragAndDropQuestionOrderMap, 0, 0, this);
    // Runs the category hook once with whatever category is already held, before the card has been
    // loaded.
    onCategoryUpdated();

    FlashcardAssetViewModel flashcardAssetViewModel = new ViewModelProvider(this).get(FlashcardAssetViewModel.class);
    flashcardAssetViewModel.getData().observe(this, this::setQuestion);
    flashcardAssetViewModel.loadData(activityContext, mFlashcardAsset.getId(), getLoadCategoryId(),
        navigationItemAsset.getNavigationDestination(), true, true);

    mBookmarkStateViewModel = new ViewModelProvider(this).get(BookmarkStateViewModel.class);
    // Fires on every new bookmark state, including those that follow a bookmark click, so the
    // button always mirrors the latest state.
    mBookmarkStateViewModel.getData().observe(this, bookmarkState -> {
      Debug.v("bookmarkState: %s", bookmarkState);
      mBookmarkState = bookmarkState;
      updateBookmarkButton();
    });
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.fragment_question, container, false);

    mRecyclerView = mainView.findViewById(R.id.recycler_view);
    mLinearLayoutManager = new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false);
    mRecyclerView.setLayoutManager(mLinearLayoutManager);
    // The adapter renders only a loaded card; a rebuilt view shows its tray again.
    if (mFlashcardLoaded) {
      mRecyclerView.setAdapter(mFlashcardAdapter);
      setupAssetTray(mFlashcardAsset.getAssetTrayId());
    }
    // Attached for every card; getMovementFlags in the callback keeps everything but unanswered
    // ordered-response answers fixed.
    new ItemTouchHelper(new OrderedResponseTouchCallback()).attachToRecyclerView(mRecyclerView);

    mSubmitButton = mainView.findViewById(R.id.btn_submit);
    mBookmarkButton = mainView.findViewById(R.id.btn_bookmark);
    Button previousButton = mainView.findViewById(R.id.btn_previous);
    Button nextButton = mainView.findViewById(R.id.btn_next);
    mSubmitButton.setOnClickListener(this);
    mBookmarkButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    // For example, with index 0 the previous button is disabled; with size 5, index 4 shows finish
    // instead of next.
    previousButton.setEnabled(mIndex > 0);
    nextButton.setText(mIndex + 1 < mSize ? R.string.next : R.string.finish);
    ((TextView) mainView.findViewById(R.id.question_count)).setText(getString(R.string.question_x_of_y, mIndex + 1, mSize));

    // The banner counts only on rate limited destinations.
    if (!RateLimitHelper.isRateLimitedDestination(navigationItemAsset.getNavigationDestination())) {
      ((RateLimitBanner) mainView.findViewById(R.id.rate_limit_banner)).disable();
    }
    // The view can be created after the card or bookmark state arrived, so both buttons are set
    // from the current state here.
    updateSubmitButtonState();
    updateBookmarkButton();
    return mainView;
  }

  @Override
  public void onFlashcardUpdated() {
    super.onFlashcardUpdated();
    // With no view yet, nothing is attached and mFlashcardLoaded stays false.
    if (mFlashcardAsset == null || mainView == null) return;
    mFlashcardLoaded = true;
    // The adapter is set only once, so repeated card deliveries do not replace it.
    if (mRecyclerView.getAdapter() == null) {
      mRecyclerView.setAdapter(mFlashcardAdapter);
    }
    setupAssetTray(mFlashcardAsset.getAssetTrayId());
    // The loaded card knows its category, which a bookmark is kept under.
    if (mBookmarkState == null) {
      // Requested only while no bookmark state is held, so later card deliveries do not load it
      // again.
      mBookmarkStateViewModel.loadData(activityContext, mFlashcardAsset.getId(), mFlashcardAsset.getCategoryId(), null);
    }

    // Case study questions show their scenario above the card.
    ScenarioBoxView scenarioBoxView = mainView.findViewById(R.id.scenario_box);
    int scenarioTopicId = mFlashcardAsset.getScenarioTopicId();
    // A scenario topic id of zero or below passes null, meaning the card has no scenario.
    scenarioBoxView.setScenarioBox(scenarioTopicId > 0 ? AssetHelper.loadTopicAsset(activityContext, scenarioTopicId) : null,
        mCategoryAsset, mFlashcardAsset);
    updateSubmitButtonState();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.btn_submit) {
      submitAnswer();
    } else if (id == R.id.btn_bookmark) {
      if (mBookmarkState != null) {
        // Passes the current flag; the resulting state comes back through the observer set in
        // onCreate, which redraws the button. Before any state has loaded, the click does nothing.
        mBookmarkStateViewModel.loadData(activityContext, mFlashcardAsset.getId(), mFlashcardAsset.getCategoryId(), mBookmarkState.isBookmarked());
      }
    } else {
      // Previous, next and any other ids are handled by the base class.
      super.onClick(view);
    }
  }

  /**
   * Grades the answer, saves it with the card's state and shows the result. Without free credits
   * left on a rate limited destination the upgrade screen opens instead.
   */
  private void submitAnswer() {
    String destination = navigationItemAsset.getNavigationDestination();
    // All three conditions must hold, and credits must be exactly 0; in that case nothing is
    // graded, saved or counted.
    if (RateLimitHelper.getRateLimitEnabled() && RateLimitHelper.isRateLimitedDestination(destination)
        && RateLimitHelper.getCurrentCredits(activityContext) == 0) {
      FragmentFactory.showUpgradeScreen(activityContext);
      return;
    }

    FlashcardAdapter adapter = mFlashcardAdapter;
    // The grade is only logged here; the adapter itself keeps the result it shows.
    boolean correct = adapter.gradeAnswer();
    Debug.v("correct: %b", correct);
    // The answer is saved and the question counted only after grading, so the stored state
    // includes the graded answer.
    AssetHelper.saveFlashcardState(activityContext, mFlashcardAsset);
    RateLimitHelper.questionAnswered(activityContext, mFlashcardAsset, destination);
    updateSubmitButtonState();
    // Scrolls to the last row, for example position 5 of 6 items.
    scrollToPosition(adapter.getItemCount() - 1);
  }

  private void updateBookmarkButton() {
    // Null before onCreateView, while the bookmark observer can already fire.
    if (mBookmarkButton == null) return;
    boolean bookmarked = mBookmarkState != null && mBookmarkState.isBookmarked();
    mBookmarkButton.setSelected(bookmarked);
    mBookmarkButton.setContentDescription(getString(bookmarked ? R.string.remove_bookmark : R.string.add_bookmark));
  }

  @Override
  public void updateSubmitButtonState() {
    if (mSubmitButton != null) {
      // The submit button is enabled only while the adapter reports that an answer has been given.
      mSubmitButton.setEnabled(mFlashcardAdapter.isAnswerGiven());
    }
  }

  /**
   * Lets the answers of an ordered response question be dragged into place.
   */
  private class OrderedResponseTouchCallback extends ItemTouchHelper.Callback {

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      // Dragging needs an ordered-response card that has not been graded yet (correct still null),
      // and a row of the same view type as the first answer row.
      boolean draggable = mFlashcardAsset != null
          && FlashcardAdapter.TYPE_ORDERED_RESPONSE.equals(mFlashcardAsset.getQuestionType())
          && mFlashcardAsset.getFlashcardState().getCorrect() == null
          && viewHolder.getItemViewType() == mFlashcardAdapter.getItemViewType(mFlashcardAdapter.getAnswersItemOffset());
      // Up and down drags only; swipe flags are 0, so swiping is off.
      return makeMovementFlags(draggable ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
      // Answers move only among answers, never onto the question or result row.
      if (target.getItemViewType() != viewHolder.getItemViewType()) return false;
      ((FlashcardFrontAdapter) mFlashcardAdapter).onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
      // Returning true tells ItemTouchHelper that the move was applied, so it keeps tracking the
      // dragged row.
      return true;
    }

    /**
     * Never called, because getMovementFlags gives no swipe directions.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
      super.onSelectedChanged(viewHolder, actionState);
      // The view holder is null when a drag ends, so only the start of a drag is passed to the
      // adapter.
      if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
        ((FlashcardFrontAdapter) mFlashcardAdapter).onItemSelected(viewHolder);
      }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      // Called when the drag and its settle animation finish, letting the adapter restore the
      // row's look.
      super.clearView(recyclerView, viewHolder);
      ((FlashcardFrontAdapter) mFlashcardAdapter).onClearView(viewHolder);
    }
  }
}
