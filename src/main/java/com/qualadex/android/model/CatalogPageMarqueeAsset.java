package com.qualadex.android.model;

import android.database.Cursor;

/**
 * One slide of a catalog page's marquee.
 */
public class CatalogPageMarqueeAsset extends BaseAsset {

    private int catalogPageId;
    private String title;

    public CatalogPageMarqueeAsset() {
    }

    public CatalogPageMarqueeAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getTitle() {
        return title;
    }
}
