/*
 * Builds a snapshot of what the active user owns by reading each of that user's stored purchase
 * receipts, looking up the receipt's purchase order, and sorting the order into an in-force or an
 * expired list while gathering the features that in-force orders unlock. One lazily created
 * instance holds the latest snapshot: getInstance builds it once, and recreateNow must be called
 * again to pick up new receipts or a change of active user. Each rebuild replaces the snapshot as
 * a whole, so callers still holding an older PurchaseData keep the previous view.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * What the active user has bought, worked out from its purchase receipts: the purchase orders
 * still in force, the expired ones, and the features the ones in force unlock.
 */
public final class PurchaseOrderHelper {

    private static PurchaseOrderHelper sInstance;

    private final Context mContext;
    private PurchaseData mPurchaseData = new PurchaseData();

    private PurchaseOrderHelper(Context context) {
        // The application context is kept because this single instance lives as long as the
        // process.
        mContext = context.getApplicationContext();
    }

    public static synchronized PurchaseOrderHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PurchaseOrderHelper(context);
            // The first caller runs all the receipt queries on its own thread, since the snapshot
            // is built inside getInstance.
            sInstance.recreateNow();
        }
        return sInstance;
    }

    /**
     * Rebuilds the purchase data from the stored receipts of the active user.
     */
    public synchronized void recreateNow() {
        // Filled locally and assigned only at the end; with no active user it stays empty and
        // still replaces the previous data.
        PurchaseData purchaseData = new PurchaseData();
        String activeUser = UserHelper.getActiveUser(mContext);
        if (activeUser != null) {
            long now = System.currentTimeMillis();
            ContentResolver contentResolver = mContext.getContentResolver();
            try (Cursor receipts = contentResolver.query(DatabaseContract.PurchaseReceipts.CONTENT_URI, null,
                    "user_id = ?", new String[]{activeUser}, null)) {
                while (receipts != null && receipts.moveToNext()) {
                    PurchaseReceiptAsset receipt = new PurchaseReceiptAsset(receipts);
                    try (Cursor purchaseOrders = contentResolver.query(DatabaseContract.PurchaseOrders.CONTENT_URI, null,
                            "id = ?", new String[]{String.valueOf(receipt.getPurchaseOrderId())}, null)) {
                        // A receipt whose purchase order row is missing is skipped and counted
                        // nowhere.
                        if (purchaseOrders == null || !purchaseOrders.moveToFirst()) {
                            continue;
                        }
                        PurchaseOrderAsset purchaseOrder = new PurchaseOrderAsset(purchaseOrders);
                        // An expiry of 0 means the receipt never expires; otherwise it is compared
                        // with currentTimeMillis, so expiresAt 1000 with now 2000 is expired,
                        // while an expiry equal to now still counts as in force.
                        if (receipt.getExpiresAt() != 0 && receipt.getExpiresAt() < now) {
                            purchaseData.expiredPurchaseOrderAssets.add(purchaseOrder);
                        } else {
                            purchaseData.purchasedPurchaseOrderAssets.add(purchaseOrder);
                            // The features column lists what the purchase order unlocks, comma separated.
                            String features = purchaseOrders.getString(purchaseOrders.getColumnIndexOrThrow("features"));
                            if (!TextUtils.isEmpty(features)) {
                                for (String feature : features.split(",")) {
                                    // For "quiz, stats" this adds "quiz" and "stats"; the set
                                    // drops features repeated across orders.
                                    purchaseData.purchasedFeatures.add(feature.trim());
                                }
                            }
                        }
                    }
                }
            }
        }
        Debug.v("purchased: %d, expired: %d, features: %s", purchaseData.purchasedPurchaseOrderAssets.size(),
                purchaseData.expiredPurchaseOrderAssets.size(), purchaseData.purchasedFeatures);
        mPurchaseData = purchaseData;
    }

    public synchronized PurchaseData getPurchaseData() {
        return mPurchaseData;
    }

    public static class PurchaseData {
        public final ArrayList<PurchaseOrderAsset> purchasedPurchaseOrderAssets = new ArrayList<>();
        public final ArrayList<PurchaseOrderAsset> expiredPurchaseOrderAssets = new ArrayList<>();
        public final HashSet<String> purchasedFeatures = new HashSet<>();
    }
}
