/*
 * Builds the category tree a custom quiz picks from: the top-level categories (parent "0") of one
 * category type, each carrying the subcategories that the recursive load returns for it.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.CategoryInfo
import com.qualadex.android.model.NavigationItemAsset

/**
 * Loads the categories a custom quiz can be built from: the top-level categories of the custom
 * quiz item's category type, each with its subcategories.
 */
class CustomQuizBuilderViewModel : BaseViewModel<ArrayList<CategoryInfo>>() {

    private var navigationItemAsset: NavigationItemAsset? = null

    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<CategoryInfo> {
        // With no navigation item the set holds 0, so the query asks for category type 0.
        val categoryTypeIds = hashSetOf(navigationItemAsset?.resourceId ?: 0)
        val categoryInfos = ArrayList<CategoryInfo>()
        for (categoryAsset in AssetHelper.loadCategories(context, categoryTypeIds, "0", null, false, false, false)) {
            val categoryInfo = CategoryInfo(categoryAsset)
            // Each returned subcategory is added straight under its top-level category, and the
            // new CategoryInfo objects get no subcategories of their own here.
            for (subcategoryAsset in AssetHelper.loadCategorySubcategoriesRecursive(context, categoryAsset.id)) {
                categoryInfo.subcategoryInfos.add(CategoryInfo(subcategoryAsset))
            }
            categoryInfos.add(categoryInfo)
        }
        Debug.v("categories: %d", categoryInfos.size)
        return categoryInfos
    }
}
