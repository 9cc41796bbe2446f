package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A list of assets answered by the server.
 */
public class ResponseData<T> {

    /**
     * Empty until set, so a response without assets lists nothing.
     */
    private ArrayList<T> assets = new ArrayList<>();

    public ArrayList<T> getAssets() {
        return assets;
    }

    public void setAssets(ArrayList<T> assets) {
        this.assets = assets;
    }
}
