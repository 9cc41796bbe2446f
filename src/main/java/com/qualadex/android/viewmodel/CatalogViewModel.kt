package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.UserHelper
import com.qualadex.android.model.CatalogPageAsset
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the catalog page named by a navigation item's resource id, with the
 * active user's state of it. Each load yields a new object, so a rebuilt view is filled again.
 */
class CatalogViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<CatalogPageAsset>() {

    private var navigationItemAsset: NavigationItemAsset? = null

    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
    }

    override suspend fun doOperations(context: Context): CatalogPageAsset? {
        // With no item set, null is posted.
        val id = navigationItemAsset?.resourceId ?: return null
        // With no active user, or an id that is not a number, user 0 is used.
        return AssetHelper.loadCatalogPageAsset(context, id, UserHelper.getActiveUser(context)?.toIntOrNull() ?: 0, true)
    }
}
