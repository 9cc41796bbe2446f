package com.qualadex.android.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * One answer of a flashcard. selected, hidden and matrixGridSelected hold what the user did on
 * the question screen.
 */
public class AnswerAsset extends BaseAsset {

    private int flashcardId;
    private String text;
    private boolean correct;
    private int sortOrder;
    private boolean selected;
    private boolean hidden;
    /**
     * This starts empty instead of null, so callers can add to it. readCursor never fills it,
     * because it sets no list fields.
     */
    private ArrayList<Boolean> matrixGridSelected = new ArrayList<>();
    private String answerGroup;

    public AnswerAsset() {
    }

    /**
     * Each column fills the field of the same name in camel case, e.g. flashcard_id fills
     * flashcardId.
     */
    public AnswerAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public String getText() {
        return text;
    }

    /**
     * The stored column is an integer, and any nonzero value reads as true.
     */
    public boolean getCorrect() {
        return correct;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public ArrayList<Boolean> getMatrixGridSelected() {
        return matrixGridSelected;
    }

    /**
     * The text of a numeric entry answer, e.g. "12.5", or "3/4" for a fraction.
     */
    public AnswerNumericEntry getAnswerAsNumericEntry() {
        // Builds a new object on each call. Null text gives empty parts.
        return new AnswerNumericEntry(text);
    }

    /**
     * The group of the answer: the dropdown of a cloze answer, the column of a bowtie answer
     * ("left", "center", "right") or the correct columns of a matrix grid row ("|" separated).
     */
    public String getAnswerGroup() {
        return answerGroup;
    }
}
