/*
 * Shows a non-cancellable dialog with a custom layout that holds a message, and closes only
 * through cancel(). The message travels in the fragment arguments, so it is still there when the
 * system recreates the fragment.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.qualadex.android.R;

/**
 * A dialog that shows a progress indicator with a message until it is cancelled.
 */
public class LoadingDialogFragment extends BaseDialogFragment {

    private static final String ARGS_MESSAGE = "args_message";

    public static LoadingDialogFragment newInstance(@Nullable String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        fragment.setArguments(args);
        // Back presses and taps outside the dialog do not close it, which leaves cancel() as the
        // way to close it.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The root is null because the AlertDialog supplies the parent when setView attaches the
        // layout.
        View view = getLayoutInflater().inflate(R.layout.loading_dialog_fragment, null);
        TextView message = view.findViewById(R.id.loading_message);
        // A null message from newInstance leaves the text view empty.
        message.setText(requireArguments().getString(ARGS_MESSAGE));
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    /**
     * Closes the dialog; also safe after the activity saved its state.
     */
    public void cancel() {
        // Before the fragment has been shown it is not added, so a call made then does nothing.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
