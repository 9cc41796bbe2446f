/*
 * Builds the content database on first open. It reads seed.json from the app assets, creates each
 * listed table from its column definitions and inserts its rows. toContentValues turns each JSON
 * row into ContentValues, choosing the stored type per value. Nothing runs on later opens or
 * upgrades, so seed changes reach only a newly created database.
 */
package com.qualadex.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qualadex.android.Debug;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The content database. It is created from assets/seed.json: {"tables": {"name": {"columns":
 * "column definitions", "rows": [{"column": value}]}}}. A JSON object or array value is stored as
 * its JSON text (e.g. widget configs), a boolean as 1 or 0.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "content.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SEED_FILE = "seed.json";

    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        JsonObject tables;
        // Try-with-resources closes the reader, and with it the asset stream, even when parsing
        // fails.
        try (Reader reader = new InputStreamReader(mContext.getAssets().open(SEED_FILE), StandardCharsets.UTF_8)) {
            tables = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("tables");
        } catch (IOException e) {
            // onCreate cannot throw a checked exception, so the failure is rethrown unchecked. The
            // open helper runs onCreate in a transaction, so the database is left without tables
            // or a version, and the next open tries again.
            throw new IllegalStateException("cannot read " + SEED_FILE, e);
        }
        int rowCount = 0;
        for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
            JsonObject tableObject = table.getValue().getAsJsonObject();
            // The table name and the column text go into the SQL unchanged, so the column string
            // must be a valid SQLite column list such as "id INTEGER PRIMARY KEY, name TEXT".
            db.execSQL("CREATE TABLE " + table.getKey() + " (" + tableObject.get("columns").getAsString() + ")");
            if (tableObject.has("rows")) {
                for (JsonElement row : tableObject.getAsJsonArray("rows")) {
                    // insertOrThrow raises SQLException on a failing row instead of returning -1,
                    // so one bad seed row aborts the whole creation.
                    db.insertOrThrow(table.getKey(), null, toContentValues(row.getAsJsonObject()));
                    rowCount++;
                }
            }
        }
        Debug.v("tables: %d, rows: %d", tables.size(), rowCount);
    }

    private static ContentValues toContentValues(JsonObject row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> column : row.entrySet()) {
            JsonElement value = column.getValue();
            if (value.isJsonNull()) {
                values.putNull(column.getKey());
            } else if (!value.isJsonPrimitive()) {
                values.put(column.getKey(), value.toString());
            } else {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    values.put(column.getKey(), primitive.getAsBoolean() ? 1 : 0);
                } else if (primitive.isNumber()) {
                    double number = primitive.getAsDouble();
                    // A number is stored as a long only when it is whole and its JSON text has no
                    // dot. For example, 3 stores 3L, while 3.0 and 2.5 store doubles, so the
                    // seed's own spelling picks the type.
                    if (number == Math.rint(number) && !primitive.getAsString().contains(".")) {
                        values.put(column.getKey(), primitive.getAsLong());
                    } else {
                        values.put(column.getKey(), number);
                    }
                } else {
                    values.put(column.getKey(), primitive.getAsString());
                }
            }
        }
        return values;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
