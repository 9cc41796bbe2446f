package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * The categories of a category list screen or widget.
 */
public class CategoryInfoHolder {

    /**
     * This starts empty, so callers can add to it without a null check.
     */
    public ArrayList<CategoryInfo> categoryInfoList = new ArrayList<>();
}
