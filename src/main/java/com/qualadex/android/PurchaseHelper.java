package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.JsonObject;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.BackendClient;
import com.qualadex.android.sync.SyncUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Play Billing glue: builds the billing queries and flows for the purchase orders, and records a
 * purchase Play reports as a purchase receipt of the active user with the backend.
 */
public final class PurchaseHelper {

    /**
     * A single thread: receipts are posted one at a time, in the order processPurchase queued
     * them, off the caller's thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PurchaseHelper() {
    }

    /**
     * The Play product type the purchase orders of the type are sold as: subscriptions for
     * "Subscription" and "Tiered Subscription", one-time products for "Tiered Pricing"; null for
     * any other type.
     */
    @Nullable
    private static String getProductType(@Nullable String purchaseOrderTypeName) {
        // A null type name fails both equals calls and yields null.
        if ("Subscription".equals(purchaseOrderTypeName) || "Tiered Subscription".equals(purchaseOrderTypeName)) {
            return BillingClient.ProductType.SUBS;
        } else if ("Tiered Pricing".equals(purchaseOrderTypeName)) {
            return BillingClient.ProductType.INAPP;
        }
        return null;
    }

    /**
     * The product details query for the orders' Google product ids; null when the type sells
     * nothing on Play or no order has a product id.
     */
    @Nullable
    public static QueryProductDetailsParams buildQueryProductDetailsParams(@NonNull ArrayList<PurchaseOrderAsset> purchaseOrderAssets,
                                                                           String purchaseOrderTypeName) {
        String productType = getProductType(purchaseOrderTypeName);
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (PurchaseOrderAsset purchaseOrderAsset : purchaseOrderAssets) {
            // Null orders and orders without a Google product id are skipped; a null product type
            // adds nothing, so the result is null.
            if (productType != null && purchaseOrderAsset != null && !TextUtils.isEmpty(purchaseOrderAsset.getGoogleProductId())) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(purchaseOrderAsset.getGoogleProductId())
                        .setProductType(productType)
                        .build());
            }
        }
        Debug.v("productType: %s, products: %d", productType, products.size());
        if (products.isEmpty()) {
            return null;
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    /**
     * The product of a billing flow; a subscription is bought with the offer
     * {@link SubscriptionHelper.Details} picks (the free trial when there is one).
     */
    public static BillingFlowParams.ProductDetailsParams buildProductDetailsParams(@NonNull ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // A null offer token leaves it unset, as for one-time products.
        String offerToken = new SubscriptionHelper.Details(productDetails).offerToken;
        if (offerToken != null) {
            builder.setOfferToken(offerToken);
        }
        return builder.build();
    }

    /**
     * The update that replaces the user's current subscription (the order as
     * {@link SubscriptionHelper#getCurrentlySubscribedPurchaseOrder} loads it, with the token of
     * its purchase); null when there is no old order or its purchase token is unknown.
     */
    @Nullable
    public static BillingFlowParams.SubscriptionUpdateParams buildSubscriptionUpdateParams(@Nullable PurchaseOrderAsset oldPurchaseOrder) {
        // A null order is logged as "null".
        if (oldPurchaseOrder == null || TextUtils.isEmpty(oldPurchaseOrder.getPurchaseToken())) {
            Debug.v("No purchase token for purchase order %s", oldPurchaseOrder);
            return null;
        }
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseOrder.getPurchaseToken())
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build();
    }

    /**
     * The billing flow for one product, switching from the old subscription when update params
     * are given.
     */
    @Nullable
    public static BillingFlowParams buildBillingFlowParams(@Nullable BillingFlowParams.ProductDetailsParams productDetailsParams,
                                                           @Nullable BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        if (productDetailsParams == null) {
            return null;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams));
        if (subscriptionUpdateParams != null) {
            builder.setSubscriptionUpdateParams(subscriptionUpdateParams);
        }
        return builder.build();
    }

    /**
     * The owned purchases query for the product type of the purchase order type; null when the
     * type sells nothing on Play.
     */
    @Nullable
    public static QueryPurchasesParams buildQueryPurchasesParamsWithPurchaseType(String purchaseOrderTypeName) {
        String productType = getProductType(purchaseOrderTypeName);
        return productType != null ? buildQueryPurchasesParamsWithProductType(productType) : null;
    }

    public static QueryPurchasesParams buildQueryPurchasesParamsWithProductType(String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    public static String getProductIdFromPurchase(@NonNull Purchase purchase) {
        List<String> products = purchase.getProducts();
        // Only the first product is matched; a purchase with none gives "".
        return products.isEmpty() ? "" : products.get(0);
    }

    /**
     * Handles a purchase Play reports. It is valid when it is paid (not pending), someone is
     * signed in and its product is one of the purchase orders; then it is acknowledged with Play
     * (once) and sent to the backend as a purchase receipt of the active user, in the background,
     * and the stored receipts are refreshed from the backend.
     *
     * @param extras  the upgrade screen's navigation extras, tracked with the purchase; may be null.
     * @param restore true for a purchase the user already owns (checked at start-up): it is sent
     *                only when no receipt of its purchase order is stored yet.
     * @return true when the purchase is valid.
     */
    public static boolean processPurchase(Context context, BillingClient billingClient, @Nullable Purchase purchase,
                                          @Nullable Bundle extras, boolean restore) {
        Debug.v("purchase: %s, restore: %b", purchase, restore);
        // Pending or otherwise unpaid purchases are neither acknowledged nor recorded.
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        String activeUser = UserHelper.getActiveUser(context);
        UserAsset userAsset = activeUser != null ? AssetHelper.loadUser(context, activeUser) : null;
        PurchaseOrderAsset purchaseOrderAsset = loadPurchaseOrder(context, getProductIdFromPurchase(purchase));
        // Rejected purchases are not acknowledged, and Play refunds purchases left unacknowledged
        // for three days.
        if (userAsset == null || purchaseOrderAsset == null) {
            Debug.v("Invalid purchase: user %s, purchase order %s", activeUser, purchaseOrderAsset);
            return false;
        }

        // Acknowledging comes before the restore check, so a restored but unacknowledged purchase
        // still gets acknowledged. The call is asynchronous and its result is only logged.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    billingResult -> Debug.v("Acknowledge response: %d", billingResult.getResponseCode()));
        }

        // A restore whose order already has a stored receipt is valid but is neither tracked nor
        // sent again.
        if (restore && AssetHelper.loadPurchaseReceiptCatalog(context, purchaseOrderAsset.getId(), false) != null) {
            return true;
        }

        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
        properties.put(context.getString(R.string.property_product_id), purchaseOrderAsset.getGoogleProductId());
        properties.put(context.getString(R.string.property_order_id), purchase.getOrderId());
        if (extras != null) {
            // Extras are added after the purchase properties, so an extra with the same key
            // overwrites one.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Null values are skipped (showUpgradeScreen puts null source fields).
                if (value != null) {
                    properties.put(key, value.toString());
                }
            }
        }
        Analytics.trackEvent(context.getString(R.string.event_recorded_purchase), properties);

        JsonObject receipt = new JsonObject();
        receipt.addProperty("purchase_order_id", purchaseOrderAsset.getId());
        receipt.addProperty("expires_at", 0);
        receipt.addProperty("product_id", purchaseOrderAsset.getGoogleProductId());
        receipt.addProperty("order_id", purchase.getOrderId());
        receipt.addProperty("purchase_token", purchase.getPurchaseToken());
        // The application context keeps the background task from holding an activity.
        Context appContext = context.getApplicationContext();
        // This runs after the method returns, so true means queued, not stored.
        EXECUTOR.execute(() -> {
            try {
                BackendClient.Response response = BackendClient.request(appContext, "POST",
                        "users/" + userAsset.getId() + "/purchase_receipts",
                        UserHelper.getAuthenticationToken(appContext, userAsset), receipt);
                // Any response code is only logged; stored receipts are refreshed whether or not
                // the POST succeeded.
                Debug.v("Receipt response: %d", response.code);
                SyncUtils.downloadStates(appContext, userAsset, PurchaseReceiptAsset.class);
            } catch (IOException e) {
                // A network failure also skips the refresh of stored receipts.
                Debug.v("Receipt not sent: %s", e);
            }
        });
        return true;
    }

    @Nullable
    private static PurchaseOrderAsset loadPurchaseOrder(Context context, String googleProductId) {
        // The cursor is closed by try-with-resources, and a null cursor is allowed there.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.CONTENT_URI, null,
                "google_product_id = ?", new String[]{googleProductId}, null)) {
            // Only the first matching row is used; no match gives null.
            return (cursor != null && cursor.moveToFirst()) ? new PurchaseOrderAsset(cursor) : null;
        }
    }
}
