/*
 * Shows discussion comments as rows in the shared asset list item, one row per element of the list
 * passed to updateData.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.model.DiscussionAsset;

import java.util.ArrayList;

/**
 * One row per discussion comment: its text, who wrote it and when.
 */
public class DiscussionsAdapter extends RecyclerView.Adapter<DiscussionsAdapter.DiscussionHolder> {

    private final Context mContext;
    private ArrayList<DiscussionAsset> mDiscussionAssets = new ArrayList<>();

    static class DiscussionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        DiscussionHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }

    public DiscussionsAdapter(@NonNull Context context) {
        mContext = context;
    }

    public void updateData(@NonNull ArrayList<DiscussionAsset> discussionAssets) {
        // Keeps the given list itself, not a copy, and redraws every row.
        mDiscussionAssets = discussionAssets;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDiscussionAssets.size();
    }

    @NonNull
    @Override
    public DiscussionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DiscussionHolder(LayoutInflater.from(mContext).inflate(R.layout.asset_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DiscussionHolder holder, int position) {
        DiscussionAsset discussionAsset = mDiscussionAssets.get(position);
        holder.title.setText(discussionAsset.getText());
        holder.subtitle.setText(mContext.getString(R.string.discussion_byline, discussionAsset.getUserName(),
                DateUtils.getRelativeTimeSpanString(discussionAsset.getCreatedAt() * 1000)));
        // The shared layout's subtitle and lock are set explicitly on every bind, because a
        // recycled row could carry other settings.
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.lock).setVisibility(View.GONE);
    }
}
