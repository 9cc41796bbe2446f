/*
 * Loads the discussion comments for one flashcard and shapes them into top-level comments that
 * each carry their own replies. loadData stores the flashcard before onLoadData runs, and
 * doOperations fetches the raw discussion. createDiscussionData groups each reply under its
 * top-level comment by reading the dotted path. DiscussionData then holds the grouped list and
 * sorts it by the selected sort type. It also tracks how many comments are visible, so that a view
 * can show only the first few top-level comments along with their expanded replies.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.util.SparseArray

import androidx.annotation.StringDef

import com.qualadex.android.Debug
import com.qualadex.android.DiscussionHelper
import com.qualadex.android.model.DiscussionAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.ResponseData

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DiscussionViewModel(
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<DiscussionViewModel.DiscussionData>(dispatcher) {

    private lateinit var flashcardAsset: FlashcardAsset

    override val dispatcher = dispatcher

    /**
     * Example: id 12 with path "12" is a top-level comment. Id 34 with path "12.34" is a reply to
     * 12. A reply whose top-level comment is not among the loaded assets is dropped.
     */
    private fun createDiscussionData(data: ResponseData<DiscussionAsset>): ArrayList<DiscussionAsset> {
        Debug.v()
        val discussionAssets = ArrayList<DiscussionAsset>()
        val sparseArray = SparseArray<DiscussionAsset>()

        // sort the assets on the date - oldest first.
        // Then, when we are adding replies to the top level comments
        // the top level comments are already in the sparseArray
        data.assets.sortBy { it.createdAt }
        for (discussionAsset in data.assets) {
            val id = discussionAsset.id
            val path = discussionAsset.path

            // determine the topLevelPathId
            var topLevelPathId = 0

            // Only paths with one or two segments count. "12.34.56", a null path, or a non-numeric
            // first segment leave topLevelPathId at 0, and that asset is skipped.
            val pathIds = path?.split('.')
            if ((pathIds != null) && (2 >= pathIds.size)) {
                try { topLevelPathId = pathIds[0].toInt() } catch (exception: Exception) { /* nothing */ }
            }

            Debug.v("id: %d, topLevelPathId: %d, path: %s", id, topLevelPathId, path)

            // only keep assets with a valid topLevelPathId
            if (0 != topLevelPathId) {
                // keep in mind, we may not have all of the assets for this list.
                if (id == topLevelPathId) {
                    // add the top level as the it matches
                    discussionAsset.isTopLevel = true
                    discussionAsset.isExpanded = true
                    sparseArray.put(id, discussionAsset)
                } else {
                    // this must be a reply, insert it where it belongs
                    // add the reply to the top level discussion
                    val topLevelDiscussionAsset: DiscussionAsset? = sparseArray[topLevelPathId]
                    if (null != topLevelDiscussionAsset) {
                        topLevelDiscussionAsset.replies.add(discussionAsset)
                        discussionAsset.parentId = topLevelPathId
                    }
                }
            }
        }

        // now, build our final list from the sparseArray
        for (index in 0 until sparseArray.size()) {
            // SparseArray keeps its keys in ascending order, so this list comes out ordered by id
            // until DiscussionData re-sorts it.
            discussionAssets.add(sparseArray.valueAt(index))
        }

        return discussionAssets
    }

    override suspend fun doOperations(context: Context): DiscussionData {
        Debug.v("id: %d, type: %s", flashcardAsset.id, "flashcard")
        // The asset type is fixed to "flashcard", and the id comes from the flashcard that
        // loadData stored.
        val discussionData = DiscussionHelper.loadAssetDiscussions(context, flashcardAsset.id, "flashcard")
        val discussionAssets = createDiscussionData(discussionData)
        return DiscussionData(discussionAssets)
    }

    /**
     * The lateinit flashcardAsset must be set here before doOperations reads it.
     */
    fun loadData(context: Context, flashcardAsset: FlashcardAsset) {
        this.flashcardAsset = flashcardAsset
        onLoadData(context)
    }

    data class DiscussionData(val discussionAssets: ArrayList<DiscussionAsset>) {

        @SortType
        var selectedSortType: String = SortType.MOST_POPULAR
        /**
         * Caps the shown top-level comments at 10. With 25 comments this gives 10, and with 4 it
         * gives 4.
         */
        var numVisibleComments = minOf(DEFAULT_COMMENTS_VISIBLE_COUNT, discussionAssets.size)
        var isExpanded = true

        /**
         * Counts each visible top-level comment, plus its replies when that comment is expanded.
         * Example: two visible comments, one expanded with 3 replies and one collapsed, give 4 + 1
         * = 5.
         */
        val visibleCommentsCount: Int
            get() {
                var commentsCount = 0

                // numVisibleComments must stay at or below discussionAssets.size, or the index
                // goes out of range.
                for (index in 0 until numVisibleComments) {
                    val discussionAsset = discussionAssets[index]
                    commentsCount += if (discussionAsset.isExpanded) {
                        1 + discussionAsset.replies.size
                    } else {
                        1
                    }
                }

                return commentsCount
            }

        init {
            // The property initializers run before init, so the default MOST_POPULAR sort is
            // applied at construction.
            sort()
        }

        fun sort() {
            var comparator: Comparator<DiscussionAsset>? = null

            // With any value outside the two constants, comparator stays null and both lists keep
            // their order.
            when (selectedSortType) {
                SortType.MOST_POPULAR -> {
                    comparator = Comparator { discussionAsset: DiscussionAsset, otherDiscussionAsset: DiscussionAsset ->
                        val compareTo = otherDiscussionAsset.sortOrder.compareTo(discussionAsset.sortOrder)
                        if (compareTo == 0) {
                            otherDiscussionAsset.createdAt.compareTo(discussionAsset.createdAt)
                        } else compareTo
                    }
                }
                SortType.MOST_RECENT -> {
                    comparator = Comparator { discussionAsset: DiscussionAsset, otherDiscussionAsset: DiscussionAsset ->
                        otherDiscussionAsset.createdAt.compareTo(discussionAsset.createdAt)
                    }
                }
            }

            comparator?.let {
                discussionAssets.sortWith(it)

                for (discussionAsset in discussionAssets) {
                    // Replies are sorted with the same comparator as the top-level comments.
                    discussionAsset.replies.sortWith(it)
                }
            }
        }

        companion object {
            private const val DEFAULT_COMMENTS_VISIBLE_COUNT = 10
            @JvmStatic
            val sortOptions = arrayOf(SortType.MOST_POPULAR, SortType.MOST_RECENT).asList()
        }

        @StringDef(SortType.MOST_POPULAR, SortType.MOST_RECENT)
        @Retention(AnnotationRetention.SOURCE)
        annotation class SortType {
            companion object {
                const val MOST_POPULAR = "Most Popular"
                const val MOST_RECENT = "Most Recent"
            }
        }
    }
}
