/*
 * Drives a subscription upgrade screen on top of the Play Billing client. onCreate builds the
 * client with this fragment as both its purchase listener and its connection listener, then starts
 * the connection. When setup succeeds, getProductInfos fetches product details for
 * mPurchaseOrderAssets, attaches them to the matching orders and posts onPurchaseInfoReady to the
 * subclass. A buy click launches the billing flow through purchaseItem. The result arrives in
 * onPurchasesUpdated, which validates purchases via PurchaseHelper; on success,
 * onPurchaseCompleted refreshes user and receipt states on a worker thread and resets the
 * activity.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the purchase type name and react once product details are attached; this class
 * handles connection, purchase launch, result handling and analytics.
 */
public abstract class BaseUpgradeFragment extends BaseFragment implements BillingClientStateListener, PurchasesUpdatedListener {

    public static final String ARGS_PURCHASE_ORDER = "args_purchase_order";
    static final String ARGS_ACTIVE_PURCHASE_ORDER = "args_active_purchase_order";

    /**
     * Orders offered on screen. getProductInfos attaches ProductDetails to them by Google product
     * id, and purchaseItem reads those details back, so an order is only purchasable after a
     * successful details query.
     */
    ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets = new ArrayList<>();
    BillingClient mBillingClient;
    /**
     * Only ever incremented, so reconnectClient starts at most two reconnections over the
     * fragment's life, shared between the disconnect callback and the purchase retry path.
     */
    private int mReconnectCount = 0;

    /**
     * Passed to PurchaseHelper when building both the product details query and the purchases
     * query, so it selects which purchases this screen looks at.
     */
    public abstract String getPurchaseOrderTypeName();
    /**
     * Posted after the details query returns whatever its response code, so implementations may
     * see orders that still have no ProductDetails.
     */
    public abstract void onPurchaseInfoReady();

    /**
     * Get all necessary product information
     */
    public void getProductInfos() {
        Debug.v("purchaseOrders: %s", mPurchaseOrderAssets);
        // With no orders nothing is queried, and onPurchaseInfoReady is never called.
        if (mPurchaseOrderAssets.size() == 0) {
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams = PurchaseHelper.buildQueryProductDetailsParams(mPurchaseOrderAssets, getPurchaseOrderTypeName());
        // If PurchaseHelper cannot build the query, the query is skipped and onPurchaseInfoReady
        // is never called.
        if (queryProductDetailsParams != null) {
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                // The callback can arrive after the fragment is detached; everything, including
                // the ready callback, is then skipped.
                if (isAdded()) {
                    int code = billingResult.getResponseCode();
                    Debug.v("Response code: %d", code);
                    StringBuilder stringBuilder = new StringBuilder();
                    if (code == BillingClient.BillingResponseCode.OK) {
                        // Each returned detail goes to the first order with the same Google
                        // product id; unmatched orders keep whatever details they had before.
                        for (ProductDetails productDetails : productDetailsList) {
                            stringBuilder.append(productDetails.toString()).append("; ");
                            for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                                if (productDetails.getProductId().equals(purchaseOrderAsset.getGoogleProductId())) {
                                    purchaseOrderAsset.setProductDetails(productDetails);
                                    break;
                                }
                            }
                        }
                    }
                    // The response code is appended even on failure, so analytics records failed
                    // queries with an empty detail list.
                    stringBuilder.append("Response code: ").append(code);

                    HashMap<String, String> props = new HashMap<>();
                    props.put(activityContext.getString(R.string.property_billing_raw_data), stringBuilder.toString());
                    Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_info_response), props);
                    // Handed to the handler rather than invoked inside the billing callback.
                    handler.post(this::onPurchaseInfoReady);
                }
            });
        }
    }

    /**
     * Start the purchase process for a provided subscription
     *
     * @param activity      Activity
     *
     * @param purchaseOrderAsset New PurchaseOrderAsset that user has chosen.
     * @param oldPurchaseOrder Can be null if user has not already subscribed to a tier. If not null, it means
     *                       that this is a request to switch to a different subscription.
     * @param reconnectOnFailure Will try to reconnect billing client once if the response code is SERVICE_DISCONNECTED
     */
    private void purchaseItem(@NonNull Activity activity, @NonNull PurchaseOrderAsset purchaseOrderAsset, @Nullable PurchaseOrderAsset oldPurchaseOrder, boolean reconnectOnFailure) {

        ProductDetails productDetails = purchaseOrderAsset.getProductDetails();
        Debug.v("productDetails: %s, purchaseOrderAsset: %s", productDetails, purchaseOrderAsset);

        // ensure we have product details
        if (productDetails == null || TextUtils.isEmpty(productDetails.getProductId()) || TextUtils.isEmpty(productDetails.getProductType())) {
            return;
        }

        BillingFlowParams.ProductDetailsParams productDetailsParams = PurchaseHelper.buildProductDetailsParams(productDetails);
        // Null when oldPurchaseOrder is null, which makes the flow a plain new purchase rather
        // than a subscription switch.
        BillingFlowParams.SubscriptionUpdateParams updateParams = PurchaseHelper.buildSubscriptionUpdateParams(oldPurchaseOrder);

        // make sure old subscription params are valid
        if (oldPurchaseOrder != null && updateParams == null) {
            Debug.v("Unable to change subscription. Missing old subscription data");
            Toast.makeText(activityContext, R.string.cannot_modify_subscription, Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams billingFlowParams = PurchaseHelper.buildBillingFlowParams(productDetailsParams, updateParams);
        // If no flow parameters can be built, nothing is launched and no launch analytics are
        // sent.
        if(billingFlowParams != null) {
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
            Debug.v("Launch billing response: %d", billingResult.getResponseCode());
            switch (billingResult.getResponseCode()) {
                // OK only means the flow opened; the purchase outcome arrives later in
                // onPurchasesUpdated.
                case BillingClient.BillingResponseCode.OK:
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    // The retry passes reconnectOnFailure as false, so a second disconnect during
                    // the retry ends the attempt instead of looping. It only runs if setup reports
                    // OK, and only if reconnectClient still has attempts left.
                    if (reconnectOnFailure) {
                        BillingClientStateListener stateListener = new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    purchaseItem(activity, purchaseOrderAsset, oldPurchaseOrder, false);
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {

                            }
                        };
                        reconnectClient(stateListener);
                    }
                    break;
                // The user already owns this product, so the activity is reset through UserUtils
                // instead of completing a purchase.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Debug.v("Attempted to purchase owned item. Resetting activity...");
                    UserUtils.resetActivity(activity);
                    break;
            }
            // analytics
            HashMap<String, String> props = new HashMap<>();
            props.put(activityContext.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(billingResult.getResponseCode()));
            props.put(activityContext.getString(R.string.property_product_id), productDetails.getProductId());
            Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_launch_purchase_flow_response), props);
        }

    }

    /**
     * Caps reconnections at two: the first call moves the count from 0 to 1, the second from 1 to
     * 2, and any later call does nothing, leaving the listener uncalled.
     */
    private void reconnectClient(@NonNull BillingClientStateListener listener) {
        if (mReconnectCount < 2) {
            mBillingClient.startConnection(listener);
            mReconnectCount += 1;
        }
    }

    /**
     * Reached only after at least one purchase passed PurchaseHelper.processPurchase; the
     * properties map arrives already marked as valid.
     */
    private void onPurchaseCompleted(@NonNull HashMap<String, String> properties) {
        Debug.v();

        Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_purchase_response), properties);

        if(activityContext != null) {

            // Replaces the RESULT_CANCELED set in onCreate so the calling activity sees a
            // successful upgrade.
            setResults(Activity.RESULT_OK);

            // create and display a loading dialog
            LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(activityContext.getString(R.string.verifying_purchase));
            loadingDialog.show(activityContext);
            // Runs on the handler once the refresh ends; if the activity is already finishing, it
            // neither dismisses the dialog nor resets the activity.
            Callback completed = value -> {
                Debug.v();
                if (!((Activity) activityContext).isFinishing()) {
                    loadingDialog.cancel();
                    UserUtils.resetActivity(activityContext);
                }
            };

            // run on separate thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Debug.v("Updating user and receipt data from api");
                try {
                    UserAsset userAsset = AssetHelper.loadUser(activityContext, UserHelper.getActiveUser(activityContext));

                    // Without a loaded user, the three-second wait and both downloads are skipped,
                    // but the dialog is still closed below.
                    if (userAsset != null) {
                        // wait before downloading user and receipt states
                        Thread.sleep(3000);
                        SyncUtils.downloadStates(activityContext, userAsset, UserAsset.class);
                        SyncUtils.downloadStates(activityContext, userAsset, PurchaseReceiptAsset.class);
                    }
                } catch (Exception ex) {
                    // ignore failures
                }

                // cancel dialog then reset app
                handler.post(() -> completed.onCompleted(true));

                // Shutting down from inside its only task lets that task finish and then releases
                // the thread.
                executor.shutdown();
            });
        }
    }

    /**
     * Convenience form for a fresh purchase, with no existing subscription being replaced.
     */
    public void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v("purchaseOrderAsset: %s", purchaseOrderAsset);
        onBuyButtonClick(purchaseOrderAsset, null);
    }

    /**
     * Reconnects with this fragment as listener, so a successful reconnect runs
     * onBillingSetupFinished and fetches product details again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        reconnectClient(this);
    }

    /**
     * Only a successful setup triggers the details fetch; failed setups leave the orders without
     * details and never call onPurchaseInfoReady.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            getProductInfos();
        }
    }

    @Override
    public void onClick(View view) {
        Debug.v(view.getId());
        // Both the close button and the nrn_btn button behave like pressing back.
        if (view.getId() == R.id.btn_close || view.getId() == R.id.nrn_btn) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Pending purchases are enabled for one-time products and prepaid plans. startConnection
        // is asynchronous, and its result arrives in onBillingSetupFinished.
        PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        mBillingClient = BillingClient.newBuilder(activityContext).enablePendingPurchases(pendingPurchasesParams)
                .setListener(this).build();
        mBillingClient.startConnection(this);

        setToolbarTitle(navigationItemAsset.getName());

        // Defaults the activity result to canceled, so leaving without a completed purchase
        // reports cancellation.
        setResults(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the connection of the client created in onCreate; each fragment instance owns one
        // client.
        mBillingClient.endConnection();
    }

    /**
     * When purchase is made, we expect this method to trigger
     *
     * @param billingResult Billing result.
     * @param purchases Purchases list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Debug.v("responseCode: %d", responseCode);
        // Two maps: props records the raw response, while properties records the validated
        // outcome, starting with the valid flag false, and is the map handed to
        // onPurchaseCompleted.
        HashMap<String, String> props = new HashMap<>();
        props.put(activityContext.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(responseCode));
        props.put(activityContext.getString(R.string.property_billing_raw_data), purchases != null ? purchases.toString() : "");
        Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_raw_purchase_response), props);

        HashMap<String, String> properties = new HashMap<>();
        properties.put(activityContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(false));
        properties.put(activityContext.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(responseCode));
        // Response codes other than OK and USER_CANCELED send only the analytics above, with no
        // further handling.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                boolean validPurchase = false;
                if (purchases != null) {
                    // With several purchases, the raw data, product id and order id entries hold
                    // the last purchase's values, while the valid flag stays true once any
                    // purchase passes.
                    for (Purchase purchase : purchases) {
                        Debug.v("purchase: %s", purchase);
                        properties.put(activityContext.getString(R.string.property_billing_raw_data), purchase.toString());
                        properties.put(activityContext.getString(R.string.property_product_id), PurchaseHelper.getProductIdFromPurchase(purchase));
                        properties.put(activityContext.getString(R.string.property_order_id), purchase.getOrderId());
                        if (PurchaseHelper.processPurchase(activityContext, mBillingClient, purchase,
                                navigationItemAsset.getExtraBundle(), false)) {
                            properties.put(activityContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(true));
                            validPurchase = true;
                        }
                    }
                }

                if (validPurchase) {
                    onPurchaseCompleted(properties);
                }

                break;
            // A canceled result is double-checked against the purchases the client already reports
            // for this type, in case a purchase actually went through.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Debug.v("Purchase Canceled");
                QueryPurchasesParams queryPurchasesParams = PurchaseHelper.buildQueryPurchasesParamsWithPurchaseType(getPurchaseOrderTypeName());
                if (queryPurchasesParams != null) {
                    // check if the user actually purchased something even if resultCode was USER_CANCELED
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult1, purchaseList) -> {
                        int responseCode1 = billingResult1.getResponseCode();
                        boolean itemPurchased = false;
                        if (responseCode1 == BillingClient.BillingResponseCode.OK) {
                            // iterate through the purchases that are reported as complete to look for one that is recent
                            for (Purchase purchase : purchaseList) {
                                long time = System.currentTimeMillis() - purchase.getPurchaseTime();
                                // Only purchases made within the last 300000 ms (five minutes)
                                // count. For example, one made 240000 ms ago passes, and one made
                                // 360000 ms ago is ignored.
                                if (time < 300000L) {
                                    if (PurchaseHelper.processPurchase(activityContext, mBillingClient, purchase,
                                            navigationItemAsset.getExtraBundle(), false)) {
                                        properties.put(activityContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(true));
                                        properties.put(activityContext.getString(R.string.property_product_id), PurchaseHelper.getProductIdFromPurchase(purchase));
                                        properties.put(activityContext.getString(R.string.property_order_id), purchase.getOrderId());
                                        properties.put(getString(R.string.property_caught_google_play_response_bug), String.valueOf(true));
                                        itemPurchased = true;
                                    }
                                }
                            }
                        }

                        if (itemPurchased) {
                            onPurchaseCompleted(properties);
                        } else {
                            // With no recent valid purchase, a per-user flag is stored, keyed by
                            // the format string filled with the active user, marking that user as
                            // interested.
                            Debug.v("Set interested user shared pref");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
                            String userPref = "pref_show_preferred_po_interested_user_config_%1$s";
                            String sharedPrefKey = String.format(userPref, UserHelper.getActiveUser(activityContext));
                            prefs.edit().putBoolean(sharedPrefKey, true).apply();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Links are wired only for views present in mainView; both open in custom tabs tagged with the
     * upgrade value.
     */
    public void setupLegalViews() {

        Debug.v();

        View privacyPolicyButton = mainView.findViewById(R.id.privacy_policy);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(v -> Utils.openUrlInCustomTabs(activityContext, "https://company.example/privacy",
                    activityContext.getString(R.string.value_upgrade)));
        }

        View termsConditionsButton = mainView.findViewById(R.id.terms_conditions);
        if (termsConditionsButton != null) {
            termsConditionsButton.setOnClickListener(v -> Utils.openUrlInCustomTabs(activityContext, "https://company.example/eula",
                    activityContext.getString(R.string.value_upgrade)));
        }
    }

    /**
     * Assumes activityContext is an Activity and returns that activity's own intent as the result
     * data.
     */
    private void setResults(int results) {

        Debug.v("results: %d", results);

        Activity activity = (Activity) activityContext;
        activity.setResult(results, activity.getIntent());
    }

    public void trackSelectedPurchaseOrder(@NonNull PurchaseOrderAsset purchaseOrder) {

        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrder.getId()));
        properties.put(getString(R.string.property_purchase_order_name), purchaseOrder.getName());

        // Every non-null extra from the navigation bundle is added as a string; an extra whose key
        // matches the id or name property key replaces that value.
        Bundle extras = navigationItemAsset.getExtraBundle();
        if (extras != null) {

            Object value;

            Set<String> keys = extras.keySet();
            for (String key : keys) {
                value = extras.get(key);
                if (value != null) {
                    properties.put(key, value.toString());
                }
            }
        }

        Analytics.trackEvent(activityContext.getString(R.string.event_selected_subscription_type), properties);
    }

    public void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset, @Nullable PurchaseOrderAsset oldPurchaseOrder) {
        Debug.v(purchaseOrderAsset);

        // Tracking below runs right after purchaseItem returns, whether or not the flow actually
        // launched, so started events can exist without a launch response event.
        purchaseItem(requireActivity(), purchaseOrderAsset, oldPurchaseOrder, true);

        // tracking
        HashMap<String, String> properties = new HashMap<>();
        properties.put(activityContext.getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
        Analytics.trackEvent(activityContext.getString(R.string.event_started_purchase_transaction), properties);
        Analytics.trackEvent(activityContext.getString(R.string.event_upgrade_button_pressed), properties);
    }
}
