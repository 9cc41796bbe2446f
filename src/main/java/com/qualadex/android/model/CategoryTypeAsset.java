package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A kind of category (e.g. flashcard chapters, quizzes, terms), with its display names.
 */
public class CategoryTypeAsset extends BaseAsset {

    private String name;
    /**
     * Filled from the display_name_singular column.
     */
    private String displayNameSingular;
    private String displayNamePlural;

    public CategoryTypeAsset() {
    }

    /**
     * Each column fills the field of the same name in camel case.
     */
    public CategoryTypeAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public String getDisplayNameSingular() {
        return displayNameSingular;
    }

    public String getDisplayNamePlural() {
        return displayNamePlural;
    }
}
