/*
 * Turns the ids and flag stored by loadData into a BookmarkState on the dispatcher: onLoadData
 * runs doOperations in a coroutine, which reads the fields set just before the launch. A null flag
 * only loads the current state, and a non-null flag requests an update.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.BookmarkState
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.FlashcardAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads a bookmark state.
 *
 * @param dispatcher The [CoroutineDispatcher] to use when launching coroutines in [loadData].
 */
class BookmarkStateViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<BookmarkState>(dispatcher) {

    /**
     * These fields carry the arguments from loadData into doOperations, so they must be set before
     * onLoadData launches the coroutine.
     */
    private var flashcardId: Int = 0
    private var categoryId: Int = 0
    private var bookmarked: Boolean? = null

    /**
     * Loads data for a bookmark state. Actual work is done in a background thread.
     */
    fun loadData(context: Context, flashcardId: Int, categoryId: Int, bookmarked: Boolean?) {
        this.flashcardId = flashcardId
        this.categoryId = categoryId
        this.bookmarked = bookmarked
        // onLoadData cancels any job still running, so only the latest request posts its result.
        onLoadData(context)
    }

    override suspend fun doOperations(context: Context): BookmarkState {
        Debug.v()
        val flashcardAsset = FlashcardAsset().apply { id = flashcardId }
        val categoryAsset: CategoryAsset =
            AssetHelper.loadCategory(context, categoryId, false, false)

        // With bookmarked null the state is only loaded. Otherwise the inverse is passed to
        // updateBookmarkState, so true sends false and false sends true. The same categoryAsset
        // fills all three category arguments.
        val bookmarkState: BookmarkState = bookmarked.let {
            if (it == null) {
                AssetHelper.loadBookmarkState(context, flashcardAsset, categoryAsset)
            } else {
                AssetHelper.updateBookmarkState(
                    context,
                    flashcardAsset,
                    categoryAsset,
                    categoryAsset,
                    categoryAsset,
                    !it
                )
            }
        }
        Debug.v("bookmarkState: %s", bookmarkState)
        return bookmarkState
    }
}
