package com.qualadex.android.viewholder;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.ui.AnswerTextView;

/**
 * One answer row: the tappable holder, the answer text and the status (or drag handle) icon.
 */
public class MultipleChoiceAnswerHolder extends RecyclerView.ViewHolder {
    public final View answerHolder;
    public final AnswerTextView answerView;
    public final ImageView answerStatusView;

    /**
     * Views are looked up once here so binding does not search again. Each one is null if the row
     * layout lacks that id.
     */
    public MultipleChoiceAnswerHolder(@NonNull View itemView) {
        super(itemView);
        answerHolder = itemView.findViewById(R.id.answer_holder);
        answerView = itemView.findViewById(R.id.answer);
        answerStatusView = itemView.findViewById(R.id.answer_status);
    }
}
