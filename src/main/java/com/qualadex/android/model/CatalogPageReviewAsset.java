/*
 * A review filled from a cursor by column name, e.g. review_text fills reviewText and by_line
 * fills byLine; catalogPageId ties it to its page but has no getter here.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A review shown on a catalog page; reviewDate is ISO-8601.
 */
public class CatalogPageReviewAsset extends BaseAsset {

    private int catalogPageId;
    private String title;
    private String reviewDate;
    private String reviewText;
    private String byLine;

    public CatalogPageReviewAsset() {
    }

    public CatalogPageReviewAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getTitle() {
        return title;
    }

    public String getReviewDate() {
        return reviewDate;
    }

    public String getReviewText() {
        return reviewText;
    }

    public String getByLine() {
        return byLine;
    }
}
