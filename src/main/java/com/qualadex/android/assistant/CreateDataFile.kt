/*
 * Builds three JSON data files for the assistant from the app's content provider: questions,
 * categories and topics. It first collects visible flashcards that are not Flipcards, then for
 * each one loads its answers and the published categories it is associated with. It then reads
 * published categories, and visible topics from the topics full-text URI. Each set builds up in
 * its own holder and is written to internal storage only after every query has finished. All work
 * runs synchronously on the calling thread and issues many nested queries.
 */
package com.qualadex.android.assistant

import android.app.Activity
import android.database.Cursor
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.assistant.Assistant.Answer
import com.qualadex.android.assistant.Assistant.CategoriesData
import com.qualadex.android.assistant.Assistant.Category
import com.qualadex.android.assistant.Assistant.Question
import com.qualadex.android.assistant.Assistant.QuestionsData
import com.qualadex.android.assistant.Assistant.Topic
import com.qualadex.android.assistant.Assistant.TopicsData
import com.qualadex.android.model.AnswerAsset
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.TopicAsset
import com.qualadex.android.provider.DatabaseContract
import com.qualadex.android.provider.DatabaseContractHelper

fun createDataFile(activity: Activity) {
    // These holders collect items across the whole function and are serialized with toString()
    // only at the end.
    val questionsData = QuestionsData()
    val categoriesData = CategoriesData()
    val topicsData = TopicsData()

    // Data file for questions

    var projection = arrayOf(
        "flashcards.id",
        "flashcards.question",
        "flashcards.rationale",
        "flashcards.question_type",
        "flashcards.key_takeaway",
        "flashcards.exam_tip",
        "(SELECT EXISTS (" +
                "SELECT 1 FROM product_associations WHERE " +
                "product_associations.asset_id = flashcards.id AND " +
                "product_associations.asset_type = 'V3Flashcard' AND " +
                "product_associations.visibility = 1))" +
                " visible"
    )

    val flashcardsList: MutableList<FlashcardAsset> = mutableListOf()
    var cursor: Cursor? = activity.contentResolver.query(
        DatabaseContract.Flashcards.CONTENT_URI,
        projection,
        null,
        null,
        "id"
    )
    cursor?.use {
        while (it.moveToNext()) {
            val flashcard = FlashcardAsset(it)
            // The visible column comes from the EXISTS subquery in the projection, which yields 1
            // when at least one visible V3Flashcard association exists; a row without that column
            // is dropped rather than kept.
            val isVisibleIndex =
                it.getColumnIndex("visible")
            if (isVisibleIndex != -1) {
                val isVisible = it.getInt(isVisibleIndex)
                if (isVisible == 1) {
                    // Flipcard-type flashcards are left out even when they are visible.
                    if ("Flipcard" != flashcard.questionType) {
                        flashcardsList.add(flashcard)
                    }
                }
            }
        }
    }

    Debug.v("Flashcards: ${flashcardsList.size}")

    // Each flashcard costs one answer load and one association query, plus one category query per
    // association row, so the query count grows with flashcards times associations.
    for (flashcard in flashcardsList) {
        val answers: MutableList<Answer> = mutableListOf()
        val flashcardAnswers: MutableList<AnswerAsset> =
            AssetHelper.loadAnswers(
                activity.contentResolver,
                flashcard.id.toString()
            )
        for (a in flashcardAnswers) {
            answers.add(Answer(a.id, a.text, a.correct))
        }

        // Load the product associations for the questions

        val associationsList: MutableList<Int> = mutableListOf()

        // This filter repeats the visibility condition of the projection subquery, so only visible
        // associations contribute categories.
        val associatedFlashcardsWhere =
            ("product_associations.asset_id = ${flashcard.id} AND " +
                "product_associations.asset_type = 'V3Flashcard' AND " +
                    "product_associations.visibility = 1")

        cursor = activity.contentResolver.query(
            DatabaseContract.ProductAssociations.CONTENT_URI,
            null,
            associatedFlashcardsWhere,
            null,
            "id"
        )

        cursor?.use {
            while (it.moveToNext()) {
                val categoryId = it.getInt(
                    it.getColumnIndexOrThrow("category_id")
                )
                val cursorChapters = activity.contentResolver.query(
                    DatabaseContract.Categories.CONTENT_URI,
                    null,
                    "id=$categoryId",
                    null,
                    null
                )
                cursorChapters?.use {
                    while (cursorChapters.moveToNext()) {
                        val chapter = CategoryAsset(cursorChapters)
                        if (chapter.isPublished) {
                            // The contains check keeps each category id once per question, even
                            // when several association rows point to the same category; ids keep
                            // the order of the association rows, sorted by association id.
                            if (!associationsList.contains(categoryId)) {
                                associationsList.add(categoryId)
                            }
                        }
                    }
                }
            }
        }

        val question = Question(
            id = flashcard.id,
            question = flashcard.question,
            rationale = flashcard.rationale,
            keyTakeaway = flashcard.keyTakeaway,
            examTip = flashcard.examTip,
            answers = answers,
            associations = associationsList
        )
        questionsData.add(question)

        // Progress is logged once per hundred questions, for example at sizes 100 and 200,
        // counting questions added so far.
        if (questionsData.questions.size % 100 == 0) {
            Debug.v("Processed flashcard: ${questionsData.questions.size}")
        }
    }

    // Data file for categories

    projection = arrayOf(
        "categories.id",
        "categories.parent_category_id",
        "categories.name"
    )

    // Only published categories reach the categories file, matching the isPublished check applied
    // to question associations.
    val categoriesWhere = "published=1"

    cursor = activity.contentResolver.query(
        DatabaseContract.Categories.CONTENT_URI,
        projection,
        categoriesWhere,
        null,
        "id"
    )
    cursor?.use {
        while (it.moveToNext()) {
            val category = CategoryAsset(it)
            val categoryItem = Category(
                category.id,
                category.parentCategoryId,
                category.name
            )

            categoriesData.add(categoryItem)
        }
    }

    // Data file for topics

    projection = arrayOf(
        DatabaseContractHelper.formatQueryDistinctParameter("topics.id"),
        "topics.parent_id",
        "topics.title",
        "topics.content",
        "CASE WHEN topics.parent_id != 0 THEN SUBSTR(" +
                "topics.path, 0, INSTR(topics.path, '.')) " +
                "ELSE topics.id END AS root_id",
        "product_associations.category_id",
        "product_associations.sort_order",
        "product_associations.visibility"
    )
    // The projection joins topic rows with their product association columns and applies DISTINCT
    // to topics.id through the helper; root_id is the path before its first dot for child topics,
    // so path "12.34" gives INSTR 3 and SUBSTR(path, 0, 3) yields "12", while root topics use
    // their own id.
    val uriTopicsFts = DatabaseContract.TopicsFts.buildTopicsFts("%")
    activity.contentResolver.query(
        uriTopicsFts,
        projection,
        null,
        null,
        "topics.id"
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val visibilityIndex = cursor.getColumnIndex("visibility")
            // A missing visibility column counts as not visible, so such rows are skipped.
            val isVisible = visibilityIndex != -1 && cursor.getInt(visibilityIndex) == 1
            if (isVisible) {
                val topic = TopicAsset(cursor)
                val topicItem = Topic(topic.id, topic.parentId, topic.title, topic.content)
                topicsData.add(topicItem)
                Debug.v("Adding topic id: %s", topic.id)
            }
            else {
                // A skipped row's id is logged only when an "id" column is present in the cursor.
                val indexId: Int = cursor.getColumnIndex("id")
                if (indexId != -1) {
                    Debug.v("Skipping topic id: %s", cursor.getInt(indexId))
                }
            }
        }
    }

    Debug.v("Done with creating json data")
    // The files are written in the order questions, categories, topics, each from the fully built
    // holder.
    Assistant.saveFileToInternalStorage(activity, "data_questions.json", questionsData.toString())
    Assistant.saveFileToInternalStorage(activity, "data_categories.json", categoriesData.toString())
    Assistant.saveFileToInternalStorage(activity, "data_topics.json", topicsData.toString())
}
