package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import com.qualadex.android.provider.DatabaseContract;

/**
 * The product this app sells: its name and the type of its purchase orders (e.g.
 * "Subscription"). One row of the content; reloaded after {@link #destroy()}.
 */
public class App extends BaseAsset {

    private static App sInstance;

    private String productName;
    private String purchaseOrderTypeName;

    public App() {
    }

    /**
     * Synchronized, so only one thread runs the query. When there is no row or the cursor is null,
     * the empty App is cached anyway and keeps null names until destroy().
     */
    public static synchronized App getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new App();
            try (Cursor cursor = context.getContentResolver().query(DatabaseContract.Apps.CONTENT_URI,
                    null, null, null, "id LIMIT 1")) {
                if (cursor != null && cursor.moveToFirst()) {
                    sInstance.readCursor(cursor);
                }
            }
        }
        return sInstance;
    }

    /**
     * The next getInstance queries the content again.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }

    public String getProductName() {
        return productName;
    }

    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }
}
