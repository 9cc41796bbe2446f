/*
 * Sends a question about an asset to the backend's assistant endpoint and returns the answer text;
 * it also writes strings to private app files. assetText flattens the asset into the text sent
 * with the question. The nested data classes collect questions, categories and topics, and each
 * collection's toString serializes it to JSON through the shared Gson, giving strings that
 * saveFileToInternalStorage can write.
 */
package com.qualadex.android.assistant

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualadex.android.Debug
import com.qualadex.android.model.BaseAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.TopicAsset
import com.qualadex.android.sync.BackendClient
import java.io.IOException

/**
 * The study assistant: questions about an asset go to the backend's assistant with the asset's
 * text; the data files it reads are written to internal storage.
 */
object Assistant {

    /**
     * One Gson instance is shared by the toString of every data collection.
     */
    private val gson = Gson()

    /**
     * Asks the assistant about [asset]; blocking, so it runs on the caller's dispatcher.
     *
     * @return the answer, or null when the call failed.
     */
    fun askQuestionTask(
        context: Context,
        asset: BaseAsset,
        question: String,
        additionalInstructions: String,
        threadUUID: String
    ): String? {
        // The body has four string fields: question, asset_text, additional_instructions and
        // thread_uuid.
        val body = JsonObject()
        body.addProperty("question", question)
        body.addProperty("asset_text", assetText(asset))
        body.addProperty("additional_instructions", additionalInstructions)
        body.addProperty("thread_uuid", threadUUID)
        return try {
            val response = BackendClient.request(context, "POST", "assistant", null, body)
            // A failed status or a reply without an answer field yields null. Only IOException is
            // caught; other exceptions reach the caller.
            if (response.isSuccessful) response.body.asJsonObject.get("answer")?.asString else null
        } catch (exception: IOException) {
            Debug.v("Assistant unreachable: %s", exception.message)
            null
        }
    }

    /**
     * Joins the non-null parts with a space: a flashcard with question Q and no rationale gives Q,
     * and both parts null give an empty string. Other asset kinds fall back to toString.
     */
    private fun assetText(asset: BaseAsset): String = when (asset) {
        is FlashcardAsset -> listOfNotNull(asset.question, asset.rationale).joinToString(" ")
        is TopicAsset -> listOfNotNull(asset.title, asset.content).joinToString(" ")
        else -> asset.toString()
    }

    fun saveFileToInternalStorage(context: Context, fileName: String, content: String) {
        // MODE_PRIVATE replaces any file of that name, and use closes the stream even when the
        // write fails. toByteArray encodes the text as UTF-8.
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use { it.write(content.toByteArray()) }
        // Logs the character count, which differs from the byte count for non-ASCII text.
        Debug.v("Saved %s (%d chars)", fileName, content.length)
    }

    class Answer(val id: Int, val text: String?, val correct: Boolean)

    class Question(
        val id: Int,
        val question: String?,
        val rationale: String?,
        val keyTakeaway: String?,
        val examTip: String?,
        val answers: List<Answer>,
        val associations: List<Int>
    )

    class QuestionsData {
        val questions: MutableList<Question> = mutableListOf()
        fun add(question: Question) = questions.add(question)
        /**
         * Gson writes the backing field names, for example {"questions":[...]} with keys such as
         * keyTakeaway for each question.
         */
        override fun toString(): String = gson.toJson(this)
    }

    class Category(val id: Int, val parentCategoryId: Int, val name: String?)

    class CategoriesData {
        val categories: MutableList<Category> = mutableListOf()
        fun add(category: Category) = categories.add(category)
        override fun toString(): String = gson.toJson(this)
    }

    class Topic(val id: Int, val parentId: Int, val title: String?, val content: String?)

    class TopicsData {
        val topics: MutableList<Topic> = mutableListOf()
        fun add(topic: Topic) = topics.add(topic)
        override fun toString(): String = gson.toJson(this)
    }
}
