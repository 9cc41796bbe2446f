package com.qualadex.android;

import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

/**
 * Implemented by the pager that hosts BasePagerFragment pages. The pages report flips and tags
 * and ask the pager to move or to hold still.
 */
public interface PagerNavigationCallbacks {
    /**
     * Holds the pager on its current page until enableSwiping is called.
     */
    void disableSwiping();

    void enableSwiping();

    void flashcardFlip(int index, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset);

    void flashcardColor(int index, int status);

    /**
     * @return the number of pages, given to each page as its mSize
     */
    int getPageCount();

    /**
     * The index counts pages as getPageCount does.
     */
    void showPage(int index);
}
