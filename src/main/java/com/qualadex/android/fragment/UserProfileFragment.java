/*
 * Rebuilds the profile section from the active user's stored row on every resume. The test date is
 * kept in seconds: it is converted to milliseconds for display and for the picker's start day. A
 * picked day is written to the user's row through the content resolver, the views are rebuilt from
 * storage, and the date is uploaded on a separate thread.
 */
package com.qualadex.android.fragment;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionDefaultItem;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in user's account screen: the user's name and email, and the test date the
 * countdown widget counts down to, picked in a date picker.
 */
public class UserProfileFragment extends BaseFragment {

    /**
     * Reloaded on each updateViews; pickTestDate reads its id and test date.
     */
    private UserAsset mUserAsset;

    /**
     * Creates a new fragment instance of this type.
     *
     * @param navigationItemAsset - the associated navigation item
     * @return new fragment instance
     */
    public static UserProfileFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateViews() {
        // Reloading from storage on every call is what makes a newly saved test date appear.
        mUserAsset = AssetHelper.loadUser(activityContext, UserHelper.getActiveUser(activityContext));
        final ViewGroup sections = mainView.findViewById(R.id.sections);
        // Clearing first keeps repeated calls from stacking duplicate sections.
        sections.removeAllViews();
        ProfileSection section = new ProfileSection(activityContext);

        // NAME AND EMAIL
        ProfileSectionDefaultItem user = new ProfileSectionDefaultItem(activityContext);
        user.setText(mUserAsset.getFirstName());
        user.setDescription(mUserAsset.getEmail());
        section.addItem(user);

        // TEST DATE
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.user_profile_test_date));
        // A test date of zero or below counts as not set; otherwise the stored seconds are turned
        // into milliseconds for formatting.
        item.setDescription(mUserAsset.getTestDate() > 0 ? DateUtils.formatDateTime(activityContext,
                TimeUnit.SECONDS.toMillis(mUserAsset.getTestDate()), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : getString(R.string.user_profile_test_date_not_set));
        // Only selecting the item does anything: it opens the picker; the switch and info
        // callbacks just log.
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v();
                pickTestDate();
            }

            @Override
            public void onSwitchSelected(boolean isChecked) {
                Debug.v();
            }

            @Override
            public void onInfoSelected() {
                Debug.v();
            }
        }, true, true, false);
        section.addItem(item);

        sections.addView(section);
    }

    /**
     * Opens the date picker on the test date (else today); the day picked is saved on the user's
     * row, at its start, and uploaded.
     */
    private void pickTestDate() {
        // Starts on the current day in the default time zone unless a test date is stored.
        Calendar calendar = Calendar.getInstance();
        if (mUserAsset.getTestDate() > 0) {
            calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(mUserAsset.getTestDate()));
        }
        new DatePickerDialog(activityContext, (view, year, month, dayOfMonth) -> {
            // Picker and Calendar both count months from 0, so month passes straight through; the
            // milliseconds field keeps its old value but is truncated away by toSeconds.
            calendar.set(year, month, dayOfMonth, 0, 0, 0);
            // Seconds at local midnight of the picked day.
            long testDate = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
            Debug.v("testDate: %d", testDate);
            ContentValues values = new ContentValues();
            values.put("test_date", testDate);
            // The row is matched by the user's id, passed as a string selection argument.
            activityContext.getContentResolver().update(DatabaseContract.Users.CONTENT_URI, values, "id = ?",
                    new String[]{String.valueOf(mUserAsset.getId())});
            // Redraws from storage before the upload, so the new date shows without waiting for
            // the network.
            updateViews();

            // run on separate thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // mUserAsset is read when the task runs, after updateViews reloaded it.
                SyncUtils.uploadTestDateNetworkRequest(activityContext, mUserAsset, testDate);
                executor.shutdown();
            });
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_user_profile_child_add_on, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // Runs on every resume, so returning to the screen shows fresh data.
        setToolbarTitle(getString(R.string.user_profile));
        updateViews();
    }
}
