/*
 * Loads the items of one navigation group, passing the hidden item ids for tiered users to the
 * query, and copies the parent item's dashboard name extra onto each item. When the flag is set,
 * it also counts each item's attachments. doWork reads the group id and flag stored by
 * setArguments, so these must be set before a load; otherwise group 0 and no counts are used. The
 * work is done in doWork rather than doOperations.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.Utils
import com.qualadex.android.model.NavigationItemAsset

/**
 * Loads the navigation items of a dashboard widget's navigation group. With [loadAssetCounts]
 * each item also gets its purchased and total asset counts (media library widget).
 */
open class WidgetViewModel : BaseViewModel<ArrayList<NavigationItemAsset>>() {

    /**
     * The field is protected and a plain Java field, so subclasses, Java ones included, can read
     * the parent item.
     */
    @JvmField
    protected var mNavigationItemAsset: NavigationItemAsset? = null
    private var navigationGroupId: Int = 0
    private var loadAssetCounts: Boolean = false

    fun setArguments(navigationItemAsset: NavigationItemAsset?, navigationGroupId: Int, loadAssetCounts: Boolean) {
        Debug.v("navigationGroupId: %d, loadAssetCounts: %b", navigationGroupId, loadAssetCounts)
        mNavigationItemAsset = navigationItemAsset
        this.navigationGroupId = navigationGroupId
        this.loadAssetCounts = loadAssetCounts
    }

    @Deprecated("Kotlin subclasses override doOperations()")
    override fun doWork(context: Context): ArrayList<NavigationItemAsset>? {
        val navigationItems = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, navigationGroupId,
                Utils.getHiddenNavItemIdsTieredUsers(context))
        for (navigationItem in navigationItems) {
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItem)
            if (loadAssetCounts) {
                // Media items are the attachments of the item's category type.
                val attachments = AssetHelper.loadAttachmentsForCategoryTypeId(context, navigationItem.resourceId)
                navigationItem.totalAssetsCount = attachments.size
                // An attachment counts as purchased when it is free or premium-purchased. For
                // example, 5 attachments with 2 free and 1 premium-purchased give a total of 5 and
                // a purchased count of 3.
                navigationItem.purchasedAssetsCount = attachments.count {
                    it.isPurchaseOrderFree(context) || it.isPurchaseOrderPremiumPurchased()
                }
            }
        }
        Debug.v("navigationItems: %d", navigationItems.size)
        return navigationItems
    }
}
