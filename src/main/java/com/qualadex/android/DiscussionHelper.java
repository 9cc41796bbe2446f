package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.sync.BackendClient;

import java.io.IOException;

/**
 * Loads an asset's discussion (comments and replies) from the backend.
 */
public class DiscussionHelper {

    /**
     * Blocking. The flat list of comments of the asset; empty when the backend cannot be reached.
     */
    @NonNull
    public static ResponseData<DiscussionAsset> loadAssetDiscussions(Context context, int assetId, String assetType) {
        ResponseData<DiscussionAsset> responseData = new ResponseData<>();
        try {
            BackendClient.Response response = BackendClient.request(context, "GET",
                    "discussions?asset_type=" + assetType + "&asset_id=" + assetId, null, null);
            // A failed response or a body that is not an array leaves the list empty, the same as
            // an unreachable backend.
            if (response.isSuccessful() && response.body.isJsonArray()) {
                for (JsonElement element : response.body.getAsJsonArray()) {
                    responseData.getAssets().add(AssetFactory.GSON.fromJson(element, DiscussionAsset.class));
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here; the partly filled or empty list is still returned.
            Debug.v("Discussions unreachable: %s", e.getMessage());
        }
        return responseData;
    }
}
