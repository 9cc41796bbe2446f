/*
 * Loads one flashcard by id, using a category and join flags that loadData stores first and
 * doOperations reads later. The destination string decides two things. It sets the
 * category-indifferent and no-category flags passed to the loader. For user-quiz destinations, it
 * also makes doOperations resolve the real category through the quiz before loading.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.NavigationDestination

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class FlashcardAssetViewModel(
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<FlashcardAsset>(dispatcher) {

    private var flashcardId: Int = 0
    private var categoryId: Int = 0
    private var joinState: Boolean = false
    private var joinAssetTray: Boolean = false
    /**
     * loadData must set this before doOperations runs, or reading it throws.
     */
    private lateinit var destination: String

    override val dispatcher = dispatcher

    override suspend fun doOperations(context: Context): FlashcardAsset {
        val isUserQuiz = NavigationDestination.isUserQuiz(destination)
        val isCategoryIndifferentFlashcard = NavigationDestination.isCategoryIndifferentDestination(destination)
        val isNoCategoryFlashcard = NavigationDestination.isNoCategoryDestination(destination)
        Debug.v("isUserQuiz: %b; isCategoryIndifferentFlashcard: %b; isNoCategoryFlashcard: %b",
            isUserQuiz, isCategoryIndifferentFlashcard, isNoCategoryFlashcard)

        // try to load UserQuiz if necessary
        if (isUserQuiz) {
            // On this path the incoming categoryId is used as the quiz lookup key. It may then be
            // overwritten, first by the quiz's non-zero categoryId and then by the matching
            // flashcard's non-zero categoryId, so the last non-zero value wins. With no quiz, the
            // flashcards are requested for id 0.
            val quizAsset = AssetHelper.loadUserQuiz(context.contentResolver, categoryId)
            // get the category id from the quiz and save it for other possible uses
            if ((null != quizAsset) && (0 != quizAsset.categoryId)) {
                categoryId = quizAsset.categoryId
            }
            // the question was saved with the category it sits in (a subcategory of a parent chapter)
            AssetHelper.loadUserQuizFlashcards(context, quizAsset?.id ?: 0).firstOrNull { it.id == flashcardId }
                ?.let { if (0 != it.categoryId) categoryId = it.categoryId }
        }

        // load the flashcard
        return AssetHelper.loadFlashcard(context, flashcardId, categoryId, joinState, joinAssetTray,
            isCategoryIndifferentFlashcard, isNoCategoryFlashcard)
    }

    fun loadData(
        context: Context,
        flashcardId: Int,
        categoryId: Int,
        destination: String,
        joinState: Boolean,
        joinAssetTray: Boolean
    ) {
        Debug.v("flashcardId: %s, categoryId: %s, joinState: %b, joinAssetTray: %b",
            flashcardId, categoryId, joinState, joinAssetTray)
        this.flashcardId = flashcardId
        // categoryId is a mutable field that doOperations can overwrite, so each loadData resets
        // it to the caller's value.
        this.categoryId = categoryId
        this.destination = destination
        this.joinState = joinState
        this.joinAssetTray = joinAssetTray
        onLoadData(context)
    }
}
