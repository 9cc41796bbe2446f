/*
 * Shows one navigation item's media attachments as RecyclerView rows. That navigation item is the
 * parent of every attachment opened from this list. When a row is bound, the adapter checks
 * whether the attachment is free or premium-purchased and shows a lock if it is neither. Audio and
 * video rows also get a duration line. Tapping an available row builds a new "attachment"
 * navigation item, with the attachment and the parent's name in its extra bundle, and hands it to
 * FragmentFactory. Tapping a locked row opens the upgrade screen instead.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * One row per media attachment: title and, for audio and video, the duration. A tap opens the
 * attachment, or the upgrade screen when it is locked.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentHolder> {

    private final Context mContext;
    /**
     * Only its name is read, and it is passed to each opened attachment under "key_parent_name".
     */
    private final NavigationItemAsset mNavigationItemAsset;
    /**
     * Starts empty, so getItemCount returns 0 before the first updateData.
     */
    private ArrayList<AttachmentAsset> mAttachmentAssets = new ArrayList<>();

    static class AttachmentHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final View lock;

        AttachmentHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            lock = itemView.findViewById(R.id.lock);
        }
    }

    public AttachmentsAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
    }

    public void updateData(@NonNull ArrayList<AttachmentAsset> attachmentAssets) {
        // The given list object is kept as it is; notifyDataSetChanged redraws every row because
        // no finer change is known.
        mAttachmentAssets = attachmentAssets;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mAttachmentAssets.size();
    }

    @NonNull
    @Override
    public AttachmentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AttachmentHolder(LayoutInflater.from(mContext).inflate(R.layout.asset_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentHolder holder, int position) {
        AttachmentAsset attachmentAsset = mAttachmentAssets.get(position);
        // Worked out once per bind and captured by the click listener, so the lock icon and the
        // tap behaviour agree for this binding.
        boolean available = attachmentAsset.isPurchaseOrderFree(mContext) || attachmentAsset.isPurchaseOrderPremiumPurchased();
        holder.title.setText(MediaHelper.getMediaTitle(attachmentAsset));
        if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
            holder.subtitle.setText(Utils.getAttachmentDurationString(attachmentAsset.getDuration()));
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility because holders are recycled; without this a non-media
            // row could still show a previous row's duration.
            holder.subtitle.setVisibility(View.GONE);
        }
        holder.lock.setVisibility(available ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (!available) {
                FragmentFactory.showUpgradeScreen(mContext);
                return;
            }
            NavigationItemAsset item = new NavigationItemAsset();
            item.setNavigationDestination("attachment");
            item.setName(MediaHelper.getMediaTitle(attachmentAsset));
            item.setResourceId(attachmentAsset.getId());
            item.getExtraBundle().putParcelable("key_extra_bundle_asset", attachmentAsset);
            item.getExtraBundle().putString("key_parent_name", mNavigationItemAsset.getName());
            // The cast requires the adapter to be built with an Activity context.
            FragmentFactory.setFragment((Activity) mContext, item);
        });
    }
}
