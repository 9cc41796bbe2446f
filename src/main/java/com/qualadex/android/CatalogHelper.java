/*
 * Decides which action button a catalog add-on's page shows, and runs what that button does.
 * Availability (free, or its purchase order bought) and the stored enabled flag together choose
 * between the open/disable buttons and the add button. An add click sends an unavailable add-on to
 * the upgrade screen and an available one through a confirmation dialog. Confirming a dialog
 * stores the enabled flag for the active user, logs an analytics event and then tells the caller's
 * Callback. Each navigation builds a NavigationItemAsset with a destination, name and resource id
 * and passes it to FragmentFactory.setFragment, so the context must be an Activity.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.HashMap;

/**
 * States and actions of catalog add-ons. An add-on is open (in use) when the user added it and may
 * use it. A free add-on (no purchase order) is added or disabled by the user at will; one with a
 * purchase order only once it is bought on the upgrade screen.
 */
public class CatalogHelper {

    private static int getActiveUserId(@NonNull Context context) {
        String activeUser = UserHelper.getActiveUser(context);
        try {
            // A missing or non-numeric active user maps to 0: "42" gives 42, while null or "abc"
            // gives 0.
            return activeUser == null ? 0 : Integer.parseInt(activeUser);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Free add-ons, and add-ons whose purchase order the user holds an unexpired receipt of (as of
     * the page's loading), can be added.
     */
    public static boolean isAvailable(@NonNull CatalogPageAsset asset) {
        // A purchase order id of 0 makes the add-on available whatever its purchase state. An id
        // of 7 makes it available only when that order counts as bought.
        return asset.getPurchaseOrderId() == 0 || asset.isPurchaseOrderPremiumPurchased();
    }

    public static boolean displayActionButtonAsOpenButton(@NonNull CatalogPageAsset asset, long now) {
        // An enabled paid add-on whose purchase no longer counts as bought is not treated as open,
        // so it falls back to the add path.
        return isAvailable(asset) && asset.isEnabled();
    }

    public static boolean displayActionButtonAsDisableButton(@NonNull CatalogPageAsset asset, long now) {
        // The disable button shows in exactly the cases where the open button shows.
        return displayActionButtonAsOpenButton(asset, now);
    }

    /**
     * An add-on can be added, or opened when it leads to a dashboard.
     */
    public static boolean displayActionButton(@NonNull CatalogPageAsset asset) {
        // An open add-on with dashboard id 0 gets no button. An add-on that is not open always
        // gets one, the add button, whatever its dashboard id.
        return !displayActionButtonAsOpenButton(asset, System.currentTimeMillis()) || asset.getDashboardId() > 0;
    }

    public static void openCatalogPage(@NonNull Context context, @NonNull CatalogPageAsset asset) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("dashboard");
        item.setName(asset.getTitle());
        item.setResourceId(asset.getDashboardId());
        // The cast throws ClassCastException when the context is not an Activity.
        FragmentFactory.setFragment((Activity) context, item);
    }

    public static View.OnClickListener createActionButtonOnClickListenerOpen(@NonNull Context context, @NonNull CatalogPageAsset asset,
                                                                             @NonNull HashMap<String, String> analyticsProperties) {
        return v -> {
            Analytics.trackEvent(context.getString(R.string.event_opened_add_on), analyticsProperties);
            openCatalogPage(context, asset);
        };
    }

    public static View.OnClickListener createActionButtonOnClickListenerAdd(@NonNull Context context, @NonNull CatalogPageAsset asset,
                                                                            @NonNull HashMap<String, String> analyticsProperties) {
        return createActionButtonOnClickListenerAdd(context, asset, analyticsProperties, null);
    }

    /**
     * @param added told true once a free add-on was added
     */
    public static View.OnClickListener createActionButtonOnClickListenerAdd(@NonNull Context context, @NonNull CatalogPageAsset asset,
                                                                            @NonNull HashMap<String, String> analyticsProperties,
                                                                            @Nullable Callback added) {
        return v -> {
            if (!isAvailable(asset)) {
                // Index 0 preselects the first option on the upgrade screen.
                openCatalogUpgradeScreen(context, asset, 0);
            } else {
                displayDialogAdd(context, asset, analyticsProperties, added);
            }
        };
    }

    /**
     * Opens the upgrade screen that sells the add-on's purchase order, on the option at index.
     */
    public static void openCatalogUpgradeScreen(@NonNull Context context, @NonNull CatalogPageAsset asset, int index) {
        Debug.v("purchaseOrderId: %d, index: %d", asset.getPurchaseOrderId(), index);
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("upgrade");
        item.setName(asset.getTitle());
        item.setResourceId(asset.getPurchaseOrderId());
        // The selected index travels in the extra bundle, next to the purchase order loaded from
        // the content resolver.
        item.getExtraBundle().putInt("key_selected_index", index);
        // The upgrade route reads the order from EXTRA_PURCHASE_ORDER, as FragmentFactory.showUpgradeScreen hands it.
        item.getExtraBundle().putParcelable(FragmentFactory.EXTRA_PURCHASE_ORDER,
                AssetHelper.loadPurchaseOrder(context.getContentResolver(), asset.getPurchaseOrderId()));
        FragmentFactory.setFragment((Activity) context, item);
    }

    public static void displayDialogAdd(@NonNull Context context, @NonNull CatalogPageAsset asset,
                                        @NonNull HashMap<String, String> analyticsProperties) {
        displayDialogAdd(context, asset, analyticsProperties, null);
    }

    public static void displayDialogAdd(@NonNull Context context, @NonNull CatalogPageAsset asset,
                                         @NonNull HashMap<String, String> analyticsProperties, @Nullable Callback added) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.catalog_dialog_add_title, asset.getTitle()))
                .setMessage(R.string.catalog_dialog_add_text)
                .setPositiveButton(R.string.catalog_button_add, (dialog, which) -> {
                    // The flag is stored under the id from getActiveUserId. With no active user,
                    // or a non-numeric one, it is stored under user 0.
                    AssetHelper.updateCatalogPageEnabled(context, asset.getId(), getActiveUserId(context), true);
                    Analytics.trackEvent(context.getString(R.string.event_added_add_on), analyticsProperties);
                    // The callback runs only when the user confirms. The cancel button has no
                    // listener, so cancelling never notifies the caller.
                    if (added != null) {
                        added.onCompleted(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void displayDialogDisable(@NonNull Context context, @NonNull CatalogPageAsset asset,
                                            @NonNull HashMap<String, String> analyticsProperties, @NonNull Callback callback) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.catalog_dialog_disable_title, asset.getTitle()))
                .setMessage(R.string.catalog_dialog_disable_text)
                .setPositiveButton(R.string.catalog_button_disable, (dialog, which) -> {
                    AssetHelper.updateCatalogPageEnabled(context, asset.getId(), getActiveUserId(context), false);
                    Analytics.trackEvent(context.getString(R.string.event_disabled_add_on), analyticsProperties);
                    // The event is tracked only after the update call, and the callback receives
                    // true after both.
                    callback.onCompleted(true);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onCompleted(false))
                .show();
    }
}
