package com.qualadex.android.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the social-proof figures of a catalog page (name/value rows, kept as
 * JSON with the page). Never posts null: a page without figures gives an empty list.
 */
class CatalogPageSocialProofViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<CatalogPageSocialProofViewModel.SocialProofItem>>() {

    /**
     * One figure, e.g. "Members" / "12,400".
     */
    class SocialProofItem {
        /**
         * The field names match the JSON keys, "display_name" and "value".
         */
        @JvmField
        var display_name: String? = null

        @JvmField
        var value: String? = null
    }

    private var navigationItemAsset: NavigationItemAsset? = null

    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<SocialProofItem> {
        val id = navigationItemAsset?.resourceId ?: return ArrayList()
        val json = AssetHelper.loadCatalogPageSocialProof(context, id)
        // Null or empty JSON gives an empty list without parsing.
        if (json.isNullOrEmpty()) return ArrayList()
        // The type token keeps the element type, so Gson builds SocialProofItem objects rather
        // than maps.
        val type = object : TypeToken<ArrayList<SocialProofItem>>() {}.type
        // Gson gives null for a JSON null, hence the fallback; malformed JSON throws instead.
        return Gson().fromJson<ArrayList<SocialProofItem>>(json, type) ?: ArrayList()
    }
}
