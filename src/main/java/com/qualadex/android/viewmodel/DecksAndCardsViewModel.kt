package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.DashboardWidgetAsset
import com.qualadex.android.model.DeckAsset

/**
 * Loads the decks of a deck widget, each with its cards.
 */
class DecksAndCardsViewModel : BaseViewModel<ArrayList<DeckAsset>>() {

    private var dashboardWidgetAsset: DashboardWidgetAsset? = null

    fun setDashboardWidgetAsset(dashboardWidgetAsset: DashboardWidgetAsset?) {
        this.dashboardWidgetAsset = dashboardWidgetAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<DeckAsset> {
        val deckAssets = AssetHelper.loadDecks(context, dashboardWidgetAsset?.id ?: 0)
        Debug.v("decks: %d", deckAssets.size)
        return deckAssets
    }
}
