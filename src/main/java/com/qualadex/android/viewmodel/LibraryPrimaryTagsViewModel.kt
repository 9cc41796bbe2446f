package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.TagAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the library's primary tags (one tab each).
 */
class LibraryPrimaryTagsViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<TagAsset>>() {

    /**
     * The loaded list is returned as is, with no filtering or sorting here.
     */
    override suspend fun doOperations(context: Context): ArrayList<TagAsset> =
        AssetHelper.loadPrimaryTags(context)
}
