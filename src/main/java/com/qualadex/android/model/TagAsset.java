/*
 * Holds a tag's inherited id fields and its name, read from a database row by the inherited
 * readCursor.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A tag that groups library assets.
 */
public class TagAsset extends BaseAsset {

    private String name;

    public TagAsset() {
    }

    public TagAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }
}
