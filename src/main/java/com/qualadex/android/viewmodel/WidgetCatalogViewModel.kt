/*
 * Loads one catalog page for each id in the widget's JSON config, in config order, using the
 * active user's id. A missing or unreadable config gives an empty list.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.UserHelper
import com.qualadex.android.model.CatalogPageAsset
import com.qualadex.android.model.DashboardWidgetAsset

/**
 * Loads the catalog (add-on) pages a catalog widget shows.
 */
class WidgetCatalogViewModel : BaseViewModel<ArrayList<CatalogPageAsset>>() {

    private var dashboardWidgetAsset: DashboardWidgetAsset? = null

    fun setDashboardWidgetAsset(dashboardWidgetAsset: DashboardWidgetAsset?) {
        this.dashboardWidgetAsset = dashboardWidgetAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<CatalogPageAsset> {
        // The widget config names its pages: {"catalog_page_ids": [...]}.
        val config = try {
            AssetFactory.createAssetFromResponse(CatalogWidgetConfig::class.java, dashboardWidgetAsset?.config)
        } catch (e: Exception) {
            // Any exception from parsing is swallowed here, so a bad config shows up as a widget
            // with no pages.
            null
        }
        // No active user, or a user id that is not a number, gives user id 0.
        val userId = UserHelper.getActiveUser(context)?.toIntOrNull() ?: 0
        val catalogPageAssets = ArrayList<CatalogPageAsset>()
        // Each id is loaded and added, so an id that appears twice in the config gives two pages.
        for (catalogPageId in config?.catalog_page_ids ?: IntArray(0)) {
            catalogPageAssets.add(AssetHelper.loadCatalogPageAsset(context, catalogPageId, userId, false))
        }
        Debug.v("widget: %s, catalog pages: %d", dashboardWidgetAsset?.name, catalogPageAssets.size)
        return catalogPageAssets
    }
}

private class CatalogWidgetConfig {
    @JvmField
    var catalog_page_ids: IntArray? = null
}
