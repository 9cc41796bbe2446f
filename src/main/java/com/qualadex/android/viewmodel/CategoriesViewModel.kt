package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the categories of a navigation item's category type (its resource id)
 * under the parent in extra "extra_categories_category_id" (0: the top level).
 */
class CategoriesViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<CategoryAsset>>() {

    private var navigationItemAsset: NavigationItemAsset? = null

    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<CategoryAsset> {
        val item = navigationItemAsset ?: return ArrayList()
        val categoryType = AssetHelper.loadCategoryType(context.contentResolver, item.resourceId) ?: return ArrayList()
        val parentId = item.extraBundle.getInt("extra_categories_category_id")
        return ArrayList(AssetHelper.loadCategories(context, hashSetOf(categoryType.id), parentId.toString(),
                null, false, false, false))
    }
}
