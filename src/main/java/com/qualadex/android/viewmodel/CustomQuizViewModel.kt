/*
 * Turns each of the user's saved quizzes into a NavigationItemAsset, so the quiz list can be shown
 * and opened like any other navigation item. When a parent item was given to
 * setNavigationItemAsset, it lends its purchase state and dashboard name extra to each quiz item.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.Utils
import com.qualadex.android.model.NavigationItemAsset

/**
 * Loads the active user's custom quizzes as navigation items that open the quiz, with the custom
 * quiz item's purchase state.
 */
class CustomQuizViewModel : BaseViewModel<ArrayList<NavigationItemAsset>>() {

    private var navigationItemAsset: NavigationItemAsset? = null

    fun setNavigationItemAsset(navigationItemAsset: NavigationItemAsset?) {
        this.navigationItemAsset = navigationItemAsset
    }

    override suspend fun doOperations(context: Context): ArrayList<NavigationItemAsset> {
        val parent = navigationItemAsset
        val quizItems = ArrayList<NavigationItemAsset>()
        for (userQuizAsset in AssetHelper.loadUserQuizzesWithStates(context, false)) {
            val quizItem = NavigationItemAsset()
            quizItem.id = userQuizAsset.id
            quizItem.name = userQuizAsset.quizName
            // A quiz marked review-after-finish opens in the quiz style, and any other quiz opens
            // in the questions style.
            quizItem.navigationDestination = if (userQuizAsset.isReviewAfterFinish) "internal_user_quiz_item_quiz_style"
                    else "internal_user_quiz_item_questions_style"
            quizItem.resourceId = userQuizAsset.categoryId
            // Without a parent item, the quiz items keep NavigationItemAsset's default purchase
            // state and get no dashboard name extra.
            if (parent != null) {
                quizItem.setPurchaseOrderFree(parent.isPurchaseOrderFree(context))
                quizItem.setPurchaseOrderPremiumPurchased(parent.isPurchaseOrderPremiumPurchased())
                Utils.copyDashboardNameBundleExtra(parent, quizItem)
            }
            quizItems.add(quizItem)
        }
        Debug.v("quizzes: %d", quizItems.size)
        return quizItems
    }
}
