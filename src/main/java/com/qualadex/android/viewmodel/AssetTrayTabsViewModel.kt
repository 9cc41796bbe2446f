package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.GroupingAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads asset tray tabs.
 *
 * @param dispatcher The [CoroutineDispatcher] to use when launching coroutines in [loadData].
 */
class AssetTrayTabsViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<GroupingAsset>>() {

    /**
     * Read by doOperations on the background coroutine, so it must be set before onLoadData
     * launches it.
     */
    private var groupingId: Int = 0

    /**
     * Loads data for asset tray tabs. Actual work is done in a background thread.
     */
    fun loadData(context: Context, groupingId: Int) {
        this.groupingId = groupingId
        onLoadData(context)
    }

    override suspend fun doOperations(context: Context): ArrayList<GroupingAsset> {
        // Each tab then gets its own topics loaded by its id, one query per tab; an empty tab list
        // returns an empty list.
        val groupingAssets: ArrayList<GroupingAsset> = AssetHelper.loadAssetTrayTabs(context, groupingId)
        for (groupingAsset in groupingAssets) {
            groupingAsset.assets = AssetHelper.loadTopicsForGroupingId(context, groupingAsset.id)
        }
        return groupingAssets
    }
}
