package com.qualadex.android.model;

import android.database.Cursor;

import com.android.billingclient.api.ProductDetails;

/**
 * Something the user can buy (a subscription plan, a tier, a one-time upgrade), sold on Play
 * under its Google product id. Equal by id, so loads of the same order compare equal.
 */
public class PurchaseOrderAsset extends BaseAsset {

    private String name;
    private String googleProductId;
    private String purchaseOrderTypeName;
    private String upgradeImageUrl;
    private String descriptionHtml;
    private String taglineHtml;
    /**
     * transient: the product details and the token are not in JSON and stay null until set at run
     * time.
     */
    private transient ProductDetails productDetails;
    private transient String purchaseToken;

    public PurchaseOrderAsset() {
    }

    public PurchaseOrderAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public String getGoogleProductId() {
        return googleProductId;
    }

    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }

    public String getUpgradeImageUrl() {
        return upgradeImageUrl;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getTaglineHtml() {
        return taglineHtml;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: product details and token are ignored, and a subclass instance with
        // the same id is equal too.
        return o instanceof PurchaseOrderAsset && ((PurchaseOrderAsset) o).id == id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, so orders work as map keys and in
        // sets.
        return id;
    }

    /**
     * The Play token of the active user's purchase of this order, when it was loaded as the
     * user's current plan; else null.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
