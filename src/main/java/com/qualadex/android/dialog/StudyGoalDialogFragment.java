/*
 * Shows the suggested daily goals, passed in the arguments, as a list of labels built from
 * plurals. Picking a goal either saves it or reports "upgrade". Saving happens only when a rate
 * limit applies, the goal exceeds the total credits and no premium purchase exists — in that case
 * the choice is not saved. The neutral button reports "profile".
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;

/**
 * Lets the user pick one of the suggested daily goals. Result: "success" when the goal was saved,
 * "upgrade" when a free user picked more questions than the free credits allow, "profile" for
 * the study goal screen's other choices.
 */
public class StudyGoalDialogFragment extends BaseDialogFragment {

    private static final String ARGS_SUGGESTED_GOALS = "args_suggested_goals";

    /**
     * A null array is stored as it is and treated as an empty list when the dialog is built.
     */
    public static StudyGoalDialogFragment newInstance(@Nullable int[] suggestedGoals) {
        StudyGoalDialogFragment fragment = new StudyGoalDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARGS_SUGGESTED_GOALS, suggestedGoals);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        int[] goals = requireArguments().getIntArray(ARGS_SUGGESTED_GOALS);
        // With no goals, the dialog shows only the title and the neutral button.
        if (goals == null) {
            goals = new int[0];
        }
        String[] items = new String[goals.length];
        for (int i = 0; i < goals.length; i++) {
            // The goal selects the plural form and also fills the number in, so 1 and 10 each get
            // the right form along with their value.
            items[i] = getResources().getQuantityString(R.plurals.x_questions_a_day, goals[i], goals[i]);
        }
        // The lambda needs an effectively final reference, and the reassignment above rules out
        // using goals directly.
        final int[] suggestedGoals = goals;
        return new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.choose_your_daily_goal)
                .setItems(items, (dialog, which) -> {
                    // which is the tapped row, and rows map one-to-one to the goal array, so the
                    // index is in range.
                    int goal = suggestedGoals[which];
                    // Example: with the rate limit on, 20 total credits, a goal of 30 and no
                    // premium purchase, the result is "upgrade" and nothing is saved; with
                    // premium, the same goal is saved instead.
                    if (RateLimitHelper.getRateLimitEnabled() && goal > RateLimitHelper.getTotalCredits()
                            && !AssetHelper.isPremiumPurchased(context)) {
                        setResult("upgrade");
                    } else {
                        StudyGoalHelper.setUserStudyGoal(context, goal, true);
                        setResult("success");
                    }
                })
                .setNeutralButton(R.string.more_options, (dialog, which) -> setResult("profile"))
                .create();
    }
}
