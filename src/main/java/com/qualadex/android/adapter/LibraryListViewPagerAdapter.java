/*
 * Backs a pager in which each page is a vertical list of assets, and supplies a tab title for each
 * page. Binding a page installs a fresh AssetsAdapter over that page's assets. AssetsAdapter turns
 * each asset into a NavigationItemAsset and marks it available when its purchase order is free or
 * premium-purchased. On tap it either opens the item through FragmentFactory or shows the upgrade
 * screen, and a lock icon on the row reflects the same availability. updateData replaces all pages
 * at once.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.LibraryListViewModel;

import java.util.ArrayList;

/**
 * Pages of the library list: one list of assets per page (topics, media). A tap on an asset opens
 * it, or the upgrade screen when it is locked.
 */
public class LibraryListViewPagerAdapter extends RecyclerView.Adapter<LibraryListViewPagerAdapter.PageHolder> {

    private final Context mContext;
    /**
     * Replaced by reference in updateData; empty until then, so the pager shows no pages and
     * getTabTitle has no valid position.
     */
    private ArrayList<LibraryListViewModel.LibraryListPage> mPages = new ArrayList<>();

    static class PageHolder extends RecyclerView.ViewHolder {
        final RecyclerView list;

        PageHolder(@NonNull View itemView) {
            super(itemView);
            list = itemView.findViewById(R.id.page_recycler_view);
        }
    }

    public LibraryListViewPagerAdapter(@NonNull Context context) {
        mContext = context;
    }

    public void updateData(@NonNull ArrayList<LibraryListViewModel.LibraryListPage> pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    /**
     * The position must lie within 0 to getItemCount() minus 1, otherwise the list lookup throws;
     * the title itself may be null.
     */
    @Nullable
    public String getTabTitle(int position) {
        return mPages.get(position).getTitle();
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PageHolder holder = new PageHolder(LayoutInflater.from(mContext).inflate(R.layout.library_list_page, parent, false));
        // The layout manager and divider are set once per holder, at creation; adding the
        // decoration in bind would stack one more divider on every rebind of a recycled page.
        holder.list.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        holder.list.addItemDecoration(new RecyclerViewListDivider(mContext));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // A new inner adapter on each bind makes a recycled page view show the assets of the page
        // now at this position.
        holder.list.setAdapter(new AssetsAdapter(mContext, mPages.get(position).getAssets()));
    }

    /**
     * The assets of one page.
     */
    static class AssetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        /**
         * Elements are treated as TopicAsset when they are one, and are otherwise cast to
         * AttachmentAsset in bind.
         */
        private final ArrayList<? extends BaseAsset> mAssets;

        AssetsAdapter(Context context, ArrayList<? extends BaseAsset> assets) {
            mContext = context;
            mAssets = assets;
        }

        @Override
        public int getItemCount() {
            return mAssets.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows need no holder fields because bind looks up title, subtitle and lock by id each
            // time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.asset_list_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BaseAsset asset = mAssets.get(position);
            NavigationItemAsset item = new NavigationItemAsset();
            // The asset id travels with the navigation item so the destination screen can load
            // that asset.
            item.setResourceId(asset.getId());
            boolean available;
            // Topics and attachments use the same availability rule, free or premium-purchased,
            // but differ in title source and destination.
            if (asset instanceof TopicAsset) {
                TopicAsset topicAsset = (TopicAsset) asset;
                available = topicAsset.isPurchaseOrderFree(mContext) || topicAsset.isPurchaseOrderPremiumPurchased();
                item.setName(topicAsset.getTitle());
                item.setNavigationDestination("topic");
            } else {
                // Any asset that is not a TopicAsset reaches this cast, so the list must hold only
                // these two kinds or this line throws ClassCastException.
                AttachmentAsset attachmentAsset = (AttachmentAsset) asset;
                available = attachmentAsset.isPurchaseOrderFree(mContext) || attachmentAsset.isPurchaseOrderPremiumPurchased();
                item.setName(MediaHelper.getMediaTitle(attachmentAsset));
                item.setNavigationDestination("attachment");
                // Attachments also put the asset itself in the extra bundle under this key,
                // alongside the resource id.
                item.getExtraBundle().putParcelable("key_extra_bundle_asset", attachmentAsset);
            }
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(Html.fromHtml(item.getName() == null ? "" : item.getName(), Html.FROM_HTML_MODE_COMPACT));
            // Page rows never show a subtitle.
            holder.itemView.findViewById(R.id.subtitle).setVisibility(View.GONE);
            // The lock shows exactly when the click below would lead to the upgrade screen rather
            // than to the asset.
            holder.itemView.findViewById(R.id.lock).setVisibility(available ? View.GONE : View.VISIBLE);
            // Both available and item are captured per bind, so a recycled row acts on its current
            // asset.
            holder.itemView.setOnClickListener(v -> {
                if (available) {
                    FragmentFactory.setFragment((Activity) mContext, item);
                } else {
                    FragmentFactory.showUpgradeScreen(mContext);
                }
            });
        }
    }
}
