/*
 * Loads the purchase orders for the tiered subscription through AssetHelper on the view model's
 * background dispatcher, logs how many came back, and hands the list to BaseViewModel as its
 * result.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.PurchaseOrderAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class TieredSubscriptionPurchaseOrderViewModel(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
): BaseViewModel<ArrayList<PurchaseOrderAsset>>(dispatcher) {

    override suspend fun doOperations(context: Context): ArrayList<PurchaseOrderAsset> {
        val purchaseOrderAssets:ArrayList<PurchaseOrderAsset> =
            AssetHelper.loadPurchaseOrdersForTieredSubscription(context)
        // Only the count is logged, and the list is returned unchanged.
        Debug.v("size: %d", purchaseOrderAssets.size)
        return purchaseOrderAssets
    }
}
