/*
 * Drives the app through Robolectric from sign-up to the activity tracker widget on home and to
 * the study goal screen, then checks views, stored goal values, scheduled alarms, posted
 * notifications and logged analytics events. home prepares every test: it seeds answer rows for
 * the new user, optionally a purchase receipt, closes the subscription pop-up and waits until the
 * widget shows either card. The helpers find views inside the child fragment tagged widget_10 and
 * run the main looper after each action, because loads finish asynchronously. logged searches
 * ShadowLog for an event's exact message.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.StudyGoalFragment;
import com.qualadex.android.fragment.SubscriptionOptionsFragment;
import com.qualadex.android.fragment.WidgetActivityTrackerFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.ProfileSectionDefaultItem;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The study goal jobs from the home screen's activity tracker widget (seed widget "Activity"):
 * the week strip, the progress and rate-limit cards, editing the goal, and the study goal screen
 * with its reminders. The user is signed up and the app started again (no upgrade pop-up).
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

    /**
     * Declared as a JUnit rule, so it is applied around every test; signUp and waitFor are its
     * static helpers.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    private final Context context = RuntimeEnvironment.getApplication();
    private FragmentActivity main;
    /**
     * Counter that gives each inserted answer its own flashcard id starting at 1, so no two answer
     * rows share a flashcard.
     */
    private int flashcardId;

    /**
     * Signs a user up (the main screen opens with the upgrade pop-up over home), stores answers
     * made the given numbers of days ago, and closes the pop-up.
     */
    private void home(boolean premium, int... answeredDaysAgo) {
        // The framework's clock (DateUtils.isToday) starts at the epoch here; the app's is the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        String user = UserHelper.getActiveUser(context);
        for (int daysAgo : answeredDaysAgo) {
            // Each listed day adds one correct answer, so repeated values raise that day's count:
            // 0, 0 gives today two answers.
            answer(user, daysAgo, 1);
        }
        // A question only tagged with a status today was not answered.
        answer(user, 0, null);
        // A receipt for purchase order 1 makes the user count as premium here, shown by the
        // progress card appearing while the rate-limit card stays gone.
        if (premium) {
            ContentValues receipt = new ContentValues();
            receipt.put("user_id", user);
            receipt.put("purchase_order_id", 1);
            receipt.put("expires_at", 0);
            context.getContentResolver().insert(DatabaseContract.PurchaseReceipts.CONTENT_URI, receipt);
        }
        TestBackend.waitFor(() -> screen() instanceof SubscriptionOptionsFragment);
        tap(main.findViewById(R.id.btn_close));
        // Either card being visible means the widget finished its first load; which one appears
        // depends on premium.
        TestBackend.waitFor(() -> widget() != null && widget().getView() != null
                && (find(R.id.progress_card).getVisibility() == View.VISIBLE || find(R.id.rate_limit_card).getVisibility() == View.VISIBLE));
        idle();
    }

    /**
     * Inserts one flashcard-state row for the user at the current time of day moved back daysAgo
     * days; a null correct stores the status-only row that the week strip leaves out of its
     * counts.
     */
    private void answer(String user, int daysAgo, Integer correct) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        ContentValues state = new ContentValues();
        state.put("user_id", user);
        state.put("flashcard_id", ++flashcardId);
        state.put("correct", correct);
        state.put("mobile_created_at", day.getTimeInMillis());
        context.getContentResolver().insert(DatabaseContract.FlashcardStates.CONTENT_URI, state);
    }

    /**
     * Advances the main looper 200 ms ten times, two seconds of looper time in all, sleeping 20 ms
     * between steps so work on other threads can post back; an interruption fails the test as an
     * AssertionError.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private WidgetActivityTrackerFragment widget() {
        Fragment dashboard = screen();
        // Returns null until the dashboard screen exists; the cast expects the child tagged
        // widget_10 to be the activity tracker, matching "Widget ID=10" in the logged events.
        return dashboard == null ? null : (WidgetActivityTrackerFragment) dashboard.getChildFragmentManager().findFragmentByTag("widget_10");
    }

    private View find(int id) {
        // requireView throws until the widget's view exists, so callers reach this only after home
        // or back have waited for it.
        return widget().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private RecyclerView strip() {
        return (RecyclerView) find(R.id.recycler_view);
    }

    private String dayCount(int position) {
        // Only positions whose view holders are laid out work; an off-screen position gives a null
        // holder and a NullPointerException.
        return ((TextView) strip().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.day_count)).getText().toString();
    }

    private static void tap(View view) {
        // performClick returns true only when a click listener ran, so the assertion also proves
        // the view is tappable.
        assertTrue(view.performClick());
        idle();
    }

    private static void toggle(SwitchCompat view) {
        // Unlike tap, the click result is not asserted, since a switch handles the click itself.
        view.performClick();
        idle();
    }

    private void back() {
        // Goes back the way the system Back action does, then waits for the widget's view to be
        // created again before idling.
        main.getOnBackPressedDispatcher().onBackPressed();
        TestBackend.waitFor(() -> widget() != null && widget().getView() != null);
        idle();
    }

    /**
     * The whole message must match, so properties must be written in map toString form, e.g.
     * "{Number Of Questions=15}", and an empty map is "{}".
     */
    private static boolean logged(String event, String properties) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals("event: " + event + " " + properties)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the local date the given days back with a DateFormatUtils pattern, e.g. "MMMM d" for
     * the widget title or "d" for a strip day number.
     */
    private static String daysAgo(int days, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return DateFormatUtils.format(day, pattern);
    }

    /**
     * The widget's Edit: the suggested goals dialog.
     */
    private AlertDialog editGoal() {
        tap(find(R.id.view_all));
        // After the tap, the latest dialog shown is the suggested goals dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, int position) {
        // Clicks the row at position with a null view, which still reaches the list's item click
        // listener and runs the dialog's choice handler.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * The study goal screen, as the widget's Edit and then "More options" open it.
     */
    private void studyGoalScreen() {
        home(false, 0);
        tap(editGoal().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(screen() instanceof StudyGoalFragment);
    }

    /**
     * Scans the whole screen's view tree for ProfileSectionDefaultItem rows and returns the first
     * whose label equals text exactly; the test fails if none matches.
     */
    private ProfileSectionDefaultItem row(String text) {
        List<View> rows = new ArrayList<>();
        collect(screen().requireView(), ProfileSectionDefaultItem.class, rows);
        for (View row : rows) {
            if (text.equals(((TextView) row.findViewById(R.id.profile_item_text)).getText().toString())) {
                return (ProfileSectionDefaultItem) row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String description(ProfileSectionDefaultItem row) {
        return ((TextView) row.findViewById(R.id.profile_item_description)).getText().toString();
    }

    private static SwitchCompat switchOf(ProfileSectionDefaultItem row) {
        return row.findViewById(R.id.profile_item_switch);
    }

    /**
     * Depth-first with the parent before its children, so found keeps the tree's order, and the
     * first NumberPicker or EditText collected is the first one in the layout.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void weekStripCountsPickADayAndScrollToAnEarlierWeek() {
        home(false, 0, 0, 1, 1, 1, 2, 4);
        // Today 2 (the status-only question does not count), yesterday 3, then 1, 0, 1.
        assertEquals("2", dayCount(0));
        assertEquals("3", dayCount(1));
        assertEquals("1", dayCount(2));
        assertEquals("0", dayCount(3));
        assertEquals("1", dayCount(4));
        // The streak is 3 because today, yesterday and two days ago each have answers, and three
        // days ago has none.
        assertEquals("3 day streak", text(R.id.streak));
        assertEquals("Activity", text(R.id.title));
        // Index 2 of the relative compound drawables is the end drawable; there is no reset icon
        // while today is shown.
        assertNull(((TextView) find(R.id.title)).getCompoundDrawablesRelative()[2]);

        // Yesterday: its date with the reset icon; the card shows that day's answers.
        tap(strip().findViewHolderForAdapterPosition(1).itemView);
        assertEquals(daysAgo(1, "MMMM d"), text(R.id.title));
        assertNotNull(((TextView) find(R.id.title)).getCompoundDrawablesRelative()[2]);
        assertEquals("3", text(R.id.count));
        assertEquals("Questions Answered", text(R.id.text));

        // The title goes back to today.
        tap(find(R.id.title));
        assertEquals("Activity", text(R.id.title));
        assertFalse(find(R.id.title).isClickable());
        // Back on today, a free user's card text reads free questions left, while the past day
        // showed Questions Answered.
        assertEquals("free questions left today", text(R.id.text));
        assertTrue(strip().findViewHolderForAdapterPosition(0).itemView.isSelected());

        // Scrolling back a week loads an earlier one and snaps to it.
        RecyclerView strip = strip();
        int loaded = strip.getAdapter().getItemCount();
        // Scrolling left by one strip width moves to earlier days; position 0 is today, so the
        // first visible position 7 is the day seven days back, confirmed by its day number.
        strip.smoothScrollBy(-strip.getWidth(), 0);
        idle();
        assertTrue(strip.getAdapter().getItemCount() > loaded);
        assertEquals(7, ((LinearLayoutManager) strip.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(daysAgo(7, "d"), ((TextView) strip.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.day_number)).getText().toString());
        assertTrue(logged("Adjusted Date Picker In Today Widget", "{}"));
    }

    @Test
    public void progressCardCountsAgainstTheGoalAndStartsPractice() {
        // A premium user with two answers today and three yesterday sees 02, zero-padded, against
        // the goal of 10, with the status icon built from ic_radio_unselected.
        home(true, 0, 0, 1, 1, 1);
        assertEquals(View.GONE, find(R.id.rate_limit_card).getVisibility());
        assertEquals("02", text(R.id.progress_number));
        assertEquals("Goal: 10 questions", text(R.id.detail_title));
        assertEquals(R.drawable.ic_radio_unselected, shadowOf(((ImageView) find(R.id.status_icon)).getDrawable()).getCreatedFromResId());

        tap(find(R.id.progress_card));
        assertTrue(screen() instanceof QuestionContainerFragment);
        NavigationItemAsset practice = screen().requireArguments().getParcelable("key_navigation_item_asset");
        assertEquals(2, practice.getResourceId());
        assertTrue(logged("Started Practice Questions From Today Widget", "{}"));

        // A past day only shows its count: the card does not start anything.
        back();
        tap(strip().findViewHolderForAdapterPosition(1).itemView);
        assertEquals("03", text(R.id.progress_number));
        assertFalse(find(R.id.progress_card).isEnabled());
    }

    @Test
    public void rateLimitCardStartsFreeQuestionsThenOffersTheUpgrade() {
        // A free user with one answer today sees the rate-limit card showing 3 free questions left
        // today and a Keep practicing button.
        home(false, 0);
        assertEquals(View.GONE, find(R.id.progress_card).getVisibility());
        assertEquals("3", text(R.id.count));
        assertEquals("Keep practicing", text(R.id.button));

        tap(find(R.id.button));
        assertTrue(screen() instanceof QuestionContainerFragment);
        int category = ((NavigationItemAsset) screen().requireArguments().getParcelable("key_navigation_item_asset")).getResourceId();
        // Either category 3 or 5 may be chosen, so both are accepted, and the logged event must
        // name whichever was chosen.
        assertTrue(category == 3 || category == 5);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("event: Selected Rate Limit Widget {")
                && item.msg.contains("Destination ID=" + category) && item.msg.contains("Widget ID=10")));

        // No credits left today: the button offers the upgrade, with the widget's plan.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_rate_limit_credits", 0).commit();
        back();
        assertEquals("0", text(R.id.count));
        assertEquals("Unlock all questions", text(R.id.button));
        tap(find(R.id.button));
        assertTrue(screen() instanceof SubscriptionOptionsFragment);
    }

    @Test
    public void editTheGoalFromTheWidget() {
        home(false, 0);
        assertEquals("Edit", text(R.id.view_all));
        AlertDialog dialog = editGoal();
        // Three suggested goals, the third being 20 questions a day.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("20 questions a day", dialog.getListView().getAdapter().getItem(2).toString());
        assertTrue(logged("Viewed Edit Study Goal From Widget", "{}"));

        // A free user with 3 free questions a day is offered the upgrade for 20; the goal stays.
        pick(dialog, 2);
        assertTrue(screen() instanceof SubscriptionOptionsFragment);
        // The goal is still 10, its starting value, so choosing the over-limit suggestion saved
        // nothing.
        assertEquals(10, StudyGoalHelper.getUserStudyGoal(context));

        back();
        // The first suggestion is within the free allowance and is saved, making the goal 3.
        pick(editGoal(), 0);
        assertEquals(3, StudyGoalHelper.getUserStudyGoal(context));
    }

    @Test
    public void setTheDailyGoal() {
        studyGoalScreen();
        ProfileSectionDefaultItem goal = row("Number of Questions");
        assertEquals("10", description(goal));
        tap(goal);
        Dialog picker = ShadowDialog.getLatestDialog();
        List<View> pickers = new ArrayList<>();
        // The first NumberPicker in the dialog holds the goal; setValue fires no change listener,
        // so the positive button must read the value from the picker itself.
        collect(picker.getWindow().getDecorView(), NumberPicker.class, pickers);
        assertEquals(10, ((NumberPicker) pickers.get(0)).getValue());
        ((NumberPicker) pickers.get(0)).setValue(15);
        tap(((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE));

        assertFalse(picker.isShowing());
        assertEquals("15", description(goal));
        assertEquals(15, StudyGoalHelper.getUserStudyGoal(context));
        assertTrue(logged("Set Study Goal", "{Number Of Questions=15}"));
    }

    @Test
    public void remindersOnAndOffAndPromptWhenTheChannelIsOff() {
        studyGoalScreen();
        // Reminders start off, with no alarm scheduled.
        SwitchCompat reminders = switchOf(row("Enable Reminders"));
        assertFalse(reminders.isChecked());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Turning reminders on saves the flag and schedules an alarm repeating every day; turning
        // them off cancels it, leaving none scheduled.
        toggle(reminders);
        assertTrue(StudyGoalHelper.isNotificationEnabled(context));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
        assertTrue(logged("Toggled Study Goal Reminders", "{Enabled=true}"));

        toggle(reminders);
        assertFalse(StudyGoalHelper.isNotificationEnabled(context));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The user turned the app's notifications off: the switch springs back and the
        // channel's settings open.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        toggle(reminders);
        assertFalse(reminders.isChecked());
        // Robolectric records started activities instead of opening them, so the intent is read
        // back: the notification settings of the study goal channel.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(NotificationHelper.STUDY_GOAL_CHANNEL_ID, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void reminderTimeSchedulesTheAlarmThatPostsTheReminder() {
        studyGoalScreen();
        ProfileSectionDefaultItem time = row("Reminder Time");
        // The default reminder time is 7:00 PM, and the picker opens at hour 19.
        assertEquals("7:00 PM", description(time));
        tap(time);
        MaterialTimePicker picker = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialTimePicker) {
                picker = (MaterialTimePicker) fragment;
            }
        }
        assertNotNull(picker);
        assertEquals(19, picker.getHour());
        // Typed in the keyboard mode: 8:30 (PM, as the picker opened at 7 PM).
        View pickerView = picker.getDialog().getWindow().getDecorView();
        tap(pickerView.findViewById(com.google.android.material.R.id.material_timepicker_mode_button));
        List<View> fields = new ArrayList<>();
        // The first EditText collected is the hour field and the second the minute field, by their
        // order in the picker's tree.
        collect(pickerView, EditText.class, fields);
        ((EditText) fields.get(0)).setText("8");
        ((EditText) fields.get(1)).setText("30");
        tap(pickerView.findViewById(com.google.android.material.R.id.material_timepicker_ok_button));

        // Reminders were off: setting the time turns them on and schedules the alarm.
        assertEquals("8:30 PM", description(time));
        assertTrue(switchOf(row("Enable Reminders")).isChecked());
        assertTrue(logged("Set Study Goal Reminder Time", "{Time=20:30}"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The expected trigger is today at 20:30:00.000, or tomorrow if that moment has passed;
        // run at 21:00, the alarm is due at 20:30 the next day.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 20);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());

        // The alarm goes off: the reminder is posted.
        alarms().fireAlarm(alarm);
        idle();
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, and its text uses the goal of 10 set at sign-up.
        assertEquals(1, posted.size());
        assertEquals("Daily Study Goal", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Answer 10 questions today to reach your goal.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
