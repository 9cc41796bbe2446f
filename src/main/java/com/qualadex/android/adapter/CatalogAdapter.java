/*
 * Flattens catalog sections into one RecyclerView list with two row kinds. A header row holds a
 * section title; an add-on row has an icon, title, rating and buttons. updateData rebuilds the
 * flat list from (title, add-ons) pairs, and getItemViewType tells rows apart by whether the entry
 * is a String. For each add-on, CatalogHelper decides from the add-on and the current time whether
 * the action button acts as Open, in which case a Manage button also shows. Otherwise the button
 * acts as Add and is given the host callback. Every navigation path builds a navigation item for
 * FragmentFactory, which needs an Activity context.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.Callback;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.UserProfileCatalogFragment;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The catalog home: each section's title followed by its add-ons. A row opens the add-on's page;
 * its button adds the add-on (then asks the host to reload through the callback) or opens it, and
 * an added add-on has a button to manage it.
 */
public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types for section titles and add-on rows. onCreateViewHolder inflates a plain header
     * holder for the first and a PageHolder for the second.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_PAGE = 1;

    private final Context mContext;
    /**
     * Not called here; it is only passed on to CatalogHelper's Add listener.
     */
    private final Callback mCallback;
    /**
     * Rows in order: a String is a section title, a CatalogPageAsset an add-on.
     */
    private final ArrayList<Object> mRows = new ArrayList<>();

    /**
     * Holds one add-on row's views, looked up once per inflated view so that binding does no
     * lookups.
     */
    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final RatingBar rating;
        final Button buttonAction;
        final Button buttonManage;

        PageHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            rating = itemView.findViewById(R.id.rating_value);
            buttonAction = itemView.findViewById(R.id.button_action);
            buttonManage = itemView.findViewById(R.id.button_manage);
        }
    }

    public CatalogAdapter(@NonNull Context context, @NonNull Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void updateData(@NonNull ArrayList<Pair<String, ArrayList<CatalogPageAsset>>> dataLoaderPairs) {
        // Clearing first makes each call replace the rows rather than append. An empty list of
        // pairs leaves no rows at all.
        mRows.clear();
        for (Pair<String, ArrayList<CatalogPageAsset>> section : dataLoaderPairs) {
            // For example, pairs ("New", [A, B]) and ("Top", [C]) give the rows "New", A, B,
            // "Top", C, five in all.
            mRows.add(section.first);
            mRows.addAll(section.second);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on mRows holding only Strings and CatalogPageAssets, which is how updateData
        // builds it.
        return mRows.get(position) instanceof String ? VIEW_TYPE_SECTION : VIEW_TYPE_PAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_TYPE_SECTION) {
            // An empty anonymous holder is enough, because binding finds the title view by id each
            // time.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.catalog_section_header, parent, false)) { };
        }
        return new PageHolder(inflater.inflate(R.layout.catalog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = mRows.get(position);
        if (row instanceof String) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText((String) row);
            // Header rows have no listener or buttons to bind.
            return;
        }
        CatalogPageAsset asset = (CatalogPageAsset) row;
        PageHolder pageHolder = (PageHolder) holder;
        pageHolder.title.setText(asset.getTitle());
        pageHolder.rating.setRating(asset.getRating());
        // Clearing first stops an earlier or pending load for a recycled holder from showing in
        // this row. It also leaves the icon blank when the add-on has no icon URL.
        Glide.with(mContext).clear(pageHolder.icon);
        if (!TextUtils.isEmpty(asset.getIconUrl())) {
            Glide.with(mContext).load(asset.getIconUrl()).into(pageHolder.icon);
        }

        pageHolder.itemView.setOnClickListener(v -> {
            NavigationItemAsset item = new NavigationItemAsset();
            item.setNavigationDestination("catalog_page");
            item.setName(asset.getTitle());
            item.setResourceId(asset.getId());
            FragmentFactory.setFragment((Activity) mContext, item);
        });

        // These properties name the add-on and the catalog home as the source, and are passed to
        // whichever button listener is set below.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_add_on_id), String.valueOf(asset.getId()));
        properties.put(mContext.getString(R.string.property_add_on_name), asset.getTitle());
        properties.put(mContext.getString(R.string.property_source_type), mContext.getString(R.string.value_catalog_home_page));

        // The current time is part of the decision, so the same add-on can bind differently on a
        // later bind.
        boolean opened = CatalogHelper.displayActionButtonAsOpenButton(asset, System.currentTimeMillis());
        // Visibility is decided apart from the button's role, so a hidden action button still gets
        // its text and listener.
        pageHolder.buttonAction.setVisibility(CatalogHelper.displayActionButton(asset) ? View.VISIBLE : View.GONE);
        // Manage appears only when the action button takes its Open role.
        pageHolder.buttonManage.setVisibility(opened ? View.VISIBLE : View.GONE);
        if (opened) {
            pageHolder.buttonAction.setText(R.string.catalog_button_open);
            pageHolder.buttonAction.setOnClickListener(CatalogHelper.createActionButtonOnClickListenerOpen(mContext, asset, properties));
            pageHolder.buttonManage.setOnClickListener(v -> {
                NavigationItemAsset item = new NavigationItemAsset();
                item.setNavigationDestination("user_profile_catalog");
                item.setName(asset.getTitle());
                item.getExtraBundle().putParcelable(UserProfileCatalogFragment.KEY_CATALOG, asset);
                FragmentFactory.setFragment((Activity) mContext, item);
            });
        } else {
            // Falls back to the default Add label when the add-on supplies no button text of its
            // own.
            pageHolder.buttonAction.setText(TextUtils.isEmpty(asset.getEnableButtonText())
                    ? mContext.getString(R.string.catalog_button_add) : asset.getEnableButtonText());
            pageHolder.buttonAction.setOnClickListener(
                    CatalogHelper.createActionButtonOnClickListenerAdd(mContext, asset, properties, mCallback));
        }
    }
}
