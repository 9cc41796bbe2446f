/*
 * Models a navigation item that is either read from a cursor or copied from another item. It
 * carries a destination string, the resource it opens and a Bundle of extras. The extras are not a
 * column: they travel only through a Parcel, written and read by the two overridden parcel hooks.
 * The Bundle is created lazily on first access, so callers always get a non-null one.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

/**
 * One item of a navigation group: a destination (see {@link NavigationDestination}) with the id
 * of the resource it opens, and extras handed on to the screen it opens.
 */
public class NavigationItemAsset extends BaseAsset {

    private String name;
    private int resourceId;
    /**
     * Defaults to the empty string. setNavigationDestination can still store null, and
     * getNavigationDestination turns that back into "", so the NavigationDestination checks never
     * receive null.
     */
    private String navigationDestination = "";
    private int navigationGroupId;
    private int sortOrder;
    private String extraSource;
    private int purchasedAssetsCount;
    private int totalAssetsCount;
    private transient Bundle extraBundle;

    public NavigationItemAsset() {
    }

    public NavigationItemAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    /**
     * A copy of the source, extras included.
     */
    public NavigationItemAsset(Context context, NavigationItemAsset source) {
        this();
        id = source.id;
        type = source.type;
        purchaseOrderFree = source.purchaseOrderFree;
        purchaseOrderPremiumPurchased = source.purchaseOrderPremiumPurchased;
        name = source.name;
        resourceId = source.resourceId;
        navigationDestination = source.navigationDestination;
        navigationGroupId = source.navigationGroupId;
        sortOrder = source.sortOrder;
        extraSource = source.extraSource;
        purchasedAssetsCount = source.purchasedAssetsCount;
        totalAssetsCount = source.totalAssetsCount;
        // Copies through getExtraBundle, which first gives the source an empty Bundle if it had
        // none. new Bundle(Bundle) copies the mappings, so adding or removing keys on one item
        // leaves the other alone, while the values themselves stay shared.
        extraBundle = new Bundle(source.getExtraBundle());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    @NonNull
    public String getNavigationDestination() {
        return navigationDestination != null ? navigationDestination : "";
    }

    public void setNavigationDestination(String navigationDestination) {
        this.navigationDestination = navigationDestination;
    }

    public int getNavigationGroupId() {
        return navigationGroupId;
    }

    public String getExtraSource() {
        return extraSource;
    }

    public int getPurchasedAssetsCount() {
        return purchasedAssetsCount;
    }

    public void setPurchasedAssetsCount(int purchasedAssetsCount) {
        this.purchasedAssetsCount = purchasedAssetsCount;
    }

    public int getTotalAssetsCount() {
        return totalAssetsCount;
    }

    public void setTotalAssetsCount(int totalAssetsCount) {
        this.totalAssetsCount = totalAssetsCount;
    }

    @NonNull
    public Bundle getExtraBundle() {
        if (extraBundle == null) {
            extraBundle = new Bundle();
        }
        return extraBundle;
    }

    @Override
    protected void writeExtraToParcel(@NonNull Parcel dest) {
        // Writes the lazily created Bundle, which is never null. readExtraFromParcel must consume
        // exactly this one value, because a Parcel is read back in the order it was written.
        dest.writeBundle(getExtraBundle());
    }

    @Override
    protected void readExtraFromParcel(@NonNull Parcel source) {
        // Passing this class's loader lets the Bundle unmarshal app-defined Parcelable values
        // stored in the extras.
        extraBundle = source.readBundle(NavigationItemAsset.class.getClassLoader());
    }
}
