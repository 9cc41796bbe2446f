/*
 * doWork counts the active user's flashcard states with a non-null correct value per formatted day
 * of mobile_created_at, reads the daily study goal, and builds the widget config from the
 * dashboard widget asset's config. It attaches the rate-limit purchase order, background
 * attachment and a visibility flag that is false when premium is purchased.
 * setDashboardWidgetAsset must be called before doWork, since doWork reads that asset's config.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.ActivityTrackerConfig;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.provider.DatabaseContract;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity tracker widget's data: the active user's answered questions per day (from the
 * saved flashcard states), the daily study goal and the widget's config.
 */
public class ActivityTrackerViewModel extends BaseViewModel<ActivityTrackerViewModel.Data> {

    /**
     * The result of one doWork run.
     */
    public static class Data {
        /**
         * Questions answered per day (yyyyMMdd).
         */
        public Map<String, Integer> questionsAnsweredCounts = new HashMap<>();
        public int dailyStudyGoal;
        public ActivityTrackerConfig activityTrackerConfig;
    }

    /**
     * Source of the widget config; must be set before doWork.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public Data doWork(Context context) {
        Data data = new Data();
        // try-with-resources closes the cursor even if counting fails, and skips the close when
        // the query returns null; the single-column projection makes column 0 mobile_created_at.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI,
                new String[] {"mobile_created_at"}, "user_id = ? AND correct IS NOT NULL",
                new String[] {String.valueOf(UserHelper.getActiveUser(context))}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // merge stores 1 for a new day or adds 1 to it; three rows on the same day give 3.
                data.questionsAnsweredCounts.merge(QuestionsAnsweredCountState.getFormattedDate(cursor.getLong(0)), 1, Integer::sum);
            }
        }
        data.dailyStudyGoal = StudyGoalHelper.getUserStudyGoal(context);

        ActivityTrackerConfig config = AssetFactory.createAssetFromResponse(ActivityTrackerConfig.class, mDashboardWidgetAsset.getConfig());
        config.rateLimitPurchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), config.rate_limit_purchase_order_id);
        config.rateLimitBackgroundAttachmentAsset = AssetHelper.loadAttachment(context, config.rate_limit_background_attachment_id);
        // The rate-limit part of the widget shows only without a premium purchase.
        config.rateLimitVisible = !AssetHelper.isPremiumPurchased(context);
        data.activityTrackerConfig = config;

        // The credits left today and whether rate limiting is on.
        RateLimitHelper.loadRateLimit(context);
        Debug.v("counts: %s, goal: %d", data.questionsAnsweredCounts, data.dailyStudyGoal);
        return data;
    }
}
