package com.qualadex.android.model;

import android.database.Cursor;

/**
 * The image of a hotspot question; width is the image's own width in pixels.
 */
public class HotspotAsset extends BaseAsset {

    private int width;

    public HotspotAsset() {
    }

    public HotspotAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public int getWidth() {
        return width;
    }
}
