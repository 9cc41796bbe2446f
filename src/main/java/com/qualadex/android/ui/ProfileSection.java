/*
 * A vertical container that inflates a title view and an item container from its layout, hides the
 * title when the set title is null or empty, and appends rows to the item container in call order.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;

/**
 * A titled group of profile rows; the title is hidden until one is set.
 */
public class ProfileSection extends LinearLayout {

    private final TextView mTitle;
    private final LinearLayout mItems;

    public ProfileSection(@NonNull Context context) {
        this(context, null);
    }

    public ProfileSection(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflated into this view; the ids looked up next must exist in that layout or the fields
        // are null.
        LayoutInflater.from(context).inflate(R.layout.profile_section, this, true);
        mTitle = findViewById(R.id.profile_section_title);
        mItems = findViewById(R.id.profile_section_items);
    }

    public void setTitle(@Nullable String title) {
        mTitle.setText(title);
        // TextUtils.isEmpty treats null and "" alike, so both hide the title.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void addItem(@NonNull ProfileSectionDefaultItem item) {
        mItems.addView(item);
    }
}
