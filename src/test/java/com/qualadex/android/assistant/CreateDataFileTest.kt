/*
 * Robolectric test of createDataFile: it empties five tables through the content provider, inserts
 * a few categories, flashcards, answers, associations and topics, runs createDataFile and parses
 * the three JSON files it writes to filesDir. The expected output pins the filters. Only flashcard
 * 10 appears. Its associations keep published categories only, once each, in first-seen order.
 * Categories keep published rows, and topics keep those with a visible association.
 */
package com.qualadex.android.assistant

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.qualadex.android.provider.DatabaseContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateDataFileTest {

    /**
     * A bare Activity serves as context: its content resolver reaches the provider and its
     * filesDir holds the written files.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).create().get()

    private fun insert(uri: Uri, vararg pairs: Pair<String, Any>) {
        val values = ContentValues()
        for ((key, value) in pairs) {
            // Int values are stored as integers and every other value as its string form.
            if (value is Int) values.put(key, value) else values.put(key, value.toString())
        }
        activity.contentResolver.insert(uri, values)
    }

    /**
     * Parses a whole file from filesDir as a JSON object; throws if the file is missing or holds
     * something other than an object.
     */
    private fun readJson(name: String): JsonObject =
        JsonParser.parseString(File(activity.filesDir, name).readText()).asJsonObject

    @Test
    fun writesVisibleQuestionsPublishedCategoriesAndVisibleTopics() {
        val resolver = activity.contentResolver
        // Clearing the tables first means the counts and orders asserted below depend only on the
        // rows this test inserts.
        for (uri in listOf(DatabaseContract.Flashcards.CONTENT_URI, DatabaseContract.Answers.CONTENT_URI,
                DatabaseContract.ProductAssociations.CONTENT_URI, DatabaseContract.Categories.CONTENT_URI,
                DatabaseContract.Topics.CONTENT_URI)) {
            resolver.delete(uri, null, null)
        }
        val categories = DatabaseContract.Categories.CONTENT_URI
        insert(categories, "id" to 1, "name" to "Cells", "parent_category_id" to 0, "published" to 1)
        // Category 2 is unpublished, and category 3 is a child of category 1.
        insert(categories, "id" to 2, "name" to "Draft", "parent_category_id" to 0, "published" to 0)
        insert(categories, "id" to 3, "name" to "Energy", "parent_category_id" to 1, "published" to 1)
        val flashcards = DatabaseContract.Flashcards.CONTENT_URI
        insert(flashcards, "id" to 10, "question_type" to "Multiple Choice", "question" to "Which?", "rationale" to "R",
            "key_takeaway" to "K", "exam_tip" to "T")
        insert(flashcards, "id" to 11, "question_type" to "Flipcard", "question" to "Term")
        // Of the three flashcards, only 10 is expected in the output: 11 is a Flipcard and 12's
        // only association has visibility 0.
        insert(flashcards, "id" to 12, "question_type" to "Multiple Choice", "question" to "Hidden")
        insert(DatabaseContract.Answers.CONTENT_URI, "id" to 1, "flashcard_id" to 10, "text" to "Yes", "correct" to 1)
        insert(DatabaseContract.Answers.CONTENT_URI, "id" to 2, "flashcard_id" to 10, "text" to "No", "correct" to 0)
        val associations = DatabaseContract.ProductAssociations.CONTENT_URI
        // Each four-number list destructures into id, asset id, category id and visibility;
        // flashcard 10 is linked to categories 3, 2, 1 and 3 in that order.
        for ((id, assetId, categoryId, visibility) in listOf(listOf(1, 10, 3, 1), listOf(2, 10, 2, 1),
                listOf(3, 10, 1, 1), listOf(4, 10, 3, 1), listOf(5, 11, 1, 1), listOf(6, 12, 1, 0))) {
            insert(associations, "id" to id, "asset_id" to assetId, "asset_type" to "V3Flashcard",
                "category_id" to categoryId, "visibility" to visibility)
        }
        insert(DatabaseContract.Topics.CONTENT_URI, "id" to 20, "parent_id" to 0, "path" to "20", "title" to "Shown", "content" to "A")
        insert(DatabaseContract.Topics.CONTENT_URI, "id" to 21, "parent_id" to 0, "path" to "21", "title" to "Hidden", "content" to "B")
        insert(associations, "id" to 7, "asset_id" to 20, "asset_type" to "Topic", "category_id" to 1, "visibility" to 1)
        // Topic 21's only association has visibility 0, so it is left out of data_topics.json.
        insert(associations, "id" to 8, "asset_id" to 21, "asset_type" to "Topic", "category_id" to 1, "visibility" to 0)

        createDataFile(activity)

        val questions = readJson("data_questions.json").getAsJsonArray("questions")
        assertEquals(1, questions.size())
        val question = questions[0].asJsonObject
        assertEquals(10, question.get("id").asInt)
        assertEquals("K", question.get("keyTakeaway").asString)
        assertEquals(listOf("Yes" to true, "No" to false), question.getAsJsonArray("answers").map {
            it.asJsonObject.get("text").asString to it.asJsonObject.get("correct").asBoolean })
        // From 3, 2, 1, 3 the output is [3, 1]: unpublished category 2 is dropped and the repeated
        // 3 is kept once, at its first position.
        assertEquals(listOf(3, 1), question.getAsJsonArray("associations").map { it.asInt })
        // Only the published categories 1 and 3 are written.
        assertEquals(listOf(1, 3), readJson("data_categories.json").getAsJsonArray("categories").map {
            it.asJsonObject.get("id").asInt })
        assertEquals(listOf("Shown"), readJson("data_topics.json").getAsJsonArray("topics").map {
            it.asJsonObject.get("title").asString })
    }
}
