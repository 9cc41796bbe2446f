/*
 * Builds the list for the question-of-the-day widget covering the last seven days. doOperations
 * queries the content provider for flashcards whose question-of-the-day date falls in that window,
 * newest first. Each usable row is wrapped in a QotdData together with the calendar for its day.
 * Images, math and tables are stripped from the question HTML, and an answer recorded before the
 * question's day is cleared. QotdData then formats that calendar for display.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.Utils
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.QuestionOfTheDayAsset
import com.qualadex.android.provider.DatabaseContract
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.apache.commons.lang3.time.DateFormatUtils
import java.util.Calendar
import java.util.TimeZone

class WidgetQuestionOfTheDayViewModel(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<ArrayList<WidgetQuestionOfTheDayViewModel.QotdData>>() {

    /**
     * Each getter formats the stored calendar in UTC rather than in the device time zone.
     */
    data class QotdData(val flashcardAsset: FlashcardAsset, val calendar: Calendar) {
        val date: String
            get() = formatCalendar("MMM dd")

        val day: String
            get() = formatCalendar("EEEE")

        val dayAndDate: String
            get() = formatCalendar("EEEE, MMM dd")

        private fun formatCalendar(format: String): String {
            return DateFormatUtils.format(calendar, format, TimeZone.getTimeZone("UTC"))
        }
    }

    override suspend fun doOperations(context: Context): ArrayList<QotdData> {
        val qotds = ArrayList<QotdData>()
        // Get the date range for the last 7 days
        val selection: String = "date BETWEEN ? AND ?"
        // The end date is formatted before the add below because add changes now in place. Going
        // back six days gives an inclusive seven-day range, for example from the 10th back to the
        // 4th.
        val now = Utils.getQuestionOfTheDayCalendar(true)
        val endDate = Utils.formatCalendarAsISO8601(now, true, true)
        now.add(Calendar.DAY_OF_MONTH, -6)
        val startDate = Utils.formatCalendarAsISO8601(now, true, true)
        val args = arrayOf(startDate, endDate)
        val order = "question_of_the_days.date DESC"
        context.contentResolver.query(
            DatabaseContract.QuestionOfTheDays.CONTENT_URI_FLASHCARDS,
            QuestionOfTheDayAsset.PROJECTION_FLASHCARD,
            selection,
            args,
            order
        )?.let { cursor ->
            while (cursor.moveToNext()) {
                val flashcard = FlashcardAsset(cursor)
                val date = QuestionOfTheDayAsset(cursor).date
                val calendar = Utils.parseISO8601StringAsCalendar(date, true)
                // Rows whose date does not parse, or whose question is null or empty, are skipped
                // and never added.
                if (calendar != null && !flashcard.question.isNullOrEmpty()) {
                    Utils.setQuestionOfTheDayCalendarToStartOfDay(calendar)

                    // Clean up the question body html
                    val jsoupDocument = Utils.createJsoupDocument(flashcard.question)

                    // Remove images
                    jsoupDocument.select("img").remove()

                    // Remove math
                    jsoupDocument.select("math").remove()

                    // Remove tables
                    jsoupDocument.select("table").remove()
                    flashcard.question = jsoupDocument.toString()

                    // Clear the answer state if it was recorded before this question's day
                    val index = cursor.getColumnIndex("mobile_created_at")
                    // getColumnIndex gives -1 when the projection lacks this column, and in that
                    // case the answer state is kept.
                    if (index != -1 && cursor.getLong(index) < calendar.timeInMillis) {
                        flashcard.correct = null
                    }
                    qotds.add(QotdData(flashcard, calendar))
                }
            }
            // The cursor is closed only on the non-null path, and a null cursor leaves the
            // returned list empty.
            cursor.close()
        }
        return qotds
    }
}
