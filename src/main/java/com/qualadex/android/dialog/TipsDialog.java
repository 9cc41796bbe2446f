/*
 * A plain fragment, not a dialog window, whose view shows a tip image and text taken from resource
 * ids in its arguments.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.qualadex.android.R;

/**
 * A tip (picture and text) laid over a card; the card's container adds and removes it.
 */
public class TipsDialog extends Fragment {

    private static final String KEY_IMAGE = "key_image";
    private static final String KEY_TEXT = "key_text";

    /**
     * Only resource ids are stored, so the arguments stay small and the tip can be rebuilt when
     * the fragment is recreated.
     */
    public static TipsDialog newInstance(@DrawableRes int image, @StringRes int text) {
        TipsDialog tipsDialog = new TipsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_IMAGE, image);
        bundle.putInt(KEY_TEXT, text);
        tipsDialog.setArguments(bundle);
        return tipsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.dialog_tips, container, false);
        ((ImageView) view.findViewById(R.id.tips_image)).setImageResource(requireArguments().getInt(KEY_IMAGE));
        ((TextView) view.findViewById(R.id.tips_text)).setText(requireArguments().getInt(KEY_TEXT));
        return view;
    }
}
