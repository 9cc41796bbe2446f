package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A category of content (a chapter, a quiz, a deck of terms...), of one category type.
 */
public class CategoryAsset extends BaseAsset {

    private String name;
    /**
     * 0 when the column is NULL or absent, because a primitive int keeps its default.
     */
    private int parentCategoryId;
    private int categoryTypeId;
    private int sortOrder;
    /**
     * Read from an integer column; any nonzero value is true.
     */
    private boolean published;

    public CategoryAsset() {
    }

    public CategoryAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public int getParentCategoryId() {
        return parentCategoryId;
    }

    public int getCategoryTypeId() {
        return categoryTypeId;
    }

    public boolean isPublished() {
        return published;
    }
}
