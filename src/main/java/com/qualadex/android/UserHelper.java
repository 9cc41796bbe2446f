package com.qualadex.android;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;

/**
 * The signed-in (active) user: its id, its backend token, and what it may buy.
 */
public final class UserHelper {

    private static final String PREF_ACTIVE_USER = "pref_active_user";//$NON-NLS-1$
    private static final String PREF_AUTHENTICATION_TOKEN = "pref_authentication_token_%1$s";//$NON-NLS-1$
    private static final String PREF_USER_BACKUP = "pref_user_backup_%1$s";//$NON-NLS-1$

    private UserHelper() {
    }

    /**
     * @return the active user's id as text, or null when nobody is signed in.
     */
    @Nullable
    public static String getActiveUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACTIVE_USER, null);
    }

    /**
     * Stores the user the backend answered with (its fields and authentication token) and makes
     * it the active user.
     */
    public static void setActiveUser(Context context, JsonObject user) {
        // Read first, so a user without an "id" throws before anything is stored.
        String userId = user.get("id").getAsString();
        // The user row and its backup are written before the id is made active.
        saveUser(context, user);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_ACTIVE_USER, userId)
                .putString(String.format(PREF_AUTHENTICATION_TOKEN, userId), user.get("authentication_token").getAsString())
                .apply();
        Debug.v("active user: %s", userId);
    }

    /**
     * Stores the user the backend answered with, and keeps a copy of it for an app reset.
     */
    public static void saveUser(Context context, JsonObject user) {
        SyncUtils.replaceRow(context, DatabaseContract.Users.CONTENT_URI, user);
        // Keyed by id, e.g. "pref_user_backup_42", holding the whole JSON as answered;
        // restoreUserBackup reads it back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(String.format(PREF_USER_BACKUP, user.get("id").getAsString()), user.toString())
                .apply();
    }

    /**
     * Stores the active user again from the copy kept when it signed in, if there is one.
     */
    static void restoreUserBackup(Context context, String userId) {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(String.format(PREF_USER_BACKUP, userId), null);
        // With no backup nothing is written and the users table is left as is.
        if (json != null) {
            SyncUtils.replaceRow(context, DatabaseContract.Users.CONTENT_URI, JsonParser.parseString(json).getAsJsonObject());
        }
    }

    /**
     * @return the backend token of the given user, or null.
     */
    @Nullable
    public static String getAuthenticationToken(Context context, UserAsset user) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(String.format(PREF_AUTHENTICATION_TOKEN, user.getId()), null);
    }

    /**
     * @return true when the active user holds an unexpired purchase.
     */
    public static boolean isPaidUser(Context context) {
        return !PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedPurchaseOrderAssets.isEmpty();
    }

    /**
     * @return true when the content turns the upgrade pop-up at start-up off.
     */
    public static boolean isUpgradeScreenPopupDisabled(Context context) {
        return AssetHelper.loadProductVar(context, "disable_upgrade_screen_popup", false);//$NON-NLS-1$
    }

    /**
     * Whether the active user can upgrade: NOT_UPGRADEABLE_APP when the upgrade screen offers no
     * purchase order of the app's type, NO_UPGRADE_AVAILABLE when the user already holds an order
     * of that type (for tiered pricing: the highest tier offered), else UPGRADE_AVAILABLE.
     */
    public static UpgradeStatus getUpgradeStatus(Context context) {
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        String purchaseOrderTypeName = App.getInstance(context).getPurchaseOrderTypeName();
        ArrayList<PurchaseOrderAsset> offered = AssetHelper.loadPurchaseOrdersUpgradeScreen(context.getContentResolver(),
                purchaseOrderTypeName != null ? purchaseOrderTypeName : "");
        ArrayList<PurchaseOrderAsset> purchased = PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedPurchaseOrderAssets;
        // No offered orders means NOT_UPGRADEABLE_APP whatever the user owns.
        if (offered.isEmpty()) {
            upgradeStatus.status = UpgradeStatus.Status.NOT_UPGRADEABLE_APP;
        } else {
            upgradeStatus.status = UpgradeStatus.Status.UPGRADE_AVAILABLE;
            for (PurchaseOrderAsset purchaseOrderAsset : purchased) {
                // For tiered pricing the last offered order is taken as the highest tier, so the
                // offered list must end with it; owning a lower tier leaves UPGRADE_AVAILABLE. For
                // other types any owned order of the app's type ends the offer.
                if ("Tiered Pricing".equals(purchaseOrderTypeName) ? purchaseOrderAsset.equals(offered.get(offered.size() - 1))
                        : purchaseOrderTypeName.equals(purchaseOrderAsset.getPurchaseOrderTypeName())) {
                    // No break: once set it stays, and later orders cannot undo it.
                    upgradeStatus.status = UpgradeStatus.Status.NO_UPGRADE_AVAILABLE;
                }
            }
        }
        return upgradeStatus;
    }

    /**
     * Whether the active user can upgrade.
     */
    public static class UpgradeStatus {
        public enum Status {
            /** The app sells nothing. */
            NOT_UPGRADEABLE_APP,
            /** The user already owns what the app sells. */
            NO_UPGRADE_AVAILABLE,
            /** The user can buy an upgrade. */
            UPGRADE_AVAILABLE
        }

        public Status status;
    }
}
