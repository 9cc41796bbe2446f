package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Bundle

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.DashboardWidgetAsset
import com.qualadex.android.model.NavigationDestination
import com.qualadex.android.model.NavigationItemAsset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DashboardWidgetViewModel(
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<ArrayList<DashboardWidgetAsset>>(dispatcher) {

    private var navigationItemAsset: NavigationItemAsset? = null

    override val dispatcher = dispatcher

    override suspend fun doOperations(context: Context): ArrayList<DashboardWidgetAsset> {
        Debug.v()

        // A null navigation item, or a destination that is neither home nor dashboard, yields an
        // empty list. Home loads without a resource id, while dashboard passes the item's
        // resourceId.
        val widgetAssets: ArrayList<DashboardWidgetAsset> = navigationItemAsset?.let {
            when {
                NavigationDestination.isHome(it.navigationDestination) ->
                    AssetHelper.loadDashboardWidgetAssets(context)
                NavigationDestination.isDashboard(it.navigationDestination) ->
                    AssetHelper.loadDashboardWidgetAssets(context, it.resourceId)
                else -> null
            }
        } ?: arrayListOf()

        var todoListAsset: DashboardWidgetAsset? = null
        val iterator: Iterator<DashboardWidgetAsset> = widgetAssets.iterator()
        while (iterator.hasNext()) {
            val asset = iterator.next()
            if (asset.widgetType == "todo_list") {
                todoListAsset = asset
                break
            }
        }

        // a todo list widget replaces any checklist widgets
        if (null != todoListAsset) {
            widgetAssets.removeIf { asset: DashboardWidgetAsset -> asset.widgetType == "checklist" }
        }

        Debug.v("widgetAssets: %s", widgetAssets.size)
        return widgetAssets
    }

    fun loadData(context: Context, arguments: Bundle?) {
        Debug.v("args: %s", arguments)
        // A null Bundle or a missing key leaves navigationItemAsset null, so doOperations returns
        // an empty list. The item must be set before onLoadData runs.
        navigationItemAsset = arguments?.getParcelable("key_navigation_item_asset")
        onLoadData(context)
    }
}
