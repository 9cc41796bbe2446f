/*
 * Shows category names in a list, one row per CategoryInfo. updateData replaces the rows with a
 * copy of the given categories, cut to the first limit of them when applyLimit is set, and
 * redraws. Each row only sets its title from the category's asset name.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The category rows of the performance widget.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.CategoryHolder> {

    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    private final FragmentManager mFragmentManager;
    /**
     * Owned by the adapter and refilled by copying, so the caller's list can change without
     * affecting the shown rows.
     */
    private final ArrayList<CategoryInfo> mCategoryInfos = new ArrayList<>();

    public ProgressAdapter(@NonNull Context context, NavigationItemAsset navigationItemAsset, FragmentManager fragmentManager) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mFragmentManager = fragmentManager;
    }

    /**
     * Shows the categories, at most limit of them when applyLimit is set.
     */
    public void updateData(@Nullable ArrayList<CategoryInfo> categoryInfos, int limit, boolean applyLimit) {
        mCategoryInfos.clear();
        if (categoryInfos != null) {
            // With 5 categories and limit 3, applyLimit true keeps 3 and false keeps all 5; a
            // limit above the size keeps all, and a negative limit makes subList throw.
            int count = applyLimit ? Math.min(limit, categoryInfos.size()) : categoryInfos.size();
            // subList is only a view of the caller's list; addAll copies its elements into the
            // owned list.
            mCategoryInfos.addAll(categoryInfos.subList(0, count));
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(mContext).inflate(R.layout.item_progress_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        CategoryInfo categoryInfo = mCategoryInfos.get(position);
        // A category without an asset gets a null title, which the TextView shows as empty.
        holder.title.setText(categoryInfo.categoryAsset != null ? categoryInfo.categoryAsset.getName() : null);
    }

    @Override
    public int getItemCount() {
        return mCategoryInfos.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView title;

        CategoryHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
