package com.qualadex.android.viewmodel

import android.content.Context
import androidx.core.util.Pair
import com.qualadex.android.AssetHelper
import com.qualadex.android.CatalogHelper
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.model.CatalogPageAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the catalog home: pairs of a section title and the add-ons it lists
 * (the add-ons the user has, then the ones to add). Empty sections are left out.
 */
class CatalogSectionsViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<Pair<String, ArrayList<CatalogPageAsset>>>>() {

    override suspend fun doOperations(context: Context): ArrayList<Pair<String, ArrayList<CatalogPageAsset>>> {
        // One timestamp is taken so every asset is judged against the same moment.
        val now = System.currentTimeMillis()
        val added = ArrayList<CatalogPageAsset>()
        val available = ArrayList<CatalogPageAsset>()
        // With no active user, or an id that is not a number, user 0 is used.
        for (asset in AssetHelper.loadCatalogPageAssets(context, UserHelper.getActiveUser(context)?.toIntOrNull() ?: 0)) {
            // An asset shown with an open button counts as added, any other as available. Load
            // order is kept within each list.
            if (CatalogHelper.displayActionButtonAsOpenButton(asset, now)) added.add(asset) else available.add(asset)
        }
        val sections = ArrayList<Pair<String, ArrayList<CatalogPageAsset>>>()
        // The added section always comes before the available one.
        if (added.isNotEmpty()) sections.add(Pair(context.getString(R.string.catalog_section_added), added))
        if (available.isNotEmpty()) sections.add(Pair(context.getString(R.string.catalog_section_available), available))
        return sections
    }
}
