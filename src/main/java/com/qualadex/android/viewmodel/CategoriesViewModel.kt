package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.CategoryInfo
import com.qualadex.android.model.CategoryInfoHolder
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads categories. After [setNavigationItemAsset]: those of the navigation
 * item's category type (its resource id) under the parent in extra "extra_categories_category_id"
 * (0: the top level). After [loadData] with destinations (progress): those of the item's grouping
 * ("progress_grouping"), of its category type ("progress" with a resource id), or else of the
 * category types that the navigation items of the destinations open.
 */
class CategoriesViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<CategoryInfoHolder>() {

    private var navigationItemAsset: NavigationItemAsset? = null
    private var includeSubcategories: Boolean = false
    private var destinations: Array<out String>? = null

    /**
     * Clears the destinations so the next load takes the navigation-item path, not the progress
     * one.
     */
    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
        this.destinations = null
    }

    /**
     * Loads at once. Passing no destinations still gives an empty, non-null array, so the progress
     * path is taken.
     */
    fun loadData(context: Context, navigationItemAsset: NavigationItemAsset?, includeSubcategories: Boolean,
                 vararg destinations: String) {
        this.navigationItemAsset = navigationItemAsset
        this.includeSubcategories = includeSubcategories
        this.destinations = destinations
        onLoadData(context)
    }

    override suspend fun doOperations(context: Context): CategoryInfoHolder {
        // Every early exit returns this empty holder, never null.
        val holder = CategoryInfoHolder()
        val item = navigationItemAsset ?: return holder
        val progressDestinations = destinations
        // The branches are checked in order: no destinations first, then a grouping, then a
        // category type or the destinations.
        val categoryAssets: Collection<CategoryAsset> = when {
            progressDestinations == null -> {
                // An unknown category type gives an empty holder.
                val categoryType = AssetHelper.loadCategoryType(context.contentResolver, item.resourceId) ?: return holder
                // A missing key reads as 0, the top level.
                val parentId = item.extraBundle.getInt("extra_categories_category_id")
                AssetHelper.loadCategories(context, hashSetOf(categoryType.id), parentId.toString(), null, false, false, false)
            }
            item.navigationDestination == "progress_grouping" -> AssetHelper.loadCategoriesForGroupingId(context, item.resourceId)
            else -> {
                // A positive resource id wins over the destinations.
                val categoryTypeIds = if (item.resourceId > 0) hashSetOf(item.resourceId)
                        else AssetHelper.loadCategoryTypeIdsForDestinations(context, *progressDestinations)
                AssetHelper.loadCategories(context, categoryTypeIds, "0", null, false, false, false)
            }
        }
        for (categoryAsset in categoryAssets) {
            val categoryInfo = CategoryInfo(categoryAsset)
            // Subcategories are filled into each info only when asked for.
            if (includeSubcategories) {
                AssetHelper.loadCategorySubcategoriesRecursive(context, categoryInfo, true)
            }
            holder.categoryInfoList.add(categoryInfo)
        }
        Debug.v("destination: %s, categories: %d", item.navigationDestination, holder.categoryInfoList.size)
        return holder
    }
}
