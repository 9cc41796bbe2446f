package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A named group of navigation items (e.g. "dashboard_nav", the bottom navigation).
 */
public class NavigationGroupAsset extends BaseAsset {

    private String name;

    public NavigationGroupAsset() {
    }

    public NavigationGroupAsset(Cursor cursor) {
        // this() runs first, then readCursor fills the fields, as in the other assets.
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }
}
