/*
 * A slide filled from a cursor by column name; catalogPageId links it to its page but has no
 * getter here.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * One slide of a catalog page's marquee.
 */
public class CatalogPageMarqueeAsset extends BaseAsset {

    private int catalogPageId;
    private String title;
    private String text;
    private String imageUrl;

    public CatalogPageMarqueeAsset() {
    }

    /**
     * String fields whose column is absent or null stay null.
     */
    public CatalogPageMarqueeAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
