/*
 * Reads the deck ids from the widget's JSON config and loads those decks. The result list is the
 * one AssetHelper.loadDecks returns.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetFactory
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
        // The widget config names its decks: {"deck_ids": [...]}.
        val config = try {
            AssetFactory.createAssetFromResponse(DeckWidgetConfig::class.java, dashboardWidgetAsset?.config)
        } catch (e: Exception) {
            // A parse failure yields null here, so a broken config is handled like a missing one.
            null
        }
        // A null config, or one without deck_ids, gives an empty id array instead of failing the
        // load.
        val deckAssets = AssetHelper.loadDecks(context, config?.deck_ids ?: IntArray(0))
        Debug.v("decks: %d", deckAssets.size)
        return deckAssets
    }
}

private class DeckWidgetConfig {
    @JvmField
    var deck_ids: IntArray? = null
}
