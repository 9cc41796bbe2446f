package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.ContentSourceAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads a content source.
 *
 * @param dispatcher The [CoroutineDispatcher] to use when launching coroutines in [loadData].
 */
class ContentSourceViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ContentSourceAsset>() {

    /**
     * Must be set before onLoadData starts the coroutine that reads it.
     */
    private var contentSourceId: Int = 0

    /**
     * Loads data for a content source. Actual work is done in a background thread.
     */
    fun loadData(context: Context, contentSourceId: Int) {
        this.contentSourceId = contentSourceId
        onLoadData(context)
    }

    override suspend fun doOperations(context: Context): ContentSourceAsset? {
        Debug.v("contentSourceId: %d", contentSourceId)

        val contentSourceAsset: ContentSourceAsset? =
            AssetHelper.loadContentSource(context, contentSourceId)

        Debug.v("contentSourceAsset: %s", contentSourceAsset)
        // Can be null when no content source is found; BaseViewModel still posts it unless data
        // already holds null.
        return contentSourceAsset
    }
}
