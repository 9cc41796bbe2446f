package com.qualadex.android.model;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The order the user gave the answers of an ordered response question; written as the answer ids
 * joined by commas.
 */
public class OrderedResponseEntry {

    private final StringBuilder answerIds = new StringBuilder();

    public OrderedResponseEntry(List<AnswerAsset> answerAssets) {
        for (AnswerAsset answerAsset : answerAssets) {
            // The comma goes only between ids: ids 4, 9 and 2 give "4,9,2", and an empty list
            // gives "".
            answerIds.append(answerIds.length() == 0 ? "" : ",").append(answerAsset.getId());
        }
    }

    @NonNull
    @Override
    public String toString() {
        return answerIds.toString();
    }
}
