package com.qualadex.android.model;

import android.database.Cursor;

/**
 * The flashcard asked on one day; date is ISO-8601.
 */
public class QuestionOfTheDayAsset extends BaseAsset {

    /**
     * Flashcard columns read by FlashcardAsset(Cursor), the day, and the active user's answer
     * (correct, mobile_created_at in epoch ms) for DatabaseContract.QuestionOfTheDays.CONTENT_URI_FLASHCARDS.
     */
    public static final String[] PROJECTION_FLASHCARD = {
            "flashcards.id",
            "flashcards.question",
            "flashcards.question_type",
            "flashcards.rationale",
            "question_of_the_days.date",
            "flashcard_states.correct",
            "flashcard_states.mobile_created_at"
    };

    /**
     * The flashcard asked on that day.
     */
    private int flashcardId;
    /**
     * ISO-8601 dates of one form sort as text in day order, so they can be compared without
     * parsing.
     */
    private String date;

    public QuestionOfTheDayAsset() {
    }

    public QuestionOfTheDayAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getDate() {
        return date;
    }
}
