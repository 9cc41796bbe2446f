package com.qualadex.android.dialog;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;

/**
 * Base class of the app's dialogs: shows itself in an activity and hands the result it was closed
 * with (set by the subclass through setResult) to its dismiss listener.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Receives the dialog's result when it is dismissed (null when none was set).
     */
    public interface OnResultListener {
        void onDismiss(@Nullable Object result);
    }

    @Nullable
    private OnResultListener mOnResultListener;
    @Nullable
    private Object mResult;

    public void setOnDismissListener(@Nullable OnResultListener listener) {
        mOnResultListener = listener;
    }

    /**
     * The result handed to the dismiss listener.
     */
    protected void setResult(@Nullable Object result) {
        mResult = result;
    }

    public void show(@NonNull FragmentActivity activity) {
        // The simple class name is the fragment tag, so every instance of a subclass shares one
        // tag.
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    /**
     * Shows the dialog in the activity the context belongs to.
     */
    public void show(@NonNull Context context) {
        FragmentActivity activity = findActivity(context);
        if (activity != null) {
            show(activity);
        } else {
            Debug.v("No activity to show the dialog in: %s", context);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener runs after the framework's dismiss. It gets null when setResult was never
        // called.
        super.onDismiss(dialog);
        if (mOnResultListener != null) {
            mOnResultListener.onDismiss(mResult);
        }
    }

    @Nullable
    static FragmentActivity findActivity(@Nullable Context context) {
        // Unwraps wrappers until it finds an activity. An application context, or a chain with no
        // FragmentActivity, gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
