package com.qualadex.android.viewmodel

import android.content.Context

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.model.DashboardWidgetAsset

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The text of the countdown widget: the days left until the active user's test date, a prompt to
 * set one when the user has none, or null (the widget stays hidden) when nobody is signed in.
 */
class CountdownViewModel : BaseViewModel<String>() {

    private var dashboardWidgetAsset: DashboardWidgetAsset? = null

    fun setDashboardWidgetAsset(dashboardWidgetAsset: DashboardWidgetAsset?) {
        this.dashboardWidgetAsset = dashboardWidgetAsset
    }

    override suspend fun doOperations(context: Context): String? {
        val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
        // The test date is in seconds; 0 or less means none is set.
        val testDate = user?.testDate ?: 0L
        Debug.v("widget: %s, testDate: %d", dashboardWidgetAsset?.name, testDate)
        if (user == null) {
            return null
        }
        if (testDate <= 0L) {
            return context.getString(R.string.countdown_set_test_date)
        }
        // Counting from midnight today in the device's time zone makes the count whole days from
        // the start of today.
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        // toDays truncates toward zero. A test at 18:00 tomorrow is 42 hours away, giving 1 day,
        // and a test at 06:00 today gives 0.
        val days = TimeUnit.MILLISECONDS.toDays(TimeUnit.SECONDS.toMillis(testDate) - today.timeInMillis)
        return when {
            // The day count picks the plural form and is also its format argument.
            days > 0 -> context.resources.getQuantityString(R.plurals.countdown_days_until_test, days.toInt(), days.toInt())
            days == 0L -> context.getString(R.string.countdown_test_today)
            else -> context.getString(R.string.countdown_test_passed)
        }
    }
}
