package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.NumberPickerDialog;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionDefaultItem;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * This fragment is the control center for setting the user's study goal and study
 * goal notification preferences.
 */
public class StudyGoalFragment extends BaseFragment {
	/**
	 * Assigned in createRemindersSection, which runs from onViewCreated; onResume and the reminder
	 * time picker dereference it, so it must be set before either runs.
	 */
	private ProfileSectionDefaultItem mEnableReminders;

	/**
	 * Creates and returns a new ProfileSection containing the study goal selection view.
	 *
	 * @return the new ProfileSection
	 */
	private View createGoalSection() {
		// Read when the section is built; the picker dialog opens at the goal saved last.
		final int studyGoal = StudyGoalHelper.getUserStudyGoal(activityContext);

		// Section header.
		ProfileSection section = new ProfileSection(activityContext);
		section.setTitle(getString(R.string.goal));

		// Number of questions selector.
		ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
		item.setText(getString(R.string.number_of_questions));
		item.setDescription(String.valueOf(studyGoal));
		item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
			@Override
			public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
				final NumberPickerDialog dialog = new NumberPickerDialog(activityContext, StudyGoalHelper.getUserStudyGoal(activityContext),
						R.string.save_my_goal, (di, which) -> {
					// The dialog passed back is the NumberPickerDialog itself, so the cast gives
					// the value the user picked.
					final int questionCount = ((NumberPickerDialog) di).getValue();

					item.setDescription(String.valueOf(questionCount));
					// The item description is updated first, so the row shows the new count even
					// before the helper stores it.
					StudyGoalHelper.setUserStudyGoal(activityContext, questionCount, true);
					HashMap<String, String> eventProperties = new HashMap<>();
					eventProperties.put(
							getString(R.string.property_number_of_questions),
							String.valueOf(questionCount)
					);
					Analytics.trackEvent(getString(R.string.event_set_study_goal), eventProperties);
					di.dismiss();
				});

				dialog.show();
			}

			@Override
			public void onInfoSelected() { }

			@Override
			public void onSwitchSelected(boolean checked) { }
		}, true, false, false);
		section.addItem(item);

		return section;
	}

	/**
	 * Creates and returns a new ProfileSection containing the study goal reminder view.
	 *
	 * @return the new ProfileSection
	 */
	private View createRemindersSection() {
		// Section header.
		ProfileSection section = new ProfileSection(activityContext);
		section.setTitle(getString(R.string.study_goal_reminder));

		// Enable reminders switch.
		mEnableReminders = new ProfileSectionDefaultItem(activityContext);
		mEnableReminders.setText(getString(R.string.enable_reminders));
		mEnableReminders.setSwitchState(StudyGoalHelper.isNotificationEnabled(activityContext));
		mEnableReminders.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
			@Override
			public void onSwitchSelected(boolean checked) {
				// Turning reminders on while the study goal channel is off flips the switch back
				// and prompts the user, and no analytics event is sent.
				if (checked && !NotificationHelper.isStudyGoalChannelEnabled(activityContext)) {
					mEnableReminders.setSwitchState(false);
					StudyGoalHelper.promptUserToEnableNotifications((Activity) activityContext);
				}
				// If the study goal channel is enabled, or the switch is unchecked, track the change.
				else {
					HashMap<String, String> eventProperties = new HashMap<>();
					eventProperties.put(getString(R.string.property_enabled), String.valueOf(checked));
					Analytics.trackEvent(getString(R.string.event_toggled_study_goal_reminders),
							eventProperties);
				}

				// This runs on both branches, so the preference is saved as checked even when the
				// channel is off and the switch was just reset to false.
				StudyGoalHelper.setNotificationEnabled(activityContext, checked);
			}

			@Override
			public void onInfoSelected() { }

			@Override
			public void onItemSelected(@NonNull ProfileSectionDefaultItem item) { }
		}, false, false, false, true);
		section.addItem(mEnableReminders);

		// Reminder time selector.
		final ProfileSectionDefaultItem reminderTime = new ProfileSectionDefaultItem(activityContext);
		reminderTime.setText(getString(R.string.reminder_time));
		reminderTime.setDescription(getFormattedReminderTime(StudyGoalHelper.getNotificationTime(
				activityContext), false));
		reminderTime.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
			@Override
			public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
				// Opens the picker at the stored reminder time, using the 0-23 hour of day, so
				// 1:30 PM opens at hour 13, minute 30.
				Calendar calendar = StudyGoalHelper.getNotificationTime(activityContext);
				final MaterialTimePicker picker = new MaterialTimePicker.Builder()
						.setTheme(R.style.TimePicker)
						.setTitleText(R.string.study_goal_reminder_time)
						.setHour(calendar.get(Calendar.HOUR_OF_DAY))
						.setMinute(calendar.get(Calendar.MINUTE))
						.build();

				// Update the study goal reminder time and schedule (or reschedule) the push
				// notification.
				picker.addOnPositiveButtonClickListener(view -> {
					StudyGoalHelper.setNotificationTime(activityContext, picker.getHour(),
							picker.getMinute());
					// Read back after saving so the description and the event show the stored
					// time, not the raw picker values.
					Calendar notificationTime = StudyGoalHelper.getNotificationTime(activityContext);
					reminderTime.setDescription(getFormattedReminderTime(notificationTime, false));

					// If the switch is on, the notification is scheduled again for the new time.
					// If it is off, only the switch is turned on here.
					if (mEnableReminders.isSwitchChecked()) {
						StudyGoalHelper.schedulePushNotification(activityContext);
					}
					// If reminders are not enabled yet, turn them on.
					else {
						mEnableReminders.setSwitchState(true);
					}

					HashMap<String, String> eventProperties = new HashMap<>();
					eventProperties.put(getString(R.string.property_time),
							getFormattedReminderTime(notificationTime, true));
					Analytics.trackEvent(getString(R.string.event_set_study_goal_reminder_time),
							eventProperties);
				});

				picker.show(getParentFragmentManager(), null);
			}

			@Override
			public void onInfoSelected() { }

			@Override
			public void onSwitchSelected(boolean checked) { }
		}, true, false, false);
		section.addItem(reminderTime);

		return section;
	}

	/**
	 * Returns a formatted string representing the given Calendar in either 12-hour or 24-hour.
	 * The 12-hour format is something like "1:00 PM", the 24-hour format like "13:00".
	 *
	 * @param calendar The Calendar with the time to convert.
	 * @param uses24Hours True to use 24 hour, false otherwise.
	 * @return the formatted time string
	 */
	private String getFormattedReminderTime(Calendar calendar, boolean uses24Hours) {
		// The "a" pattern prints the AM/PM marker for the default locale.
		return DateFormatUtils.format(calendar, uses24Hours ? "HH:mm" : "h:mm a");
	}

	/**
	 * Creates a new StudyGoalFragment for the given navigation item.
	 * @return a new instance of StudyGoalFragment
	 */
	public static StudyGoalFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
		final Bundle args = new Bundle();
		args.putParcelable("key_navigation_item_asset", navigationItemAsset);

		final StudyGoalFragment fragment = new StudyGoalFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the activity bar title immediately.
		setToolbarTitle(getString(R.string.daily_study_goal));
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_study_goal, container, false);
		return mainView;
	}

	@Override
	public void onResume() {
		// Posting the update puts it after pending view work, so the switch shows the stored
		// preference after the user comes back from the notification prompt.
		super.onResume();

		/*
		 Make sure the enabled reminders switch visually reflects the current status of the
		 notification preference.
		 */
		mEnableReminders.post(() -> mEnableReminders.setSwitchState(StudyGoalHelper
				.isNotificationEnabled(activityContext)));
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Sections are added in this order, goal first and reminders second, which is the order
		// they appear on screen.
		final ViewGroup sections = view.findViewById(R.id.sections);
		sections.addView(createGoalSection());
		sections.addView(createRemindersSection());
	}
}
