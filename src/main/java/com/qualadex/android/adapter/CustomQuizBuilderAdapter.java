/*
 * Lists a question-count choice, then a checkbox row for each category with its subcategories
 * indented beneath it, and turns the selection into a saved quiz. setData flattens the category
 * tree into mRows, and adapter position 0 is kept for the count row, so row n shows mRows[n-1].
 * The checkbox listeners write the selected flags straight into the shared CategoryInfo objects.
 * createCustomQuiz later reads those flags back through mCategoryInfos to collect category ids,
 * draw flashcards at random and save the quiz.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The custom quiz builder: the number of questions, then the categories and their subcategories
 * to draw them from. Selecting a category selects its subcategories too.
 */
public class CustomQuizBuilderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_QUESTION_COUNT = 0;
    private static final int TYPE_CATEGORY = 1;
    private static final int TYPE_SUBCATEGORY = 2;

    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    private SubmitButtonStateCallback mSubmitButtonStateCallback;
    /**
     * Top-level categories only. getItemViewType tells a category row from a subcategory row by
     * whether the row's object is in this list.
     */
    private ArrayList<CategoryInfo> mCategoryInfos = new ArrayList<>();
    /**
     * The category rows in list order: each category followed by its subcategories.
     */
    private final ArrayList<CategoryInfo> mRows = new ArrayList<>();
    /**
     * Starts at 10, the same count the radio listener falls back to for any button other than 25
     * or 50.
     */
    private int mQuestionCount = 10;

    public CustomQuizBuilderAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
    }

    public void setSubmitButtonStateCallback(SubmitButtonStateCallback submitButtonStateCallback) {
        mSubmitButtonStateCallback = submitButtonStateCallback;
    }

    /**
     * Keeps the caller's list rather than a copy, so selections made in the rows show up in it.
     * For example, categories A (with a1, a2) and B (none) give mRows [A, a1, a2, B] and five
     * adapter rows.
     */
    public void setData(@NonNull ArrayList<CategoryInfo> categoryInfos) {
        mCategoryInfos = categoryInfos;
        mRows.clear();
        for (CategoryInfo categoryInfo : categoryInfos) {
            mRows.add(categoryInfo);
            mRows.addAll(categoryInfo.subcategoryInfos);
        }
        notifyDataSetChanged();
    }

    /**
     * Saves a quiz of the chosen number of questions, drawn at random from the selected
     * categories, and goes back to the screen the builder was opened from.
     */
    public void createCustomQuiz(View view) {
        ArrayList<Integer> categoryIds = new ArrayList<>();
        // A selected category adds its own id and every subcategory id, whether or not each
        // subcategory is checked; otherwise only checked subcategories count. Ids are collected in
        // list order, so categoryIds.get(0) below is the first one found.
        for (CategoryInfo categoryInfo : mCategoryInfos) {
            if (categoryInfo.selected) {
                categoryIds.add(categoryInfo.categoryAsset.getId());
            }
            for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
                if (categoryInfo.selected || subcategoryInfo.selected) {
                    categoryIds.add(subcategoryInfo.categoryAsset.getId());
                }
            }
        }
        ArrayList<FlashcardAsset> flashcardAssets = AssetHelper.loadFlashcardsForCategoryIds(mContext, categoryIds);
        Debug.v("categoryIds: %s, flashcards: %d, questionCount: %d", categoryIds, flashcardAssets.size(), mQuestionCount);
        // Guards the shuffle, subList and categoryIds.get(0) below, which all assume at least one
        // card was found.
        if (flashcardAssets.isEmpty()) {
            Toast.makeText(mContext, R.string.custom_quiz_no_questions, Toast.LENGTH_SHORT).show();
            return;
        }
        Collections.shuffle(flashcardAssets);
        // For example, 7 cards with 10 requested keeps all 7 in shuffled order; 40 cards with 25
        // requested keeps the first 25 after the shuffle.
        List<FlashcardAsset> quizFlashcards = flashcardAssets.subList(0, Math.min(mQuestionCount, flashcardAssets.size()));
        // The new quiz is numbered after the existing user quizzes: with 3 saved, it takes number
        // 4.
        String quizName = mContext.getString(R.string.custom_quiz_name_x, AssetHelper.loadUserQuizzesWithStates(mContext, false).size() + 1);
        AssetHelper.saveUserQuiz(mContext, quizName, categoryIds.get(0), quizFlashcards);
        // Disabled before leaving so another tap can't save a second quiz. The pop that follows
        // needs mContext to be a FragmentActivity.
        view.setEnabled(false);
        ((FragmentActivity) mContext).getSupportFragmentManager().popBackStack();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_QUESTION_COUNT;
        }
        // Row 0 is the count row, so category rows are offset by one; whether the row is in
        // mCategoryInfos marks it as a category.
        return mCategoryInfos.contains(mRows.get(position - 1)) ? TYPE_CATEGORY : TYPE_SUBCATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_QUESTION_COUNT) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_custom_quiz_builder_count, parent, false)) { };
        }
        View view = inflater.inflate(R.layout.item_custom_quiz_builder_category, parent, false);
        if (viewType == TYPE_SUBCATEGORY) {
            // Subcategory rows get four times the layout's start padding, which indents them under
            // their category.
            view.setPaddingRelative(view.getPaddingStart() * 4, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            RadioGroup questionCount = holder.itemView.findViewById(R.id.question_count);
            questionCount.setOnCheckedChangeListener((group, checkedId) -> {
                // Any checked button other than the 50 and 25 buttons maps to 10.
                mQuestionCount = checkedId == R.id.question_count_50 ? 50 : checkedId == R.id.question_count_25 ? 25 : 10;
            });
            return;
        }
        final CategoryInfo categoryInfo = mRows.get(position - 1);
        CheckBox check = (CheckBox) holder.itemView;
        // Detached before setChecked so that restoring a recycled row's state doesn't fire the
        // listener of its previous binding and change another category.
        check.setOnCheckedChangeListener(null);
        check.setText(categoryInfo.categoryAsset.getName());
        check.setChecked(categoryInfo.selected);
        check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            categoryInfo.selected = isChecked;
            // Checking or unchecking a category applies the same state to all of its
            // subcategories.
            for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
                subcategoryInfo.selected = isChecked;
            }
            if (!categoryInfo.subcategoryInfos.isEmpty()) {
                // Subcategory rows changed as well, so every row is redrawn. The redraw is posted
                // so it runs after the current check change instead of from inside the listener.
                buttonView.post(this::notifyDataSetChanged);
            }
            mSubmitButtonStateCallback.updateSubmitButtonState();
        });
    }

    @Override
    public int getItemCount() {
        // One extra row for the question count at position 0.
        return mRows.size() + 1;
    }
}
