/*
 * The user's stored answer to one flashcard in one category: correct stays null when its column is
 * null, and status holds an int code. It is built empty, from the two ids for a new answer, or
 * from a cursor row, and getRawAnswerDataAsHotspotEntry hands the raw text to HotspotEntry.parse.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * The active user's answer to a flashcard: rawAnswerData is the answer as the question type
 * writes it (e.g. "x,y" for a hotspot, answer ids in order for an ordered response).
 */
public class FlashcardState extends BaseAsset {

    private int flashcardId;
    private int categoryId;
    private String userId;
    private String rawAnswerData;
    private Boolean correct;
    private int status;
    private long mobileCreatedAt;

    public FlashcardState() {
    }

    /**
     * Only the ids are set; userId and rawAnswerData stay null, correct null and status 0 until
     * the setters run.
     */
    public FlashcardState(int flashcardId, int categoryId) {
        this.flashcardId = flashcardId;
        this.categoryId = categoryId;
    }

    public FlashcardState(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public String getRawAnswerData() {
        return rawAnswerData;
    }

    public void setRawAnswerData(String rawAnswerData) {
        this.rawAnswerData = rawAnswerData;
    }

    /**
     * Parsed again on each call, so changing rawAnswerData changes the next result.
     */
    public HotspotEntry getRawAnswerDataAsHotspotEntry() {
        return HotspotEntry.parse(rawAnswerData);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMobileCreatedAt(long mobileCreatedAt) {
        this.mobileCreatedAt = mobileCreatedAt;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getStatus() {
        return status;
    }

    public long getMobileCreatedAt() {
        return mobileCreatedAt;
    }
}
