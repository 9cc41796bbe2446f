/*
 * Loads the purchase orders to offer on an upgrade screen for a purchase order type that loadData
 * stores before calling onLoadData. "Tiered Pricing" and "Subscription" each use a different
 * loader, and any other type gives an empty list.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.PurchaseOrderAsset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class PurchaseOrderUpgradeViewModel(
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<ArrayList<PurchaseOrderAsset>>() {

    private lateinit var purchaseOrderType: String

    override val dispatcher = dispatcher

    override suspend fun doOperations(context: Context): ArrayList<PurchaseOrderAsset> {
        // The tiered case uses the upgrade-screen query, while the subscription case loads every
        // order of that type.
        val purchaseOrdersUpgradeScreen = when {
            purchaseOrderType == "Tiered Pricing" ->
                AssetHelper.loadPurchaseOrdersUpgradeScreen(context.contentResolver, "Tiered Pricing")
            purchaseOrderType == "Subscription" ->
                AssetHelper.loadAllPurchaseOrders(context.contentResolver, "Subscription")
            else -> arrayListOf()
        }
        Debug.v("size: %d", purchaseOrdersUpgradeScreen.size)
        return purchaseOrdersUpgradeScreen
    }

    fun loadData(context: Context, purchaseOrderType: String) {
        // The lateinit type must be set before onLoadData so that doOperations can read it.
        this.purchaseOrderType = purchaseOrderType
        onLoadData(context)
    }
}
