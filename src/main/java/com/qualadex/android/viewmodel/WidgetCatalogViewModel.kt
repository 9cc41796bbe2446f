package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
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
        val catalogPageAssets = AssetHelper.loadCatalogPageAssets(context)
        Debug.v("widget: %s, catalog pages: %d", dashboardWidgetAsset?.name, catalogPageAssets.size)
        return catalogPageAssets
    }
}
