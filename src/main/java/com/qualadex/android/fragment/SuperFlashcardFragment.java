package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

/**
 * One side or screen of a flashcard. The card and its category come from the arguments
 * "key_flashcard" and "key_category" and are replaced by the container through setQuestion and
 * setCategory, which call the matching update hook.
 */
public abstract class SuperFlashcardFragment extends BaseFragment {

    protected FlashcardAsset mFlashcardAsset;
    protected CategoryAsset mCategoryAsset;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments the card and category stay null until setQuestion or setCategory
            // is called.
            mFlashcardAsset = args.getParcelable("key_flashcard");
            mCategoryAsset = args.getParcelable("key_category");
        }
    }

    public void setCategory(CategoryAsset categoryAsset) {
        // The hook runs even for a null category, so subclasses must handle null.
        mCategoryAsset = categoryAsset;
        onCategoryUpdated();
    }

    public void setQuestion(FlashcardAsset flashcardAsset) {
        // onFlashcardUpdated also runs for a null card.
        mFlashcardAsset = flashcardAsset;
        onFlashcardUpdated();
    }

    public abstract void onCategoryUpdated();

    public abstract void onFlashcardUpdated();
}
