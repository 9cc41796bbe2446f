package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.R
import com.qualadex.android.Utils
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the navigation items of one navigation group. Items that are neither
 * free nor purchased lead to the upgrade screen.
 *
 * @param dispatcher The [CoroutineDispatcher] to use when launching coroutines in [loadData].
 */
class NavigationItemViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<NavigationItemAsset>>(dispatcher) {

    /**
     * Stays 0 until set.
     */
    private var navigationGroupAssetId = 0

    fun setNavigationGroupAssetId(navigationGroupAssetId: Int) {
        this.navigationGroupAssetId = navigationGroupAssetId
    }

    override suspend fun doOperations(context: Context): ArrayList<NavigationItemAsset> {
        Debug.v("navigationGroupAssetId: %d", navigationGroupAssetId)
        // The hidden item ids are handed to the loader, so those items never come back.
        val navItems = AssetHelper.loadNavigationItemsByGroupId(
            context,
            navigationGroupAssetId,
            Utils.getHiddenNavItemIdsTieredUsers(context)
        )
        for (navItem in navItems) {
            // Locked items are redirected in place: their destination is overwritten with
            // "upgrade", and the source extra records this item's id for the upgrade screen.
            if (!navItem.isPurchaseOrderFree(context) && !navItem.isPurchaseOrderPremiumPurchased) {
                navItem.navigationDestination = "upgrade"
                navItem.extraBundle.putString(
                    context.getString(R.string.property_source_type),
                    context.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, navItem.id)
                )
            }
        }
        return navItems
    }
}
