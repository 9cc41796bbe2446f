/*
 * Holds one named grouping, read from a database row through the inherited readCursor, with the
 * assets that callers attach to it later through setAssets.
 */
package com.qualadex.android.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A named group of assets, e.g. one tab of an asset tray.
 */
public class GroupingAsset extends BaseAsset {

    private String name;
    private String assetAssociationDisplayType;
    /**
     * Transient, so Java serialization and Gson's default settings skip it. It starts as an empty
     * list, so getAssets returns a non-null list unless null is passed to setAssets.
     */
    private transient ArrayList<? extends BaseAsset> assets = new ArrayList<>();

    public GroupingAsset() {
    }

    public GroupingAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public String getAssetAssociationDisplayType() {
        return assetAssociationDisplayType;
    }

    public ArrayList<? extends BaseAsset> getAssets() {
        return assets;
    }

    public void setAssets(ArrayList<? extends BaseAsset> assets) {
        this.assets = assets;
    }
}
