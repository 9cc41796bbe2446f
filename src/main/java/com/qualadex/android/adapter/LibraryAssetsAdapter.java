/*
 * Shows one row per secondary tag, titled with the tag name and subtitled with a plural asset
 * count. A tap builds a navigation item for the "library_list" destination that carries both the
 * primary and secondary tag, then passes it to FragmentFactory. updateData replaces the whole list
 * and redraws every row.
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
import com.qualadex.android.R;
import com.qualadex.android.fragment.LibraryListFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.LibraryAssetsViewModel;

import java.util.ArrayList;

/**
 * One row per secondary tag under a primary tag, with its asset count; a tap opens the library
 * list of that tag pair.
 */
public class LibraryAssetsAdapter extends RecyclerView.Adapter<LibraryAssetsAdapter.ItemHolder> {

    /**
     * Used for inflating rows and reading plural resources, and cast to Activity when a row is
     * tapped, so it must be an Activity by the time of a click.
     */
    private final Context mContext;
    /**
     * Starts empty so getItemCount returns 0 before the first update; updateData swaps in the
     * caller's list by reference rather than copying into this one.
     */
    private ArrayList<LibraryAssetsViewModel.LibraryAssetItem> mItems = new ArrayList<>();

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            // The shared row layout includes a lock icon, and tag rows always hide it; the
            // visibility is set once here because nothing in bind changes it.
            itemView.findViewById(R.id.lock).setVisibility(View.GONE);
        }
    }

    public LibraryAssetsAdapter(@NonNull Context context) {
        mContext = context;
    }

    public void updateData(@NonNull ArrayList<LibraryAssetsViewModel.LibraryAssetItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(mContext).inflate(R.layout.asset_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        LibraryAssetsViewModel.LibraryAssetItem item = mItems.get(position);
        holder.title.setText(item.getSecondaryTag().getName());
        // The count is passed twice: first to choose the plural form, then as the format argument,
        // so 1 selects the singular form and 5 the plural form, each showing its number.
        holder.subtitle.setText(mContext.getResources().getQuantityString(R.plurals.library_item_count, item.getCount(), item.getCount()));
        // The listener captures the item bound at this position, and each rebind replaces it, so a
        // recycled row never opens the tag it showed before.
        holder.itemView.setOnClickListener(v -> {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("library_list");
            navigationItemAsset.setName(item.getSecondaryTag().getName());
            navigationItemAsset.getExtraBundle().putParcelable(LibraryListFragment.ARGS_PRIMARY_TAG, item.getPrimaryTag());
            navigationItemAsset.getExtraBundle().putParcelable(LibraryListFragment.ARGS_SECONDARY_TAG, item.getSecondaryTag());
            // The cast throws ClassCastException if the adapter was built with a non-Activity
            // context.
            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        });
    }
}
