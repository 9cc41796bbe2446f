package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.MediaHelper
import com.qualadex.android.model.AttachmentAsset
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the supported media attachments of the categories a navigation item
 * names in its extra "extra_attachments_category_ids", else of its category type (resource id).
 */
class AttachmentsListViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<AttachmentAsset>>() {

    private var navigationItemAsset: NavigationItemAsset? = null

    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<AttachmentAsset> {
        // With no item set, an empty list is returned, never null.
        val item = navigationItemAsset ?: return ArrayList()
        val categoryIds = item.extraBundle.getIntArray("extra_attachments_category_ids")
        // An empty array counts as absent and falls back to the category type.
        if (categoryIds != null && categoryIds.isNotEmpty()) {
            return AssetHelper.loadAttachmentsForCategoryIds(context, categoryIds)
        }
        // Only this path filters out unsupported media types here; the category-id path returns
        // its result as loaded.
        return ArrayList(AssetHelper.loadAttachmentsForCategoryTypeId(context, item.resourceId)
            .filter { MediaHelper.isSupportedMediaType(it.contentContentType) })
    }
}
