package com.qualadex.android.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A page of the catalog offering one product: hero image, description, marquee, rating and
 * reviews, and the purchase order that unlocks it.
 */
public class CatalogPageAsset extends BaseAsset {

    private String title;
    private String heroImageUrl;
    private String iconUrl;
    private String description;
    /**
     * Read with getFloat; 0 when the column is absent.
     */
    private float rating;
    private String enableButtonText;
    /**
     * 0 when the column is absent or NULL, because a primitive int keeps its default.
     */
    private int purchaseOrderId;
    /**
     * readCursor never fills either list, so both start empty and are never null.
     */
    private ArrayList<CatalogPageMarqueeAsset> marqueeAssets = new ArrayList<>();
    private ArrayList<CatalogPageReviewAsset> reviewAssets = new ArrayList<>();
    private int dashboardId;
    /**
     * Read from an integer column. setEnabled changes only this object.
     */
    private boolean enabled;

    public CatalogPageAsset() {
    }

    public CatalogPageAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getTitle() {
        return title;
    }

    public String getHeroImageUrl() {
        return heroImageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public float getRating() {
        return rating;
    }

    public String getEnableButtonText() {
        return enableButtonText;
    }

    public int getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public ArrayList<CatalogPageMarqueeAsset> getMarqueeAssets() {
        return marqueeAssets;
    }

    public ArrayList<CatalogPageReviewAsset> getReviewAssets() {
        return reviewAssets;
    }

    /**
     * The dashboard the add-on opens.
     */
    public int getDashboardId() {
        return dashboardId;
    }

    /**
     * True when the user added the add-on (and did not disable it since).
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
