package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A dashboard: a list of widgets opened from the navigation.
 */
public class AppDashboardAsset extends BaseAsset {

    private String name;
    /**
     * Read from an integer column; any nonzero value is true.
     */
    private boolean hiddenShowOnPurchase;

    public AppDashboardAsset() {
    }

    /**
     * Each column fills the field of the same name in camel case.
     */
    public AppDashboardAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    /**
     * True when the dashboard is hidden until its purchase order is bought.
     */
    public boolean getHiddenShowOnPurchase() {
        return hiddenShowOnPurchase;
    }
}
