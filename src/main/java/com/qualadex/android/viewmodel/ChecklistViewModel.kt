package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.ChecklistAsset
import com.qualadex.android.model.NavigationItemAsset

/**
 * Loads one checklist with the active user's state: the first of [checklistIds] (in that order of
 * priority) that exists, or the first checklist when no ids are given. Unless [includeCompleted]
 * is set, a checklist whose items are all completed is passed over.
 */
class ChecklistViewModel : BaseViewModel<ChecklistAsset>() {

    private var navigationItemAsset: NavigationItemAsset? = null
    private var includeCompleted: Boolean = false
    private var checklistIds: IntArray? = null

    fun setArguments(navigationItemAsset: NavigationItemAsset?, includeCompleted: Boolean, vararg checklistIds: Int) {
        this.navigationItemAsset = navigationItemAsset
        this.includeCompleted = includeCompleted
        this.checklistIds = checklistIds
    }

    override suspend fun doOperations(context: Context): ChecklistAsset? {
        val checklists = AssetHelper.loadChecklists(context)
        // Ids of 0 or below are dropped; if none remain, every checklist is a candidate. For
        // example, ids 0, 7, 3 look for 7 and then 3.
        val ids = checklistIds?.filter { it > 0 }
        // Ids with no matching checklist are skipped, and the ids' order decides priority, not the
        // loaded order.
        val candidates = if (ids.isNullOrEmpty()) checklists else ids.mapNotNull { id -> checklists.firstOrNull { it.id == id } }
        // A checklist with no items has no open item, so it is passed over unless completed ones
        // are included. If none qualifies, null is returned.
        val checklist = candidates.firstOrNull { checklist ->
            includeCompleted || checklist.checklistItems.any { !checklist.checklistState.completedChecklistItemIds.contains(it.id) }
        }
        Debug.v("checklists: %d, ids: %s, checklist: %s", checklists.size, ids, checklist)
        return checklist
    }
}
