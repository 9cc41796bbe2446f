package com.qualadex.android;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds assets from the JSON the server and the content send (snake case names, e.g.
 * checklist_id_priority or purchase_order_id).
 */
public class AssetFactory {

    /**
     * This shared instance maps a Java field such as checklistIdPriority to the JSON name
     * checklist_id_priority. AssetHelper also uses it for the checklist state's id arrays.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * @throws com.google.gson.JsonSyntaxException when the JSON does not fit the asset class.
     */
    public static <T> T createAssetFromResponse(Class<T> assetClass, String json) {
        return GSON.fromJson(json, assetClass);
    }
}
