/*
 * Lists custom quizzes, with a checkbox that shows only in edit mode. Selection is a set of quiz
 * ids rather than positions, so it survives rebinds and removals. setEditMode clears the selection
 * whenever it is called. Outside edit mode, a tap opens a quiz that is free or premium-purchased;
 * otherwise it shows the upgrade screen with a source string naming the quiz id. deleteQuizzes
 * deletes every selected quiz still in the held list through AssetHelper, removes each from that
 * list and clears the selection.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The user's custom quizzes. A tap opens the quiz; in edit mode a tap selects it for
 * {@link #deleteQuizzes()} instead.
 */
public class CustomQuizAdapter extends RecyclerView.Adapter<CustomQuizAdapter.QuizHolder> {

    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    private ArrayList<NavigationItemAsset> mQuizItems = new ArrayList<>();
    /**
     * Ids of quizzes ticked in edit mode; the set keeps each id at most once.
     */
    private final HashSet<Integer> mSelectedQuizIds = new HashSet<>();
    private boolean mEditMode;

    public CustomQuizAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
    }

    /**
     * Keeps the given list: deleteQuizzes removes the deleted quizzes from it.
     */
    public void setData(@NonNull ArrayList<NavigationItemAsset> quizItems) {
        mQuizItems = quizItems;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        // Any earlier selection is dropped, so a delete acts only on picks made since the mode was
        // last set.
        mSelectedQuizIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Deletes the selected quizzes from the database and from the list.
     */
    public void deleteQuizzes() {
        Debug.v("selected: %s", mSelectedQuizIds);
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would raise.
        Iterator<NavigationItemAsset> iterator = mQuizItems.iterator();
        while (iterator.hasNext()) {
            NavigationItemAsset quizItem = iterator.next();
            if (mSelectedQuizIds.contains(quizItem.getId())) {
                // Only quizzes still in the list are deleted, with one database call each.
                AssetHelper.deleteUserQuiz(mContext, quizItem.getId());
                iterator.remove();
            }
        }
        mSelectedQuizIds.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public QuizHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QuizHolder(LayoutInflater.from(mContext).inflate(R.layout.item_custom_quiz, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull QuizHolder holder, int position) {
        final NavigationItemAsset quizItem = mQuizItems.get(position);
        holder.title.setText(quizItem.getName());
        // Bound on each call so recycled rows follow the current mode and selection.
        holder.check.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(mSelectedQuizIds.contains(quizItem.getId()));
        holder.itemView.setContentDescription(quizItem.getName());
        holder.itemView.setOnClickListener(v -> {
            if (mEditMode) {
                // remove returns false when the id was not selected, so it is added instead; a
                // second tap deselects it.
                if (!mSelectedQuizIds.remove(quizItem.getId())) {
                    mSelectedQuizIds.add(quizItem.getId());
                }
                // Uses the holder's current position, because the listener outlives this bind and
                // the row may have moved since.
                notifyItemChanged(holder.getBindingAdapterPosition());
            } else if (quizItem.isPurchaseOrderFree(mContext) || quizItem.isPurchaseOrderPremiumPurchased()) {
                FragmentFactory.setFragment((Activity) mContext, quizItem);
            } else {
                FragmentFactory.showUpgradeScreen(mContext,
                        mContext.getString(R.string.property_upgrade_screen_source_home_screen_user_quiz_x, quizItem.getId()), null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mQuizItems.size();
    }

    static class QuizHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView title;

        QuizHolder(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.check);
            title = itemView.findViewById(R.id.title);
        }
    }
}
