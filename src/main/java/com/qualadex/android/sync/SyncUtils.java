package com.qualadex.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user's data and the backend in step: the user's states (rows of the state tables
 * with its user_id) are uploaded and downloaded, the user and its purchase receipts downloaded,
 * the user's test date uploaded.
 * All calls block; run them off the main thread.
 */
public final class SyncUtils {

    /** The tables holding the user's states, by the name the backend stores them under. */
    private static final List<String> STATE_TABLES = Arrays.asList(
            "flashcard_states", "bookmark_states", "topic_states", "checklist_states", "user_quizzes");//$NON-NLS-1$
    private static final String PREF_STATES_DOWNLOADED_AT = "pref_states_downloaded_at_%1$s";//$NON-NLS-1$
    private static final String PREF_LAST_SYNC = "pref_last_sync_%1$s";//$NON-NLS-1$

    /**
     * Set by setupSyncAccount; syncContent needs that call to have happened first.
     */
    private static Context sContext;

    private SyncUtils() {
    }

    /**
     * Sets up syncing for the app: keeps the application context the syncs without one use.
     */
    public static void setupSyncAccount(Context context) {
        sContext = context.getApplicationContext();
        Debug.v("backend: %s", BackendClient.getBaseUrl(sContext));
    }

    /**
     * Syncs the content. The content ships with the app in its seed file and the backend serves
     * none, so this only reports the content the database holds.
     */
    @WorkerThread
    public static void syncContent() {
        // sContext is null until setupSyncAccount has run.
        try (Cursor cursor = sContext.getContentResolver().query(DatabaseContract.Apps.CONTENT_URI,
                null, null, null, null)) {
            Debug.v("content apps: %d", (cursor != null) ? cursor.getCount() : 0);
        }
    }

    /**
     * Uploads the user's states; a backend that cannot be reached is logged and left for the
     * next start.
     */
    @WorkerThread
    public static void uploadStatesNetworkRequest(Context context, UserAsset user) {
        JsonArray states = new JsonArray();
        for (String table : STATE_TABLES) {
            // Every non-NULL column of the user's rows is sent as data; the id column becomes the
            // key, so a row with a NULL id throws here.
            for (JsonObject row : loadRows(context, tableUri(table), "user_id = ?", String.valueOf(user.getId()))) {
                JsonObject state = new JsonObject();
                state.addProperty("type", table);
                state.addProperty("key", row.get("id").getAsString());
                state.add("data", row);
                states.add(state);
            }
        }
        JsonObject body = new JsonObject();
        body.add("states", states);
        try {
            // The response code is only logged; a refused upload is not retried here.
            BackendClient.Response response = BackendClient.request(context, "POST",
                    "users/" + user.getId() + "/states", UserHelper.getAuthenticationToken(context, user), body);
            Debug.v("uploaded %d states: %d", states.size(), response.code);
        } catch (IOException e) {
            Debug.v("upload failed: %s", e);
        }
    }

    /**
     * Uploads the user's test date (epoch seconds), so the backend keeps it with the user; a
     * backend that cannot be reached is logged.
     */
    @WorkerThread
    public static void uploadTestDateNetworkRequest(Context context, UserAsset user, long testDate) {
        JsonObject body = new JsonObject();
        body.addProperty("test_date", testDate);
        try {
            BackendClient.Response response = BackendClient.request(context, "PUT",
                    "users/" + user.getId(), UserHelper.getAuthenticationToken(context, user), body);
            Debug.v("uploaded test date: %d", response.code);
        } catch (IOException e) {
            Debug.v("upload failed: %s", e);
        }
    }

    /**
     * Downloads the states the backend holds for the user (those changed since the last
     * download), then the user and its purchase receipts.
     */
    @WorkerThread
    public static void downloadStatesNetworkRequest(Context context, UserAsset user) {
        // One marker per user, e.g. pref_states_downloaded_at_7 for user 7.
        String key = String.format(PREF_STATES_DOWNLOADED_AT, user.getId());
        // 0 on the first download asks for every state.
        long since = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
        try {
            BackendClient.Response response = BackendClient.request(context, "GET",
                    "users/" + user.getId() + "/states?since=" + since, UserHelper.getAuthenticationToken(context, user), null);
            if (!response.isSuccessful()) {
                Debug.v("download refused: %s", response.getError());
                return;
            }
            // The next since is one past the newest server_updated_at seen: states at 100 and 105
            // give 106. With no states it stays unchanged.
            long downloadedAt = since;
            for (JsonElement element : response.body.getAsJsonArray()) {
                JsonObject state = element.getAsJsonObject();
                String table = state.get("type").getAsString();
                // Types not in STATE_TABLES are not stored but still move the marker.
                if (STATE_TABLES.contains(table)) {
                    JsonObject data = state.getAsJsonObject("data");
                    // The local user's id overrides any user_id in the data, so the next upload's
                    // user_id query finds the row.
                    data.addProperty("user_id", user.getId());
                    // Deleting by key before inserting makes the download replace the row with the
                    // same id.
                    context.getContentResolver().delete(tableUri(table), "id = ?", new String[]{state.get("key").getAsString()});
                    insertRow(context, tableUri(table), data);
                }
                downloadedAt = Math.max(downloadedAt, state.get("server_updated_at").getAsLong() + 1);
            }
            Debug.v("downloaded %d states", response.body.getAsJsonArray().size());
            // Saved only after every state was written; a failure before this leaves since as it
            // was, so the same states come again.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, downloadedAt).apply();
            // The user and its receipts are fetched only after a successful states download; if
            // they fail, the states marker is already saved.
            downloadStates(context, user, UserAsset.class);
            downloadStates(context, user, PurchaseReceiptAsset.class);
        } catch (IOException e) {
            Debug.v("download failed: %s", e);
        }
    }

    /**
     * Downloads and stores one kind of the user's data: the user itself or its purchase
     * receipts.
     *
     * @throws IOException when the backend cannot be reached.
     */
    @WorkerThread
    public static void downloadStates(Context context, UserAsset user, Class<?> assetClass) throws IOException {
        String token = UserHelper.getAuthenticationToken(context, user);
        // Any other class does nothing.
        if (assetClass == UserAsset.class) {
            BackendClient.Response response = BackendClient.request(context, "GET", "users/" + user.getId(), token, null);
            if (response.isSuccessful()) {
                UserHelper.saveUser(context, response.body.getAsJsonObject());
            }
        } else if (assetClass == PurchaseReceiptAsset.class) {
            BackendClient.Response response = BackendClient.request(context, "GET",
                    "users/" + user.getId() + "/purchase_receipts", token, null);
            if (response.isSuccessful()) {
                Uri uri = DatabaseContract.PurchaseReceipts.CONTENT_URI;
                // All of the user's receipts are removed first, so receipts the backend no longer
                // lists go too; a refused response keeps the old ones.
                context.getContentResolver().delete(uri, "user_id = ?", new String[]{String.valueOf(user.getId())});
                for (JsonElement receipt : response.body.getAsJsonArray()) {
                    // Receipts keep the user_id the backend sends; the next delete removes only
                    // rows carrying this user's id.
                    insertRow(context, uri, receipt.getAsJsonObject());
                }
                // Runs only after the receipts were replaced.
                PurchaseOrderHelper.getInstance(context).recreateNow();
            }
        }
    }

    /**
     * Records this sync, so the next start knows when the user's data was last in step.
     */
    public static void updateSyncLogic(Context context, UserAsset user) {
        // Per-user key, stored in milliseconds.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(String.format(PREF_LAST_SYNC, user.getId()), System.currentTimeMillis()).apply();
    }

    /**
     * Replaces the row of the same id (if any) with the given values.
     */
    public static void replaceRow(Context context, Uri uri, JsonObject row) {
        // The row must carry "id", otherwise this throws.
        context.getContentResolver().delete(uri, "id = ?", new String[]{row.get("id").getAsString()});
        insertRow(context, uri, row);
    }

    /**
     * Inserts the JSON values whose names are columns of the table.
     */
    private static void insertRow(Context context, Uri uri, JsonObject row) {
        List<String> columns;
        // The selection "0" matches no row; the empty cursor only supplies the table's column
        // names.
        try (Cursor cursor = context.getContentResolver().query(uri, null, "0", null, null)) {
            columns = Arrays.asList(cursor.getColumnNames());
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            // Names that are not columns are dropped, so fields the schema lacks do not fail the
            // insert.
            if (!columns.contains(entry.getKey())) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                values.putNull(entry.getKey());
            } else if (!value.isJsonPrimitive()) {
                values.put(entry.getKey(), value.toString());
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                values.put(entry.getKey(), value.getAsBoolean() ? 1 : 0);
            } else if (value.getAsJsonPrimitive().isNumber() && value.getAsString().contains(".")) {
                values.put(entry.getKey(), value.getAsDouble());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                values.put(entry.getKey(), value.getAsLong());
            } else {
                values.put(entry.getKey(), value.getAsString());
            }
        }
        // The provider inserts with insertOrThrow, so a row that breaks a constraint throws here.
        context.getContentResolver().insert(uri, values);
    }

    private static List<JsonObject> loadRows(Context context, Uri uri, String selection, String arg) {
        List<JsonObject> rows = new java.util.ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, new String[]{arg}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.add(cursor.getColumnName(i), new JsonPrimitive(cursor.getLong(i)));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.add(cursor.getColumnName(i), new JsonPrimitive(cursor.getDouble(i)));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.addProperty(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        // NULL and BLOB columns are left out of the row.
                        default:
                            break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Uri tableUri(String table) {
        // The table's URI is the base URI with the table name as its only path segment.
        return DatabaseContract.BASE_CONTENT_URI.buildUpon().appendPath(table).build();
    }
}
