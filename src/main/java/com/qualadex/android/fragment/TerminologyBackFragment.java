/*
 * Back face of a terminology flashcard, showing the question and the answer. Clicks on the red,
 * yellow and green buttons become flip calls that carry the matching FlashcardStatus value.
 * newInstance stores the flashcard and the category in the arguments. onViewCreated binds the
 * inherited view fields, renders the tag buttons and sets the minimum card height.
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
import com.qualadex.android.model.FlashcardStatus;

public class TerminologyBackFragment extends BaseTerminologyFragment {

    public static TerminologyBackFragment newInstance(FlashcardAsset asset, CategoryAsset category) {
        Debug.v(asset);

        TerminologyBackFragment fragment = new TerminologyBackFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_flashcard", asset);
        args.putParcelable("key_category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        // Each tag button passes its own value from the FlashcardStatus singleton to the inherited
        // flip. Any other id, such as the question container, falls through to super.onClick.
        int id = v.getId();
        if (id == R.id.btn_red) {
            Debug.v("Click Red");
            flip(FlashcardStatus.getInstance(activityContext).red);
        }
        else if (id == R.id.btn_yellow) {
            Debug.v("Click Yellow");
            flip(FlashcardStatus.getInstance(activityContext).yellow);
        }
        else if (id == R.id.btn_green) {
            Debug.v("Click Green");
            flip(FlashcardStatus.getInstance(activityContext).green);
        }
        else {
            super.onClick(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_terminology_back, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The camera distance is scaled by screen density so that the 3D flip animators look the
        // same on every screen. For example, a density of 2.0 gives 4000 × 2.0 = 8000.
        final float scale = activityContext.getResources().getDisplayMetrics().density;
        view.setCameraDistance(TerminologyContainerFragment.CAMERA_DISTANCE * scale);

        mQuestionContainer = view.findViewById(R.id.question_container);
        mQuestionView = view.findViewById(R.id.question);
        // Only the back face sets a bold weight on the question text; the front leaves it
        // unchanged.
        mQuestionView.setTextFontWeight(getResources().getInteger(R.integer.font_weight_bold), true);
        mAnswerView = view.findViewById(R.id.answer);

        // A tap on the question area reaches onClick and then super.onClick, because its id is
        // none of the three tag buttons.
        mQuestionContainer.setOnClickListener(this);

        renderTagButtons();

        setMinimumCardHeight();
    }
}
