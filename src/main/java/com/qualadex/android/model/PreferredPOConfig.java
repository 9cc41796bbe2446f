package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The purchase order to offer first on an upgrade screen (product var JSON, e.g.
 * onboarding_upgrade_screen); purchase_order_id 0 means none.
 */
public class PreferredPOConfig extends BaseAsset {

    public int purchase_order_id;
    /**
     * Gson reads this from "list_attachment_id"; purchase_order_id matches its key as named.
     */
    @SerializedName("list_attachment_id")
    public int listAttachmentId;
}
