/*
 * Three flags for the know, don't-know and unanswered answer states; all start true so a new
 * filter includes every state, and each setter changes one flag alone.
 */
package com.qualadex.android.model;

/**
 * The filter the user chose on a category list.
 */
public class FilterState extends BaseAsset {

    private boolean know = true;
    private boolean dontKnow = true;
    private boolean unanswered = true;

    public boolean isKnow() {
        return know;
    }

    public void setKnow(boolean know) {
        this.know = know;
    }

    public boolean isDontKnow() {
        return dontKnow;
    }

    public void setDontKnow(boolean dontKnow) {
        this.dontKnow = dontKnow;
    }

    public boolean isUnanswered() {
        return unanswered;
    }

    public void setUnanswered(boolean unanswered) {
        this.unanswered = unanswered;
    }
}
