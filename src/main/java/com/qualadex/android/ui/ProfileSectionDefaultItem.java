/*
 * A profile row inflated from its layout with text, description, arrow, info and switch views.
 * setNotification wires row clicks, info clicks and switch changes to one ItemNotification and
 * sets which extras are visible. Because the switch listener reacts to any checked change, a
 * setSwitchState after setNotification that changes the state also reports through
 * onSwitchSelected, while one before it reports nothing.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * One profile row: text, optional description, and optionally an arrow, an info button or a
 * switch. Changes of the switch (by the user or by setSwitchState) are reported through
 * ItemNotification.onSwitchSelected once a notification is set.
 */
public class ProfileSectionDefaultItem extends FrameLayout {

    public interface ItemNotification {
        void onItemSelected(@NonNull ProfileSectionDefaultItem item);

        void onSwitchSelected(boolean isChecked);

        void onInfoSelected();
    }

    private final TextView mText;
    private final TextView mDescription;
    private final View mArrow;
    private final View mInfo;
    private final SwitchCompat mSwitch;

    public ProfileSectionDefaultItem(@NonNull Context context) {
        this(context, null);
    }

    public ProfileSectionDefaultItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.profile_section_default_item, this, true);
        mText = findViewById(R.id.profile_item_text);
        mDescription = findViewById(R.id.profile_item_description);
        mArrow = findViewById(R.id.profile_item_arrow);
        mInfo = findViewById(R.id.profile_item_info);
        mSwitch = findViewById(R.id.profile_item_switch);
    }

    public void setText(@Nullable String text) {
        mText.setText(text);
    }

    public void setDescription(@Nullable String description) {
        mDescription.setText(description);
        // Null and empty descriptions both hide the view so it takes no space.
        mDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    public void setCustomColor(@ColorRes int color) {
        // Takes a colour resource id and resolves it against the view's context.
        mText.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setSwitchState(boolean checked) {
        // Only a real change of state fires the checked-change listener; setting the current value
        // reports nothing.
        mSwitch.setChecked(checked);
    }

    public boolean isSwitchChecked() {
        return mSwitch.isChecked();
    }

    public void setNotification(@NonNull ItemNotification notification, boolean selectable,
                                boolean showArrow, boolean showInfo) {
        // The four-argument form always hides the switch.
        setNotification(notification, selectable, showArrow, showInfo, false);
    }

    public void setNotification(@NonNull ItemNotification notification, boolean selectable,
                                boolean showArrow, boolean showInfo, boolean showSwitch) {
        // The row itself is passed back, so one notification can serve several rows.
        if (selectable) {
            setOnClickListener(v -> notification.onItemSelected(this));
        } else {
            setOnClickListener(null);
            // setOnClickListener makes the view clickable even with a null listener, so
            // clickability is switched off afterwards; reversing the order leaves the row
            // clickable.
            setClickable(false);
        }
        mArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        mInfo.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        // The info listener is set whether or not the info button is shown.
        mInfo.setOnClickListener(v -> notification.onInfoSelected());
        mSwitch.setVisibility(showSwitch ? View.VISIBLE : View.GONE);
        // Each call replaces the listener, so only the latest notification receives switch
        // changes.
        mSwitch.setOnCheckedChangeListener((button, isChecked) -> notification.onSwitchSelected(isChecked));
    }
}
