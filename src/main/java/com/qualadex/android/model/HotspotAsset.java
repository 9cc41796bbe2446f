package com.qualadex.android.model;

import android.database.Cursor;

/**
 * The image of a hotspot question; width is the image's own width in pixels.
 */
public class HotspotAsset extends BaseAsset {

    private int width;
    private String image;
    private int radius;

    public HotspotAsset() {
    }

    public HotspotAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    /**
     * Scale for on-screen points: an image 800 pixels wide shown at 400 maps a tap at x 100 to x
     * 200.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The image file in the app's assets.
     */
    public String getImage() {
        return image;
    }

    /**
     * How far (in the image's pixels) an answer may be from the target and still be correct.
     */
    public int getRadius() {
        return radius;
    }
}
