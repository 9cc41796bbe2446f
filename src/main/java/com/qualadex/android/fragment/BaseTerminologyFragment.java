/*
 * Shared logic for the two sides of a terminology card. Subclasses inflate the views; render()
 * fills them from the flashcard whenever the view is restored or the flashcard changes. Taps on
 * the term, and tag buttons handled further up, make the parent TerminologyContainerFragment flip
 * the card.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.ui.ContentSmartView;

/**
 * A side of a terminology card: the term (question), on the back also its definition (the card's
 * rationale) and the tag buttons. Tapping the term or a tag flips the card in its
 * TerminologyContainerFragment.
 */
public abstract class BaseTerminologyFragment extends SuperFlashcardFragment {

    protected View mQuestionContainer;
    protected ContentSmartView mQuestionView;
    /**
     * Null on a side that has no definition; render() skips it then.
     */
    @Nullable
    protected ContentSmartView mAnswerView;

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // This runs after the view exists and its saved state has been applied, so every newly
        // created view gets its content.
        super.onViewStateRestored(savedInstanceState);
        render();
    }

    @Override
    public void onCategoryUpdated() {
    }

    @Override
    public void onFlashcardUpdated() {
        render();
    }

    private void render() {
        // Returns early until the subclass has bound its views and the flashcard is known.
        if ((mQuestionView == null) || (mFlashcardAsset == null)) return;
        mQuestionView.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
        if (mAnswerView != null) {
            mAnswerView.setContent(mFlashcardAsset, mFlashcardAsset.getRationale());
        }
    }

    protected void renderTagButtons() {
        // The buttons only get this fragment as their listener; onClick passes them to the
        // superclass.
        mainView.findViewById(R.id.btn_red).setOnClickListener(this);
        mainView.findViewById(R.id.btn_yellow).setOnClickListener(this);
        mainView.findViewById(R.id.btn_green).setOnClickListener(this);
    }

    /**
     * The card takes at least MIN_CARD_HEIGHT of the screen height.
     */
    protected void setMinimumCardHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The screen height in pixels times the fraction, cut off to a whole pixel.
        mainView.setMinimumHeight((int) (screenHeight * TerminologyContainerFragment.MIN_CARD_HEIGHT));
    }

    protected void flip(int status) {
        Fragment parentFragment = getParentFragment();
        Debug.v("status: %d, parent: %s", status, parentFragment);
        // Outside a TerminologyContainerFragment the flip request is only logged.
        if (parentFragment instanceof TerminologyContainerFragment) {
            ((TerminologyContainerFragment) parentFragment).flip(status);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.question_container) {
            // Tapping the term flips the card with the unanswered status, so no tag is given.
            flip(FlashcardStatus.getInstance(activityContext).unanswered);
        } else {
            super.onClick(view);
        }
    }
}
