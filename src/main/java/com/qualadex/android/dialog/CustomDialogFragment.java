/*
 * Builds an AlertDialog-based dialog fragment from values collected by the nested Builder. The
 * Builder creates one fragment up front, and each setter writes straight into that fragment's
 * fields. Title and button text are resolved from string resources right away, using the context
 * passed to the Builder. When the dialog is created, the title and subtitle are always applied,
 * while the item list and positive button are added only if they were set.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title, a subtitle, a list of items and a positive button, built with
 * {@link Builder}.
 */
public class CustomDialogFragment extends BaseDialogFragment {

    private Context mContext;
    @Nullable
    private CharSequence mTitle;
    @Nullable
    private CharSequence mSubTitle;
    @Nullable
    private CharSequence[] mItems;
    @Nullable
    private DialogInterface.OnClickListener mItemsListener;
    @Nullable
    private CharSequence mPositiveButtonText;
    @Nullable
    private DialogInterface.OnClickListener mPositiveButtonListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The AlertDialog uses the fragment's attached context rather than the Builder's context,
        // so this only runs once the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(mTitle);
        builder.setMessage(mSubTitle);
        // Without this check the dialog shows no list, and the item listener is ignored even if
        // one was given.
        if (mItems != null) {
            builder.setItems(mItems, mItemsListener);
        }
        // The listener alone is not enough: the button appears only after setPositiveButton has
        // supplied its text.
        if (mPositiveButtonText != null) {
            builder.setPositiveButton(mPositiveButtonText, mPositiveButtonListener);
        }
        return builder.create();
    }

    /**
     * Shows the dialog in the activity of the builder's context.
     */
    public void show() {
        show(mContext);
    }

    public static class Builder {
        /**
         * Created once per Builder, so calling create() again returns the same fragment, and any
         * setter called after create() still changes it.
         */
        private final CustomDialogFragment mFragment = new CustomDialogFragment();

        public Builder(@NonNull Context context) {
            mFragment.mContext = context;
        }

        /**
         * The resource is resolved here with the Builder's context, so the text is fixed before
         * the dialog exists.
         */
        public Builder setTitle(@StringRes int title) {
            mFragment.mTitle = mFragment.mContext.getString(title);
            return this;
        }

        public Builder setSubTitle(@Nullable CharSequence subTitle) {
            mFragment.mSubTitle = subTitle;
            return this;
        }

        public Builder setItems(@NonNull CharSequence[] items, @Nullable DialogInterface.OnClickListener listener) {
            mFragment.mItems = items;
            mFragment.mItemsListener = listener;
            return this;
        }

        public Builder setPositiveButton(@StringRes int text, @Nullable DialogInterface.OnClickListener listener) {
            mFragment.mPositiveButtonText = mFragment.mContext.getString(text);
            mFragment.mPositiveButtonListener = listener;
            return this;
        }

        public CustomDialogFragment create() {
            return mFragment;
        }
    }
}
