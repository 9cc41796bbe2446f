package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.TagAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the secondary tags under one primary tag; each row of the library tab.
 */
class LibraryAssetsViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<LibraryAssetsViewModel.LibraryAssetItem>>() {

    /**
     * A secondary tag with the primary tag it is shown under and the number of assets carrying both.
     */
    data class LibraryAssetItem(val primaryTag: TagAsset, val secondaryTag: TagAsset, val count: Int)

    private var primaryTagAsset: TagAsset? = null

    fun setPrimaryTagAsset(primaryTagAsset: TagAsset?) {
        this.primaryTagAsset = primaryTagAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<LibraryAssetItem> {
        val items = ArrayList<LibraryAssetItem>()
        // With no primary tag set, an empty list is returned.
        val primaryTag = primaryTagAsset ?: return items
        for (secondaryTag in AssetHelper.loadSecondaryTags(context, primaryTag.id)) {
            // Topics and attachments are added together, e.g. 4 topics and 2 attachments give 6.
            // Secondary tags with a count of 0 are still listed.
            val count = AssetHelper.loadTaggedTopics(context, primaryTag.id, secondaryTag.id).size +
                    AssetHelper.loadTaggedAttachments(context, primaryTag.id, secondaryTag.id).size
            items.add(LibraryAssetItem(primaryTag, secondaryTag, count))
        }
        return items
    }
}
