/*
 * Binds a list of marquee entries, given at construction, to slides. Each slide has an image, a
 * title and HTML-rendered text. There is no update method, so the list passed in is the one shown.
 * Images load through Glide from each entry's URL when one is present.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageMarqueeAsset;

import java.util.List;

/**
 * Pages of a catalog page's marquee: one benefit each (image, title, text).
 */
public class CatalogMarqueeAdapter extends RecyclerView.Adapter<CatalogMarqueeAdapter.SlideHolder> {

    private final Context mContext;
    /**
     * Kept as given; the count and each slide come straight from this list.
     */
    private final List<CatalogPageMarqueeAsset> mMarqueeAssets;

    static class SlideHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView text;

        SlideHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
        }
    }

    public CatalogMarqueeAdapter(@NonNull Context context, @NonNull List<CatalogPageMarqueeAsset> marqueeAssets) {
        mContext = context;
        mMarqueeAssets = marqueeAssets;
    }

    @Override
    public int getItemCount() {
        return mMarqueeAssets.size();
    }

    @NonNull
    @Override
    public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SlideHolder(LayoutInflater.from(mContext).inflate(R.layout.catalog_marquee_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SlideHolder holder, int position) {
        CatalogPageMarqueeAsset asset = mMarqueeAssets.get(position);
        holder.title.setText(asset.getTitle());
        // A null text becomes an empty string before HTML parsing, so the view is emptied rather
        // than keeping a recycled slide's text.
        holder.text.setText(Html.fromHtml(asset.getText() == null ? "" : asset.getText(), Html.FROM_HTML_MODE_LEGACY));
        // Clearing before loading stops an older load from landing in this recycled image view,
        // and blanks the image when there is no URL.
        Glide.with(mContext).clear(holder.image);
        if (!TextUtils.isEmpty(asset.getImageUrl())) {
            Glide.with(mContext).load(asset.getImageUrl()).into(holder.image);
        }
    }
}
