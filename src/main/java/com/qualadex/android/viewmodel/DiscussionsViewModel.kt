package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.DiscussionHelper
import com.qualadex.android.model.DiscussionAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads the comments (not the replies) on the questions the active user
 * answered, newest first; an empty list when there are none.
 */
class DiscussionsViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<ArrayList<DiscussionAsset>>() {

    override suspend fun doOperations(context: Context): ArrayList<DiscussionAsset> {
        val discussions = ArrayList<DiscussionAsset>()
        for (flashcardId in AssetHelper.loadAnsweredFlashcardIds(context)) {
            // A parent id of 0 marks a top-level comment; replies are dropped.
            discussions.addAll(DiscussionHelper.loadAssetDiscussions(context, flashcardId, "flashcard").assets
                .filter { it.parentId == 0 })
        }
        // Sorting after collecting gives one order across all flashcards, not one per card.
        discussions.sortByDescending { it.createdAt }
        return discussions
    }
}
