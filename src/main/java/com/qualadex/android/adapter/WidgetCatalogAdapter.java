/*
 * Shows the catalog pages of one dashboard widget as title-only cards. updateData replaces the
 * page list and redraws, and a null list is treated as empty. A tap builds a catalog_page
 * navigation item for the page and attaches the widget's id, name and type as its source before
 * opening it.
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
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The catalog (add-on) pages of a catalog widget; a tap opens the page.
 */
public class WidgetCatalogAdapter extends RecyclerView.Adapter<WidgetCatalogAdapter.PageHolder> {

    private final Context mContext;
    private final DashboardWidgetAsset mDashboardWidgetAsset;
    /**
     * Empty until updateData, so the widget shows no cards before the pages arrive.
     */
    private List<CatalogPageAsset> mCatalogPageAssets = new ArrayList<>();

    public WidgetCatalogAdapter(@NonNull Context context, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mContext = context;
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    public void updateData(@Nullable List<CatalogPageAsset> catalogPageAssets) {
        mCatalogPageAssets = catalogPageAssets != null ? catalogPageAssets : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the carousel card layout, which is why a description view exists here yet is
        // always hidden.
        return new PageHolder(LayoutInflater.from(mContext).inflate(R.layout.item_widget_carousel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        final CatalogPageAsset catalogPageAsset = mCatalogPageAssets.get(position);
        holder.title.setText(catalogPageAsset.getTitle());
        // Catalog pages have no description text.
        holder.description.setVisibility(View.GONE);
        holder.itemView.setContentDescription(catalogPageAsset.getTitle());
        holder.itemView.setOnClickListener(v -> {
            Debug.v("catalog page: %s", catalogPageAsset.getTitle());
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            navigationItem.setNavigationDestination("catalog_page");
            // The new item's resource id is the page id, and its name is the page title.
            navigationItem.setResourceId(catalogPageAsset.getId());
            navigationItem.setName(catalogPageAsset.getTitle());
            // The catalog page reports the widget as where it was opened from.
            HashMap<String, String> params = new HashMap<>();
            // The keys come from string resources, and the widget id is stored as text, so 12
            // becomes "12".
            params.put(mContext.getString(R.string.property_source_id), String.valueOf(mDashboardWidgetAsset.getId()));
            params.put(mContext.getString(R.string.property_source_name), mDashboardWidgetAsset.getName());
            params.put(mContext.getString(R.string.property_source_type), mDashboardWidgetAsset.getType());
            // HashMap is Serializable, which is what lets the map travel in the bundle.
            navigationItem.getExtraBundle().putSerializable("bundle_extra_analytics_source_catalog_home_screen", params);
            // mContext must be an Activity for this cast.
            FragmentFactory.setFragment((Activity) mContext, navigationItem);
        });
    }

    @Override
    public int getItemCount() {
        return mCatalogPageAssets.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        PageHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }
}
