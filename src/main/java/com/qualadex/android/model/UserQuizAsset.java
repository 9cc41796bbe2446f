package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A quiz the active user built from categories; categoryId is the category it draws from.
 */
public class UserQuizAsset extends BaseAsset {

    /**
     * Only getters are public, so the fields are filled by readCursor or deserialization, not by
     * callers.
     */
    private String userId;
    private String quizName;
    private int categoryId;
    private boolean reviewAfterFinish;

    public UserQuizAsset() {
    }

    public UserQuizAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getQuizName() {
        return quizName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isReviewAfterFinish() {
        return reviewAfterFinish;
    }
}
