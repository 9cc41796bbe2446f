package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A purchase the user made of a purchase order; expiresAt in epoch ms, 0 when it never expires.
 */
public class PurchaseReceiptAsset extends BaseAsset {

    private String userId;
    private int purchaseOrderId;
    private long expiresAt;
    private String purchaseToken;

    public PurchaseReceiptAsset() {
    }

    public PurchaseReceiptAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public int getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public long getExpiresAt() {
        // Check for 0 before comparing with the current time in ms, or a receipt that never
        // expires reads as expired.
        return expiresAt;
    }

    /**
     * The Play token of the purchase, kept so a subscription can be switched to another plan.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }
}
