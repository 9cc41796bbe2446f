/*
 * Holds one bookmark for a user, flashcard and category, either filled from a cursor by column
 * name or built directly with all four values.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * Whether the active user bookmarked a flashcard (in a category).
 */
public class BookmarkState extends BaseAsset {

    private String userId;
    private int flashcardId;
    private int categoryId;
    private boolean bookmarked;

    public BookmarkState() {
    }

    public BookmarkState(String userId, int flashcardId, int categoryId, boolean bookmarked) {
        this.userId = userId;
        this.flashcardId = flashcardId;
        this.categoryId = categoryId;
        this.bookmarked = bookmarked;
    }

    /**
     * Columns missing from the cursor leave fields at their defaults, e.g. bookmarked stays false.
     */
    public BookmarkState(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }
}
