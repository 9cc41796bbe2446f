package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.TopicAsset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Loads the topic set with [setTopic] (by its id) with its content and subtopics. The category
 * and the subtopic path of the topic passed in are kept; its primary associated asset is loaded.
 */
class TopicViewModel(
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<TopicAsset>(dispatcher) {

    private var topic: TopicAsset? = null

    /**
     * The override returns the constructor's dispatcher, the same one handed to the base class.
     */
    override val dispatcher = dispatcher

    fun setTopic(topicAsset: TopicAsset) {
        topic = topicAsset
    }

    override suspend fun doOperations(context: Context): TopicAsset? {
        val requested = topic ?: return null
        Debug.v("topic: %d", requested.id)

        // A fresh copy is loaded by id; a topic that is not found gives null.
        val loaded = AssetHelper.loadTopicAsset(context, requested.id) ?: return null
        // The category passed in is kept only when it is positive; otherwise the loaded one
        // stands.
        if (requested.categoryId > 0) {
            loaded.categoryId = requested.categoryId
        }
        // The subtopic path is kept only when it is non-empty.
        if (!requested.subTopicPath.isNullOrEmpty()) {
            loaded.subTopicPath = requested.subTopicPath
        }
        // Only "Topic" and "Attachment" associations are loaded; any other type leaves this null.
        loaded.assetAssociablePrimary = when (loaded.assetAssociationType) {
            "Topic" -> AssetHelper.loadTopicAsset(context, loaded.assetAssociationId)
            "Attachment" -> AssetHelper.loadAttachment(context, loaded.assetAssociationId)
            else -> null
        }
        return loaded
    }
}
