package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.R
import com.qualadex.android.model.BaseAsset
import com.qualadex.android.model.TagAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the assets carrying both a primary and a secondary tag, one page per
 * asset kind (topics, media) that has any.
 */
class LibraryListViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<LibraryListViewModel.LibraryListPage>>() {

    /**
     * One tab of the list: its title and its assets.
     */
    data class LibraryListPage(val title: String, val assets: ArrayList<out BaseAsset>)

    private var primaryTagAsset: TagAsset? = null
    private var secondaryTagAsset: TagAsset? = null

    fun setArguments(primaryTagAsset: TagAsset?, secondaryTagAsset: TagAsset?) {
        this.primaryTagAsset = primaryTagAsset
        this.secondaryTagAsset = secondaryTagAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<LibraryListPage> {
        val pages = ArrayList<LibraryListPage>()
        // Both tags are needed; if either is missing, no pages are returned.
        val primaryTag = primaryTagAsset ?: return pages
        val secondaryTag = secondaryTagAsset ?: return pages
        val topics = AssetHelper.loadTaggedTopics(context, primaryTag.id, secondaryTag.id)
        // The topics page always comes before the media page. An asset kind with no assets gets no
        // page, so the list can be empty.
        if (topics.isNotEmpty()) pages.add(LibraryListPage(context.getString(R.string.library_tab_topics), topics))
        val attachments = AssetHelper.loadTaggedAttachments(context, primaryTag.id, secondaryTag.id)
        if (attachments.isNotEmpty()) pages.add(LibraryListPage(context.getString(R.string.library_tab_media), attachments))
        return pages
    }
}
