/*
 * Exercises two backend-facing calls end to end under Robolectric, against the TestBackend rule.
 * The first covers discussion threads loaded through DiscussionViewModel; the second covers the
 * assistant's askQuestionBody. Test data is posted straight to the backend with BackendClient and
 * then read back through the app code, with TestBackend.waitFor waiting on the background work.
 * The checks cover reply grouping, both sort orders, the visible-count arithmetic, the answer
 * text, the thread the callback runs on and the fallback once the server stops.
 */
package com.qualadex.android.assistant

import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import com.qualadex.android.R
import com.qualadex.android.TestBackend
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.sync.BackendClient
import com.qualadex.android.viewmodel.DiscussionViewModel
import com.qualadex.android.viewmodel.DiscussionViewModel.DiscussionData.SortType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {

    @get:Rule
    val backend = TestBackend()

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Numbers are added as JSON numbers and anything else as its string form, so "parent_id" to 0
     * stays the number 0 rather than "0". The response body must be a JSON object, or asJsonObject
     * throws.
     */
    private fun post(path: String, token: String?, vararg pairs: Pair<String, Any>): JsonObject {
        val body = JsonObject()
        for ((key, value) in pairs) {
            if (value is Number) body.addProperty(key, value) else body.addProperty(key, value.toString())
        }
        return BackendClient.request(context, "POST", path, token, body).body.asJsonObject
    }

    /**
     * Only the id is set on the asset. The data LiveData stays null until loading finishes, and
     * that is what the wait checks.
     */
    private fun loadDiscussions(flashcardId: Int): DiscussionViewModel.DiscussionData {
        val viewModel = DiscussionViewModel()
        viewModel.loadData(context, FlashcardAsset().apply { id = flashcardId })
        TestBackend.waitFor { viewModel.data.value != null }
        return viewModel.data.value!!
    }

    @Test
    fun discussionThreadGroupsRepliesAndSorts() {
        val token = post("users", null, "email" to "ann@example.com", "password" to "secret123",
            "first_name" to "Ann").get("authentication_token").asString
        // A parent of 0 makes a top-level comment. The helper returns the new id so that replies
        // can point at it.
        fun comment(assetId: Int, parent: Int, sortOrder: Int, createdAt: Long) = post("discussions", token,
            "asset_type" to "flashcard", "asset_id" to assetId, "parent_id" to parent, "text" to "c",
            "sort_order" to sortOrder, "created_at" to createdAt).get("id").asInt
        val old = comment(7, 0, 5, 100)
        val recent = comment(7, 0, 1, 300)
        comment(7, old, 0, 150)
        comment(7, old, 2, 160)
        comment(7, recent, 0, 310)
        val otherAssetComment = comment(8, 0, 0, 50)
        comment(7, otherAssetComment, 9, 400) // its top level comment is on another asset: dropped

        val data = loadDiscussions(7)
        // The default order puts the higher sort_order first at both levels: 5 before 1 at the
        // top, and 2 before 0 among the replies of old.
        assertEquals(listOf(old, recent), data.discussionAssets.map { it.id })
        assertEquals(listOf(2, 0), data.discussionAssets[0].replies.map { it.sortOrder })
        assertTrue(data.discussionAssets.all { it.isTopLevel && it.isExpanded })
        // Two top-level comments plus three replies on asset 7 make 5. The reply under the asset-8
        // comment is not counted.
        assertEquals(5, data.visibleCommentsCount)

        data.selectedSortType = SortType.MOST_RECENT
        data.sort()
        assertEquals(listOf(recent, old), data.discussionAssets.map { it.id })
        // Most-recent order puts the newest created_at first, both at the top (300 before 100) and
        // among replies (160 before 150).
        assertEquals(listOf(160L, 150L), data.discussionAssets[1].replies.map { it.createdAt })
        data.discussionAssets[1].isExpanded = false
        // Collapsing old, which is now second, hides its two replies: 5 minus 2 gives 3.
        assertEquals(3, data.visibleCommentsCount)

        assertEquals(0, loadDiscussions(99).discussionAssets.size)
    }

    /**
     * The call runs on an IO coroutine. The callback stores the answer together with whether it
     * ran on the main looper, and the method returns once that pair is set.
     */
    private fun ask(asset: FlashcardAsset, question: String): Pair<String, Boolean> {
        var result: Pair<String, Boolean>? = null
        CoroutineScope(Dispatchers.IO).launch {
            askQuestionBody(context, asset, question, "Answer briefly.", "thread-1") {
                result = it to (Looper.myLooper() == Looper.getMainLooper())
            }
        }
        TestBackend.waitFor { result != null }
        return result!!
    }

    @Test
    fun assistantAnswersFromTheAssetOnTheMainThread() {
        val asset = FlashcardAsset().apply {
            question = "<p>The mitral valve sits between the left atrium and ventricle.</p> " +
                "The aortic valve opens into the aorta."
        }
        val (answer, onMain) = ask(asset, "Where is the aortic valve?")
        assertEquals("The aortic valve opens into the aorta.", answer)
        assertTrue(onMain)

        // With the server stopped, the request fails and the callback receives the generic error
        // string instead of an answer.
        backend.server.stop()
        assertEquals(context.getString(R.string.something_went_wrong), ask(asset, "Where?").first)
    }
}
