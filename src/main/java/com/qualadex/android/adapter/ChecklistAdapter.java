/*
 * Shows the items of one checklist as checkboxes, or nothing while no checklist is set. An item is
 * ticked when its id is in the checklist state's completed ids. setChecklistAsset swaps the
 * checklist and redraws every row. A tap hands the item to ChecklistHelper to start it.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;

/**
 * The items of a checklist, ticked when completed; a tap starts the item.
 */
public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ItemHolder> {

    private final Context mContext;
    @Nullable
    private ChecklistAsset mChecklistAsset;

    public ChecklistAdapter(@NonNull Context context) {
        mContext = context;
    }

    public void setChecklistAsset(@Nullable ChecklistAsset checklistAsset) {
        mChecklistAsset = checklistAsset;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(mContext).inflate(R.layout.item_checklist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // Only reached with a checklist set, since getItemCount returns 0 while it is null.
        final ChecklistItemAsset item = mChecklistAsset.getChecklistItems().get(position);
        holder.check.setText(item.getDisplayName());
        // Set on every bind, whether true or false, so recycled rows don't keep an earlier tick.
        holder.check.setChecked(mChecklistAsset.getChecklistState().getCompletedChecklistItemIds().contains(item.getId()));
        holder.itemView.setOnClickListener(v -> ChecklistHelper.startChecklistItem(mContext, item));
    }

    @Override
    public int getItemCount() {
        // A null checklist counts as an empty list.
        return mChecklistAsset != null ? mChecklistAsset.getChecklistItems().size() : 0;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final CheckBox check;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.check);
        }
    }
}
