package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A category with its subcategories and whether it is selected (e.g. in the custom quiz builder).
 */
public class CategoryInfo {

    public CategoryAsset categoryAsset;
    public boolean selected;
    /**
     * This starts empty, so a category with no subcategories has an empty list, not null.
     */
    public ArrayList<CategoryInfo> subcategoryInfos = new ArrayList<>();

    public CategoryInfo(CategoryAsset categoryAsset) {
        this.categoryAsset = categoryAsset;
    }
}
