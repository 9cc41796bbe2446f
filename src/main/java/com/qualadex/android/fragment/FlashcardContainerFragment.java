/*
 * Loads one flashcard through a view model and passes it to the subclass hooks. onCreate registers
 * updateFlashcard as the observer and then requests the card, but only when the page's mAsset is a
 * FlashcardAsset. Each delivered card replaces mAsset. On the first delivery whose category id is
 * positive, the category is loaded and onCategoryUpdated runs before onFlashcardUpdated. Tips are
 * posted on a main-thread handler: pausing cancels a pending show, and destruction cancels
 * everything. updateFlashcardStatus persists the colour status, while resetFlashcard only changes
 * the card in memory.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;

import java.util.HashMap;

/**
 * A pager page that holds one flashcard (mAsset). It loads the card with its saved state and its
 * category, then calls onCategoryUpdated and onFlashcardUpdated; it stores the status a card is
 * tagged with and schedules the tips of its subclass.
 */
public abstract class FlashcardContainerFragment extends BasePagerFragment {

    protected boolean mFlipped;
    /**
     * Bound to the main looper, so the tip runnables run on the UI thread whichever thread posts
     * them.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as single instances so that removeCallbacks can match exactly what was posted; a fresh
     * method reference for each post would not be cancelled.
     */
    protected final Runnable mRunnableShowTip = this::showTip;
    protected final Runnable mRunnableHideTip = this::hideTip;
    protected CategoryAsset mCategoryAsset;
    /**
     * Keys are resolved string resources; putting an existing key overwrites its value.
     */
    protected final HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    private FlashcardAssetViewModel mFlashcardAssetViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider is scoped to this fragment, so the same view model is returned after a
        // configuration change instead of a fresh one.
        mFlashcardAssetViewModel = new ViewModelProvider(this).get(FlashcardAssetViewModel.class);
        mFlashcardAssetViewModel.getData().observe(this, this::updateFlashcard);
        // When mAsset is null or not a FlashcardAsset, nothing is requested and neither update
        // hook runs from here.
        if (mAsset instanceof FlashcardAsset) {
            FlashcardAsset flashcardAsset = (FlashcardAsset) mAsset;
            mFlashcardAssetViewModel.loadData(activityContext, flashcardAsset.getId(), flashcardAsset.getCategoryId(),
                    navigationItemAsset.getNavigationDestination(), true, true);
        }
    }

    private void updateFlashcard(FlashcardAsset flashcardAsset) {
        Debug.v("flashcard: %s", flashcardAsset);
        // A null delivery is ignored, so the previously shown card stays.
        if (flashcardAsset == null) return;

        mAsset = flashcardAsset;
        // The category is fetched only once, while none is held; a category id of zero or below
        // means the card has none, and both hooks are then skipped.
        if ((mCategoryAsset == null) && (flashcardAsset.getCategoryId() > 0)) {
            mCategoryAsset = AssetHelper.loadCategory(activityContext, flashcardAsset.getCategoryId(), false, false);
            // Runs before onFlashcardUpdated so the subclass already has the category when it
            // handles the card.
            onCategoryUpdated();
        }
        onFlashcardUpdated();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the show tip is cancelled here; a pending hide tip still runs while paused.
        mHandler.removeCallbacks(mRunnableShowTip);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message posted to this handler, so no tip fires
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Empty hooks for subclasses; the tip pair is driven through mRunnableShowTip and
     * mRunnableHideTip on mHandler.
     */
    public void showTip() {
    }

    public void hideTip() {
    }

    public void onCategoryUpdated() {
    }

    public void onFlashcardUpdated() {
    }

    protected void addAnalyticsProperty(@StringRes int key, String value) {
        // getString needs the fragment to be attached to a context, otherwise it throws.
        mAnalyticsProperties.put(getString(key), value);
    }

    protected void updateCategoryTitle() {
        // Does nothing until the category has been loaded.
        if (mCategoryAsset != null) {
            setToolbarTitle(mCategoryAsset.getName());
        }
    }

    /**
     * Saves the status (red, yellow, green) the user tagged the card with.
     */
    protected void updateFlashcardStatus(int status) {
        Debug.v("status: %d", status);
        // Requires mAsset to be a FlashcardAsset; any other asset makes this cast throw.
        FlashcardAsset flashcardAsset = (FlashcardAsset) mAsset;

        FlashcardState flashcardState = flashcardAsset.getFlashcardState();
        // The state is created lazily from the card's id and category id and attached to the card,
        // so later reads of the card see the status.
        if (flashcardState == null) {
            flashcardState = new FlashcardState(flashcardAsset.getId(), flashcardAsset.getCategoryId());
            flashcardAsset.setFlashcardState(flashcardState);
        }
        flashcardState.setStatus(status);
        // Wall-clock milliseconds of the moment the status was set.
        flashcardState.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(activityContext, flashcardState);
    }

    /**
     * Clears the card's answer choices (selected, hidden) so it starts fresh on its next showing;
     * with clearAnswerData also the answer saved in its state.
     */
    protected void resetFlashcard(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean clearAnswerData) {
        Debug.v("flashcard: %d, clearAnswerData: %b", flashcardAsset.getId(), clearAnswerData);
        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            answerAsset.setSelected(false);
            answerAsset.setHidden(false);
        }
        // Only the in-memory state is changed; nothing here is written through AssetHelper.
        if (clearAnswerData && (flashcardAsset.getFlashcardState() != null)) {
            flashcardAsset.getFlashcardState().setRawAnswerData(null);
        }
    }
}
