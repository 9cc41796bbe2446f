/*
 * Lists navigation items by name. refreshAdapter copies the given list into the adapter's own list
 * and redraws. A tap goes through openNavigationItem: the "upgrade" destination shows the upgrade
 * screen with a source type taken from the item's extra bundle. Any other destination asks
 * FragmentFactory for a fragment and, if one comes back, shows it with this adapter's
 * FragmentManager.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * One row per navigation item; tapping a row opens the item's screen.
 */
public class NavigationItemAdapter extends RecyclerView.Adapter<NavigationItemAdapter.ViewHolder> {

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    /**
     * Owned by the adapter and filled by copying, so later changes to a caller's list do not
     * appear until the next refresh.
     */
    private final ArrayList<NavigationItemAsset> mNavigationItemAssets = new ArrayList<>();

    public NavigationItemAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    /**
     * Shows the given items in place of the current ones; null shows none.
     */
    public void refreshAdapter(@Nullable ArrayList<NavigationItemAsset> navigationItemAssets) {
        Debug.v();
        mNavigationItemAssets.clear();
        if (navigationItemAssets != null) {
            mNavigationItemAssets.addAll(navigationItemAssets);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.navigation_item_adapter_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NavigationItemAsset navigationItemAsset = mNavigationItemAssets.get(position);
        holder.name.setText(navigationItemAsset.getName());
        // The listener captures the item bound at this position, and each rebind replaces it.
        holder.itemView.setOnClickListener(view -> openNavigationItem(navigationItemAsset));
    }

    @Override
    public int getItemCount() {
        return mNavigationItemAssets.size();
    }

    private void openNavigationItem(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        // Calling equals on the literal keeps a null destination from throwing; such an item
        // simply falls through to the fragment lookup.
        if ("upgrade".equals(navigationItemAsset.getNavigationDestination())) {
            // The bundle key is itself a string resource, so the source type is read with that
            // resolved key.
            FragmentFactory.showUpgradeScreen(mContext, navigationItemAsset.getExtraBundle().getString(mContext.getString(R.string.property_source_type)), null);
            return;
        }
        // A null result means FragmentFactory had no screen for this item, and the tap does
        // nothing.
        Fragment fragment = FragmentFactory.getFragment(mContext, navigationItemAsset);
        if (fragment != null) {
            FragmentFactory.showFragment(mFragmentManager, fragment, navigationItemAsset.getNavigationDestination());
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.navigation_item_name);
        }
    }
}
