/*
 * Front face of a terminology flashcard, showing only the question. newInstance stores the
 * flashcard and the category in the arguments, using the same keys as the back face. onViewCreated
 * binds the question views, sends taps on the question area to the inherited onClick and applies
 * the minimum card height.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

public class TerminologyFrontFragment extends BaseTerminologyFragment {

    public static TerminologyFrontFragment newInstance(FlashcardAsset asset, CategoryAsset category) {
        Debug.v(asset);

        TerminologyFrontFragment fragment = new TerminologyFrontFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_flashcard", asset);
        args.putParcelable("key_category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_terminology_front, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Uses the same density-scaled camera distance as the back face, so both halves of the
        // flip rotate with matching perspective.
        final float scale = activityContext.getResources().getDisplayMetrics().density;
        view.setCameraDistance(TerminologyContainerFragment.CAMERA_DISTANCE * scale);

        mQuestionContainer = view.findViewById(R.id.question_container);
        mQuestionView = view.findViewById(R.id.question);
        // The front has no tag buttons, so a tap on the question area is the only click it
        // handles.
        mQuestionContainer.setOnClickListener(this);

        setMinimumCardHeight();
    }
}
