/*
 * Shows one purchase-order tier as an upgrade page: an optional image, description and tagline
 * HTML, and a buy button labelled with the store price. newInstance packs the tier asset,
 * navigation item and position into arguments, and onCreate unpacks them and appends the asset to
 * the inherited mPurchaseOrderAssets collection. onViewCreated fills the views, sets the button
 * from the asset's current ProductDetails and, when the inherited billing client is ready, calls
 * getProductInfos. onPurchaseInfoReady repeats the button update. Position 0 marks the owned tier,
 * which hides the buy button and shows a current-version tagline instead of the asset's own.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.ui.ContentWebView;

import java.util.HashMap;

@SuppressWarnings({"unused"})
public class UpgradeOptionFragment extends BaseUpgradeFragment {
    // Bundle key shared by the creation arguments and the saved instance state, so one name serves
    // both reads in onCreate.
    private static final String KEY_POSITION = "key_position";

    // Position value for the tier the user already owns; onViewCreated hides the buy button and
    // swaps in the current-version tagline for it.
    public static final int PURCHASE_ORDER_POSITION_OWNED = 0;
    public static final int PURCHASE_ORDER_POSITION_STANDALONE = -1;

    // Index of this tier, taken from the arguments and then overwritten by saved state when the
    // fragment is recreated; only the value 0 changes behaviour here.
    private int mPosition;
    // Tier shown by this fragment; it stays null when there were no arguments, and onViewCreated
    // then leaves the views unfilled.
    private PurchaseOrderAsset mPurchaseOrderAsset;

    private ImageView mUpgradeImageView;
    private ContentWebView mDescriptionHtml;
    private ContentWebView mTaglineHtml;
    private Button mBuyButton;

    @Override
    public String getPurchaseOrderTypeName() {
        return "Tiered Pricing";
    }

    @Override
    public void onClick(View view) {
        Debug.v("id: %d", view.getId());
        // The buy button buys this fragment's tier; every other click routed here, including the
        // nrn_btn listener set in onViewCreated, falls through to the base class handler.
        if (view.getId() == R.id.buy_button) {
            onBuyButtonClick(mPurchaseOrderAsset);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt(KEY_POSITION);
            // Read under the literal key "key_id", which must match newInstance; the asset is also
            // appended to the inherited mPurchaseOrderAssets collection.
            mPurchaseOrderAsset = args.getParcelable("key_id");
            mPurchaseOrderAssets.add(mPurchaseOrderAsset);
        }

        // Saved state is read after the arguments, so a saved position wins over the one passed to
        // newInstance.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(KEY_POSITION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Debug.v();

        mainView = inflater.inflate(R.layout.fragment_upgrade_option, container, false);
        return mainView;
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();
        updateButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With an asset, logs a screen view on each resume, carrying the tier id and name plus
        // extras from the inherited navigationItemAsset.
        if (mPurchaseOrderAsset != null) {
            // Tracking Purchase Order Viewed Screen
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put(getString(R.string.property_purchase_order_id),
                    String.valueOf(mPurchaseOrderAsset.getId()));
            eventProperties.put(getString(R.string.property_purchase_order_name),
                    mPurchaseOrderAsset.getName());
            Utils.addBundleExtras(navigationItemAsset, eventProperties);
            Analytics.trackEvent(getString(R.string.event_viewed_upgrade_screen), eventProperties);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Debug.v();
        // Only the position is saved; the asset is read again from the arguments.
        outState.putInt(KEY_POSITION, mPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mUpgradeImageView = view.findViewById(R.id.upgrade_image);
        // Hidden until an image URL is found below, so a tier without one shows no image slot.
        mUpgradeImageView.setVisibility(View.GONE);
        mDescriptionHtml = view.findViewById(R.id.description_html);
        mTaglineHtml = view.findViewById(R.id.tagline_html);
        mBuyButton = view.findViewById(R.id.buy_button);
        mBuyButton.setOnClickListener(this);
        view.findViewById(R.id.nrn_btn).setOnClickListener(this);

        // Without an attached fragment or an asset the views stay unfilled, but product info is
        // still requested when billing is ready.
        if (!isAdded() || mPurchaseOrderAsset == null) {
            if (mBillingClient.isReady()) {
                getProductInfos();
            }
            return;
        }

        view.setContentDescription(mPurchaseOrderAsset.getName());

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Display upgrade image.
        {
            // A null or empty URL leaves the image hidden; otherwise the URL is resolved through
            // Utils.getImagePathWithUrlAsDefault, loaded by Glide, and used raw as the content
            // description.
            final String imageUrl = mPurchaseOrderAsset.getUpgradeImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                String path = Utils.getImagePathWithUrlAsDefault(activityContext, imageUrl);
                Debug.v("Loading image: %s", path);
                mUpgradeImageView.setVisibility(View.VISIBLE);
                mUpgradeImageView.setContentDescription(imageUrl);
                Glide.with(activityContext)
                        .load(path)
                        .into(mUpgradeImageView);
            }
        }

        // Display description html
        {
            mDescriptionHtml.setContent(mPurchaseOrderAsset,
                    mPurchaseOrderAsset.getDescriptionHtml());
        }

        // Display tagline html
        {
            String html = mPurchaseOrderAsset.getTaglineHtml();

            // First tagline is special.
            if (mPosition == PURCHASE_ORDER_POSITION_OWNED) {
                mBuyButton.setVisibility(View.GONE);

                // Set text size to body text size.
                int pixelSize = activityContext.getResources().getDimensionPixelSize(R.dimen.text_copy);
                // Converts the body-text dimension from pixels to sp with truncation; for example
                // 32 px at a scaledDensity of 2.0 gives 16 sp.
                int textSizeSp = (int) (pixelSize / displayMetrics.scaledDensity);
                mTaglineHtml.setTextSize(textSizeSp);

                // Set tagline to "current version" HTML.
                html = getString(R.string.current_version_html);
            }

            // Display tagline HTML content.
            {
                // Change tagline text color to match primary text color.
                String colorHex = "#%06X";

                // Masking drops the alpha byte so "#%06X" yields six hex digits; for example
                // 0xFF212121 becomes 0x212121 and formats as "#212121".
                int color = ContextCompat.getColor(activityContext, R.color.text_primary)
                        & 0x00FFFFFF;

                String colorName = String.format(colorHex, color);

                mTaglineHtml.setTextColor(colorName);

                mTaglineHtml.setContent(mPurchaseOrderAsset, html);
            }
        }

        // Sets the button from any product details the asset already holds, then requests product
        // info if billing is ready.
        updateButtonState();

        if (mBillingClient.isReady()) {
            getProductInfos();
        }
    }

    private void updateButtonState() {
        // Returns early when detached, because getString below needs the fragment attached to a
        // host.
        if (!isAdded()) {
            return;
        }

        // Update price + availability.
        ProductDetails productDetails = mPurchaseOrderAsset.getProductDetails();
        // Any missing piece (no ProductDetails, no one-time offer, or an empty formatted price)
        // shows the not-available text and disables the button; otherwise the formatted price
        // becomes the label and the button is enabled.
        if (productDetails == null
                || productDetails.getOneTimePurchaseOfferDetails() == null
                || TextUtils.isEmpty(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice())) {
            mBuyButton.setText(getString(R.string.not_available));
            mBuyButton.setEnabled(false);
        } else {
            String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            mBuyButton.setText(formattedPrice);
            mBuyButton.setEnabled(true);
        }
    }

    /**
     * Creates a new fragment instance of this type.
     *
     * @return new fragment instance
     */
    public static UpgradeOptionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                    @NonNull PurchaseOrderAsset purchaseOrderAsset,
                                                    int position) {
        Debug.v(purchaseOrderAsset);
        UpgradeOptionFragment fragment = new UpgradeOptionFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_id", purchaseOrderAsset);
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }
}
