/*
 * Binds a list of navigation items. Each row shows the item's name, a purchased-of-total count,
 * and a lock when the item is neither free nor premium-purchased. setNavigationItemAssets swaps in
 * the list and redraws all rows. A tap opens the item through FragmentFactory or shows the upgrade
 * screen tagged with the item's id; the widget type is only written to the log.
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

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The navigation items of a list widget (media library): a tap opens the item, or the upgrade
 * screen when the item is neither free nor purchased.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ItemHolder> {

    private final Context mContext;
    private final String mWidgetType;
    /**
     * Holds the very list passed to setNavigationItemAssets, and is empty until then.
     */
    private ArrayList<NavigationItemAsset> mNavigationItemAssets = new ArrayList<>();

    public WidgetAdapter(@NonNull Context context, String widgetType) {
        mContext = context;
        mWidgetType = widgetType;
    }

    public void setNavigationItemAssets(@NonNull ArrayList<NavigationItemAsset> navigationItemAssets) {
        mNavigationItemAssets = navigationItemAssets;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(mContext).inflate(R.layout.item_widget_nav_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        final NavigationItemAsset item = mNavigationItemAssets.get(position);
        // Computed once per bind and captured by the click listener, so the lock and the tap
        // action agree for that binding.
        final boolean available = item.isPurchaseOrderFree(mContext) || item.isPurchaseOrderPremiumPurchased();
        holder.title.setText(item.getName());
        // The count text uses the singular or plural item string with the purchased and total
        // counts; it is hidden when the total is 0 or less.
        holder.description.setText(Utils.getStatusText(mContext, mContext.getString(R.string.item), mContext.getString(R.string.items),
                item.getPurchasedAssetsCount(), item.getTotalAssetsCount()));
        holder.description.setVisibility(item.getTotalAssetsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.lock.setVisibility(available ? View.GONE : View.VISIBLE);
        // Screen readers announce the item's name for the whole row.
        holder.itemView.setContentDescription(item.getName());
        holder.itemView.setOnClickListener(v -> {
            Debug.v("widgetType: %s, item: %s", mWidgetType, item.getName());
            if (available) {
                // mContext must be an Activity for this cast.
                FragmentFactory.setFragment((Activity) mContext, item);
            } else {
                // The source string records the home-screen navigation item by its id for the
                // upgrade screen.
                FragmentFactory.showUpgradeScreen(mContext,
                        mContext.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, item.getId()), null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNavigationItemAssets.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View lock;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            lock = itemView.findViewById(R.id.lock);
        }
    }
}
