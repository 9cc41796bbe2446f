/*
 * An AlertDialog that wraps a NumberPicker limited to 1–100, with a fixed title, a caller-supplied
 * positive button and a plain cancel button. The positive listener receives this dialog, so it can
 * read the chosen number through getValue().
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.qualadex.android.R;

/**
 * Asks for a number of questions (1 to 100). The positive button's listener receives this dialog,
 * whose {@link #getValue()} is the picked number.
 */
public class NumberPickerDialog extends AlertDialog {

    private static final int MIN_VALUE = 1;
    private static final int MAX_VALUE = 100;

    private final NumberPicker mNumberPicker;

    public NumberPickerDialog(Context context, int initialValue, @StringRes int positiveText,
                              DialogInterface.OnClickListener onPositive) {
        super(context);
        mNumberPicker = new NumberPicker(context);
        mNumberPicker.setMinValue(MIN_VALUE);
        mNumberPicker.setMaxValue(MAX_VALUE);
        // Clamps the starting value into the range: 0 gives 1, 250 gives 100, and 20 stays 20.
        mNumberPicker.setValue(Math.max(MIN_VALUE, Math.min(MAX_VALUE, initialValue)));
        setTitle(R.string.number_of_questions);
        setView(mNumberPicker);
        setButton(BUTTON_POSITIVE, context.getString(positiveText), onPositive);
        // The cast picks the OnClickListener overload of setButton over the Message one; with a
        // null listener the button only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /**
     * Returns whatever the picker shows at the moment of the call, which stays within 1–100.
     */
    public int getValue() {
        return mNumberPicker.getValue();
    }
}
