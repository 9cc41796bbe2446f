package com.qualadex.android.assistant

import android.content.Context
import com.qualadex.android.R
import com.qualadex.android.model.BaseAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Processes a user question by calling the Assistant.
 *
 * The result is delivered on the main thread using `withContext(Dispatchers.Main)`.
 *
 * It ensures that callers can safely update UI components after receiving the response.
 *
 * @param question The user's question to be processed by the assistant.
 * @param additionalInstructions Optional contextual instructions to refine the assistant's response.
 * @param threadUUID A unique identifier for the conversation thread.
 * @param callback A function that receives the assistant's response on the main thread.
 */
suspend fun askQuestionBody(
    context: Context,
    asset: BaseAsset,
    question: String,
    additionalInstructions: String,
    threadUUID: String,
    callback: (String) -> Unit
) {
    // Fetch the assistant's response
    val response = Assistant.askQuestionTask(
        context,
        asset,
        question,
        additionalInstructions,
        threadUUID
    )

    // Switch to the main thread to update the UI safely
    withContext(Dispatchers.Main) {
        // A null response from the Assistant is replaced with the localized generic error string,
        // so the callback always receives a non-null message and cannot tell a failure from an
        // answer by type alone.
        callback(response ?: context.getString(R.string.something_went_wrong))
    }
}
