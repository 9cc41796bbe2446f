/*
 * Shows a dashboard widget that tracks daily question activity. It has a horizontal strip of
 * calendar days, a title that shows either the widget name or the selected date, a streak label,
 * and either a rate-limit card or a questions-answered progress card. onCreate reads the widget
 * asset from the arguments, builds the calendar adapter and the view model, and observes the view
 * model's data. Each emission stores mData, passes the counts to the calendar, and redraws the
 * card and the streak. Picking a day in the adapter updates mCurrentSelectionTimestamp, which both
 * card renderers read to find that day's count. onResume asks the view model to load again.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.qualadex.android.DailyStreakHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.ActivityTrackerCalendarAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.StudyGoalDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.ui.GroupPagerSnapHelper;
import com.qualadex.android.ui.ProgressRing;
import com.qualadex.android.viewmodel.ActivityTrackerViewModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Widget Activity Tracker fragment
 */
public class WidgetActivityTrackerFragment extends BaseFragment {

    /**
     * Number of days per group, passed to both the adapter and the snap helper so that their
     * groups line up when the strip pages.
     */
    private static final int CALENDAR_DATE_GROUP_SIZE = 7;
    /**
     * Same key string as WidgetBaseFragment.ARGS_DASHBOARD_WIDGET, so the bundle layout matches
     * the one built there.
     */
    private static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";

    private ActivityTrackerCalendarAdapter mActivityTrackerCalendarAdapter;
    private ActivityTrackerViewModel mActivityTrackerViewModel;

    private DashboardWidgetAsset mDashboardWidgetAsset;
    /**
     * Latest emission from the view model; it stays null until the first load finishes, and the
     * renderers and click handlers dereference it.
     */
    private ActivityTrackerViewModel.Data mData;
    private CardView mRateLimitCard;
    private CardView mProgressCard;
    private TextView mDateTitle;
    private TextView mStreak;
    /**
     * Starts at the current time, so before the user picks a day the cards show today's values.
     */
    private long mCurrentSelectionTimestamp = System.currentTimeMillis();

    /**
     * Converts the selected timestamp to the same yyyyMMdd key that questionsAnsweredCounts uses;
     * a day with no entry yields 0, which the progress card shows as "00". mData must be non-null
     * when this runs.
     */
    private int getCurrentSelectionQuestionCount() {
        int count = 0;

        // Get yyyyMMdd value to use to grab the value from the map
        String yyyyMMdd = QuestionsAnsweredCountState.getFormattedDate(mCurrentSelectionTimestamp);

        // If the count was found, set it
        Integer countValue = mData.questionsAnsweredCounts.get(yyyyMMdd);
        if (countValue != null) {
            count = countValue;
        }

        return count;
    }

    public WidgetActivityTrackerFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the argument bundle the same way WidgetBaseFragment.setArguments does, storing both
     * assets under fixed keys.
     */
    public static WidgetActivityTrackerFragment newInstance(
            @NonNull NavigationItemAsset itemAsset,
            @NonNull DashboardWidgetAsset widgetAsset) {
        WidgetActivityTrackerFragment fragment = new WidgetActivityTrackerFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", itemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, widgetAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Get arguments
        Bundle bundleArgs = getArguments();
        if (bundleArgs != null) {
            // If there are no arguments the asset stays null, and onViewCreated then dereferences
            // it, so instances are expected to come from newInstance.
            mDashboardWidgetAsset = bundleArgs.getParcelable(ARGS_DASHBOARD_WIDGET);
        }

        // Initialize calendar adapter and view model
        mActivityTrackerCalendarAdapter = new ActivityTrackerCalendarAdapter(activityContext, CALENDAR_DATE_GROUP_SIZE);
        mActivityTrackerViewModel = new ViewModelProvider(this).get(ActivityTrackerViewModel.class);
        mActivityTrackerViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // Each emission replaces mData, refreshes the calendar's per-day counts, then redraws the
        // card for the current selection and recomputes the streak.
        mActivityTrackerViewModel.getData().observe(this, data -> {
            mData = data;
            mActivityTrackerCalendarAdapter.updateCalendar(data.questionsAnsweredCounts);
            setupCardView();
            setupDailyStreak();
        });
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_activity_tracker, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so counts answered on other screens appear when the user comes
        // back; drawing happens later, when the observer receives the data.
        refreshViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set accessibility id
        view.setContentDescription(mDashboardWidgetAsset.getId() + "(" + (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) + ")");

        mDateTitle = view.findViewById(R.id.title);
        mStreak = view.findViewById(R.id.streak);
        mRateLimitCard = view.findViewById(R.id.rate_limit_card);
        mProgressCard = view.findViewById(R.id.progress_card);

        // Runs when the adapter reports a new selected day: today shows the widget name, any other
        // day shows its month and day, and the reset icon appears only away from today.
        mActivityTrackerCalendarAdapter.setSelectionUpdatedCallback(selectedTimestamp -> {
            boolean isToday = DateUtils.isToday(selectedTimestamp);
            mCurrentSelectionTimestamp = selectedTimestamp;

            if (isToday) {
                mDateTitle.setText(mDashboardWidgetAsset.getName());
            } else {
                mDateTitle.setText(DateFormatUtils.format(selectedTimestamp, "MMMM d"));
            }

            showResetDateIcon(!isToday);

            // Before the first load the card waits for the data, which renders the chosen day.
            if (mData != null) setupCardView();
        });

        // reverseLayout is true, so item 0 sits at the trailing edge; the title tap scrolls back
        // to position 0.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext, LinearLayoutManager.HORIZONTAL, true);
        GroupPagerSnapHelper pagerSnapHelper = new GroupPagerSnapHelper(CALENDAR_DATE_GROUP_SIZE);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mActivityTrackerCalendarAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Remembers the last snap position so the analytics event fires once per real page
            // change and not on every idle state; NO_POSITION makes the first settled page count
            // as a change.
            private int currentSnapPosition = RecyclerView.NO_POSITION;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When the last adapter item comes into view, the adapter is asked to add older
                // days; this can run on several scroll callbacks while that item stays visible.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    mActivityTrackerCalendarAdapter.loadPreviousWeek();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only fire the analytics event if the snap position changed and their finger is done scrolling
                    int updatedSnapPosition = pagerSnapHelper.getNextSnapPosition();

                    if (currentSnapPosition != updatedSnapPosition) {
                        currentSnapPosition = updatedSnapPosition;
                        Analytics.trackEvent(recyclerView.getContext().getString(R.string.event_adjusted_date_picker_in_today_widget));
                    }
                }
            }
        });
        // Attached after the layout manager and adapter are set, because it works on the
        // RecyclerView's layout.
        pagerSnapHelper.attachToRecyclerView(recyclerView);

        mDateTitle.setText(mDashboardWidgetAsset.getName());
        // Returns the strip, the title and the selection to today; the title only takes taps while
        // showResetDateIcon has made it clickable.
        mDateTitle.setOnClickListener(v -> {
            recyclerView.scrollToPosition(0);
            mDateTitle.setText(mDashboardWidgetAsset.getName());
            showResetDateIcon(false);
            mActivityTrackerCalendarAdapter.resetCalendar();
        });

        // Has to come after setOnClickListener, which makes a View clickable; this makes the title
        // non-clickable again until a past day is chosen.
        showResetDateIcon(false);

        // Handle button if this feature is enabled
        if (StudyGoalHelper.getStudyGoalConfig(activityContext) != null) {
            // Shown only when a study goal config exists; the label becomes "edit" and opens the
            // goal dialog.
            TextView viewAll = view.findViewById(R.id.view_all);
            viewAll.setText(R.string.edit);
            viewAll.setVisibility(View.VISIBLE);
            viewAll.setOnClickListener(v -> {
                // Taps before the first load are ignored, because the dialog needs the suggested
                // goals from the loaded config.
                if (mData == null) {
                    return;
                }

                BaseDialogFragment studyGoalDialogFragment = StudyGoalDialogFragment.newInstance(mData.activityTrackerConfig.today_suggested_goals);
                studyGoalDialogFragment.setOnDismissListener(result -> {
                    Debug.v("Result: %s", result);

                    if (result instanceof String) {
                        String resultStr = (String) result;
                        // "success" reloads data so the new goal shows, "profile" opens the study
                        // goal screen, and "upgrade" opens the upgrade screen; other strings and
                        // results that are not strings do nothing.
                        switch (resultStr) {
                            case "success":
                                refreshViews();
                                break;
                            case "profile":
                                NavigationItemAsset profileItem = new NavigationItemAsset();
                                profileItem.setNavigationDestination("internal_study_goal");
                                // The cast requires activityContext to be an Activity.
                                FragmentFactory.setFragment((Activity) activityContext, profileItem);

                                break;
                            case "upgrade":
                                FragmentFactory.showUpgradeScreen(activityContext, activityContext.getString(R.string.property_upgrade_screen_source_choose_goal_modal), null);
                                break;
                        }
                    }
                });
                // The cast requires activityContext to be a FragmentActivity.
                studyGoalDialogFragment.show((FragmentActivity) activityContext);

                Analytics.trackEvent(getString(R.string.event_viewed_edit_study_goal_from_widget));
            });
        }
    }

    /**
     * Only starts a load; the views are redrawn when the observer set up in onCreate receives the
     * result.
     */
    private void refreshViews() {
        mActivityTrackerViewModel.loadData(activityContext);
    }

    /**
     * Swaps in the progress card and fills it for the selected day; mData must already be set.
     */
    private void renderQuestionsAnsweredCard() {
        mRateLimitCard.setVisibility(View.GONE);
        mProgressCard.setVisibility(View.VISIBLE);

        int questionsAnsweredCount = getCurrentSelectionQuestionCount();

        // Set up the progress ring, label and status icon only when a study goal is set
        if (mData.dailyStudyGoal > 0) {
            // The goal check above also keeps the division below from dividing by zero; with no
            // goal set, the ring, label and icon keep whatever they showed before.
            ProgressRing progressRing = mainView.findViewById(R.id.progress_ring);

            // Percent of the goal reached, in float to avoid integer division: 15 answered with a
            // goal of 20 gives 75.0, and 30 answered gives 150.0, so values above 100 are passed
            // through.
            float progress = ((float) questionsAnsweredCount * 100) / mData.dailyStudyGoal;

            progressRing.setProgress(progress, false);

            // Set label
            TextView progressLabel = mainView.findViewById(R.id.detail_title);
            progressLabel.setVisibility(View.VISIBLE);
            progressLabel.setText(getString(R.string.goal_x_questions, mData.dailyStudyGoal));

            ImageView iconView = mainView.findViewById(R.id.status_icon);
            // Reaching the goal exactly counts as met.
            if (questionsAnsweredCount >= mData.dailyStudyGoal) {
                iconView.setImageResource(R.drawable.ic_radio_correct);
                iconView.clearColorFilter();
            } else {
                iconView.setImageResource(R.drawable.ic_radio_unselected);
                iconView.setColorFilter(ContextCompat.getColor(activityContext, R.color.black));
            }
        }

        // Display the number of questions answered in large text
        TextView countView = mainView.findViewById(R.id.progress_number);
        // Pads to at least two digits: 7 becomes "07" and 123 stays "123"; Locale.US keeps ASCII
        // digits.
        countView.setText(String.format(Locale.US, "%02d", questionsAnsweredCount));

        // Handle the click
        mProgressCard.setOnClickListener(v -> {
            // The listener is replaced on every render and reads the quick-start item when tapped;
            // if the config has none, the tap does nothing.
            NavigationItemAsset practiceNavItem = mData.activityTrackerConfig.quickStartNavItem;
            if (practiceNavItem != null) {
                Utils.copyDashboardNameBundleExtra(navigationItemAsset, practiceNavItem);
                FragmentFactory.setFragment((Activity) activityContext, mData.activityTrackerConfig.quickStartNavItem);

                Analytics.trackEvent(getString(R.string.event_started_practice_questions_from_today_widget));
            }
        });

        // Disable clicking/elevation if we are viewing dates that aren't today
        if (DateUtils.isToday(mCurrentSelectionTimestamp)) {
            // A disabled card ignores taps, so the practice shortcut above only works while today
            // is selected.
            mProgressCard.setEnabled(true);
            mProgressCard.setCardElevation(getResources().getDimensionPixelSize(R.dimen.global_elevation));
        } else {
            mProgressCard.setEnabled(false);
            mProgressCard.setCardElevation(0);
        }
    }

    /**
     * Swaps in the rate-limit card; for today it shows the remaining credits with the configured
     * text, and for a past day it shows that day's answered count with a generic label.
     */
    private void renderRateLimitCard() {
        mRateLimitCard.setVisibility(View.VISIBLE);
        mProgressCard.setVisibility(View.GONE);

        TextView countView = mainView.findViewById(R.id.count);
        countView.setText(String.valueOf(DateUtils.isToday(mCurrentSelectionTimestamp) ? RateLimitHelper.getCurrentCredits(activityContext) : getCurrentSelectionQuestionCount()));

        TextView textView = mainView.findViewById(R.id.text);
        textView.setText(DateUtils.isToday(mCurrentSelectionTimestamp) ? mData.activityTrackerConfig.rate_limit_questions_remaining_text : getString(R.string.questions_answered));

        // Set background image if available
        ImageView backgroundImageView = mainView.findViewById(R.id.background);

        AttachmentAsset backgroundAttachment = mData.activityTrackerConfig.rateLimitBackgroundAttachmentAsset;
        // The image view's tag holds the last loaded URL, so redrawing with the same URL skips
        // Glide, and an empty URL leaves the current image in place.
        if (backgroundAttachment != null) {
            String imageUrl = Utils.getImagePreviewUrl(activityContext, backgroundAttachment, 1);
            if (!Objects.equals(backgroundImageView.getTag(), imageUrl) && !TextUtils.isEmpty(imageUrl)) {
                backgroundImageView.setTag(imageUrl);
                Glide.with(activityContext)
                        .load(imageUrl)
                        .into(backgroundImageView);
            }
        } else {
            // No background in the config, clear the image
            backgroundImageView.setImageResource(0);
        }

        // Determine if the user can take this action
        boolean hasFreeCreditsLeft = DateUtils.isToday(mCurrentSelectionTimestamp) && RateLimitHelper.hasRemainingCredits();

        // Update button image/text based on state
        MaterialButton button = mainView.findViewById(R.id.button);
        // Because hasFreeCreditsLeft also requires today, a past day always gets the orange, lock
        // and unlock state, even when credits remain.
        button.setBackgroundResource(hasFreeCreditsLeft ? R.drawable.btn_mastery_green : R.drawable.btn_mastery_orange);
        button.setIconResource(hasFreeCreditsLeft ? R.drawable.ic_rate_limit_question : R.drawable.ic_rate_limit_lock);
        button.setText(hasFreeCreditsLeft ? mData.activityTrackerConfig.rate_limit_resume_button_text : mData.activityTrackerConfig.rate_limit_unlock_button_text);
        // The lambda keeps the hasFreeCreditsLeft value from render time; a change in credits is
        // not seen until the card is drawn again.
        button.setOnClickListener(v -> {
            Debug.v();

            // Analytics tracking
            HashMap<String, String> extras = new HashMap<>();
            // Collects the properties shared by both branches; each branch then adds its own
            // destination before the single event at the end.
            extras.put(activityContext.getString(R.string.property_dashboard_id), String.valueOf(navigationItemAsset.getResourceId()));
            extras.put(activityContext.getString(R.string.property_dashboard_title), navigationItemAsset.getName());
            extras.put(activityContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            extras.put(activityContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            extras.put(activityContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());

            // Determine action to take
            if (hasFreeCreditsLeft) {
                int[] rateLimitCategoryIds = mData.activityTrackerConfig.rate_limit_category_type_ids;

                int categoryVersionId = 0;

                // Get the category id from the list provided in the config response
                if (rateLimitCategoryIds != null && rateLimitCategoryIds.length > 0) {
                    // Picks one configured category at random, so with ids {4, 9, 12} each has a
                    // one-in-three chance.
                    Random random = new Random();
                    int randIndex = random.nextInt(mData.activityTrackerConfig.rate_limit_category_type_ids.length);
                    categoryVersionId = mData.activityTrackerConfig.rate_limit_category_type_ids[randIndex];
                }

                // A 0 id means the config gave no categories, so navigation is skipped, but the
                // analytics still record this destination with id "0".
                if (categoryVersionId != 0) {
                    NavigationItemAsset quickPracticeItem = new NavigationItemAsset();
                    quickPracticeItem.setNavigationDestination("internal_rete_limit_questions");
                    quickPracticeItem.setResourceId(categoryVersionId);
                    Utils.copyDashboardNameBundleExtra(navigationItemAsset, quickPracticeItem);
                    FragmentFactory.setFragment((Activity) activityContext, quickPracticeItem);
                }

                extras.put(activityContext.getString(R.string.property_destination), "internal_rete_limit_questions");
                extras.put(activityContext.getString(R.string.property_destination_id), String.valueOf(categoryVersionId));
            } else {
                // Launch upgrade screen
                Context context = activityContext;
                // The purchase order asset may be null; its id is added to the analytics only when
                // it exists.
                FragmentFactory.showUpgradeScreen(context, mData.activityTrackerConfig.rateLimitPurchaseOrderAsset, context.getString(R.string.property_upgrade_screen_source_rate_limit_widget), String.valueOf(mDashboardWidgetAsset.getId()), null);

                extras.put(activityContext.getString(R.string.property_destination), "purchase_order");
                if (mData.activityTrackerConfig.rateLimitPurchaseOrderAsset != null) {
                    extras.put(activityContext.getString(R.string.property_destination_id), String.valueOf(mData.activityTrackerConfig.rateLimitPurchaseOrderAsset.getId()));
                }
            }

            // Sent once per tap in both branches, with the destination properties added above.
            Analytics.trackEvent(activityContext.getString(R.string.event_selected_rate_limit_widget), extras);
        });
    }

    /**
     * The rate-limit card needs both the global rate-limit flag and the config's visibility flag;
     * otherwise the progress card is shown. mData must be set.
     */
    private void setupCardView() {
        if (RateLimitHelper.getRateLimitEnabled() && mData.activityTrackerConfig.rateLimitVisible) {
            renderRateLimitCard();
        } else {
            renderQuestionsAnsweredCard();
        }
    }

    /**
     * The streak comes from the whole counts map, not from the selected day, so it doesn't change
     * when the selection moves.
     */
    private void setupDailyStreak() {
        int dailyStreak = DailyStreakHelper.getDailyStreak(activityContext, mData.questionsAnsweredCounts);
        mStreak.setText(DailyStreakHelper.getDailyStreakText(activityContext, dailyStreak));
    }

    /**
     * Sets the trailing refresh icon and clickability together, so the title resets the calendar
     * only while the icon is visible.
     */
    private void showResetDateIcon(boolean show) {
        mDateTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, show ? R.drawable.ic_refresh : 0, 0);
        mDateTitle.setClickable(show);
    }
}
