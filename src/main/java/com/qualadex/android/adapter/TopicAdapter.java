/*
 * Shows one topic as a list: position 0 is the topic itself with its content, and each later
 * position i is subtopic i - 1, whose content shows only while expanded. updateData supplies the
 * topic and redraws, and until then the list is empty. Binding the topic row reports its view to
 * the UiUpdate listener, and expanding a subtopic reports that subtopic. openTopic builds the
 * navigation item for a topic screen one level deeper.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentSmartView;

/**
 * A topic's title and content, then its subtopics; tapping a subtopic expands its content in
 * place (or collapses it).
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder> {

    /**
     * Told when the topic's content is shown and when a subtopic is expanded.
     */
    public interface UiUpdate {
        /**
         * Called each time the topic row is bound, so it can fire again whenever that row is
         * redrawn.
         */
        void onViewReady(@NonNull String navigationDestination, @Nullable View view);

        /**
         * Called only when a tap expands a subtopic, not when one collapses.
         */
        void onSubtopicExpand(@NonNull TopicAsset subTopic);
    }

    private static final int VIEW_TYPE_TOPIC = 0;
    private static final int VIEW_TYPE_SUBTOPIC = 1;

    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    private final UiUpdate mUiUpdate;
    /**
     * Null until updateData is called; getItemCount then returns 0, so onBindViewHolder never
     * reads it while null.
     */
    @Nullable
    private TopicAsset mTopicAsset;

    public TopicAdapter(Context context, NavigationItemAsset navigationItemAsset, UiUpdate uiUpdate) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mUiUpdate = uiUpdate;
    }

    /**
     * Opens the topic on its own screen, one level deeper than the given level.
     */
    public static void openTopic(Context context, TopicAsset topicAsset, int categoryId, int levels) {
        Debug.v("topic: %d, category: %d, levels: %d", topicAsset.getId(), categoryId, levels);
        // The category id is stored on the asset before it is parcelled into the extras, so the
        // opened screen receives it with the topic.
        topicAsset.setCategoryId(categoryId);
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("topic");
        navigationItemAsset.setResourceId(topicAsset.getId());
        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
        // The next screen's depth: opening from level 1 gives 2.
        navigationItemAsset.getExtraBundle().putInt(TopicFragment.EXTRA_TOPIC_LEVELS, levels + 1);
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    public void updateData(TopicAsset topicAsset) {
        mTopicAsset = topicAsset;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, a topic with 3 subtopics gives 4 rows.
        return (mTopicAsset == null) ? 0 : 1 + mTopicAsset.getSubTopics().size();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? VIEW_TYPE_TOPIC : VIEW_TYPE_SUBTOPIC;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types use the same layout; the type only keeps the topic row's holder apart
        // from subtopic holders in the recycle pool.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_topic, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == 0) {
            holder.title.setText(mTopicAsset.getTitle());
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setContent(mTopicAsset, mTopicAsset.getContent());
            holder.itemView.setOnClickListener(null);
            // String.valueOf turns a null destination into "null", which keeps the listener's
            // non-null parameter satisfied.
            mUiUpdate.onViewReady(String.valueOf(mNavigationItemAsset.getNavigationDestination()), holder.itemView);
            return;
        }
        TopicAsset subTopic = mTopicAsset.getSubTopics().get(position - 1);
        holder.title.setText(subTopic.getTitle());
        // The expanded flag lives on the subtopic asset, so it survives recycling; content is only
        // loaded into the view while expanded.
        holder.content.setVisibility(subTopic.isExpanded() ? View.VISIBLE : View.GONE);
        if (subTopic.isExpanded()) {
            holder.content.setContent(subTopic, subTopic.getContent());
        }
        holder.itemView.setOnClickListener(v -> {
            subTopic.setExpanded(!subTopic.isExpanded());
            // The holder's current position is read at tap time because the position captured at
            // bind time can be stale after list changes; rebinding then applies the new
            // visibility.
            notifyItemChanged(holder.getBindingAdapterPosition());
            if (subTopic.isExpanded()) {
                mUiUpdate.onSubtopicExpand(subTopic);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ContentSmartView content;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.topic_title);
            content = itemView.findViewById(R.id.topic_content);
        }
    }
}
