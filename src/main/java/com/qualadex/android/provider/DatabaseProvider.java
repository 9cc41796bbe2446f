/*
 * Turns content URIs into SQLite work. query resolves the URI through sourceFor into a FROM
 * clause, a fixed condition and that condition's arguments. It then appends the caller's selection
 * and arguments after them and runs the built SQL on the readable database. insert, delete and
 * update act only on the table named by the URI's first segment, which tableOf checks. Each of
 * them then notifies observers of the URI that query's cursors are registered on. mDatabaseHelper
 * is set in onCreate, and every other call relies on it.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the content database through the {@link DatabaseContract} URIs: a table's URI reads and
 * writes that table, the joined URIs only read.
 */
public class DatabaseProvider extends ContentProvider {

    /**
     * Created once in onCreate and shared by all reads and writes.
     */
    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        // Returning true reports a successful start; only the helper is constructed here.
        return true;
    }

    /**
     * The FROM clause, the condition it adds and that condition's arguments.
     */
    private static final class Source {
        final String tables;
        final String where;
        /**
         * Ordered to match the placeholders as they appear in the SQL: those in tables come before
         * those in where, because the FROM clause precedes WHERE.
         */
        final List<String> args = new ArrayList<>();

        Source(String tables, String where, String... args) {
            this.tables = tables;
            this.where = where;
            this.args.addAll(Arrays.asList(args));
        }
    }

    /**
     * One segment reads a plain table with no extra condition. With two segments, the joins are
     * chosen by "first/second". Anything else is rejected with IllegalArgumentException.
     */
    private Source sourceFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = tableOf(uri);
        if (segments.size() == 1) {
            return new Source(table, null);
        }
        if (DatabaseContract.PATH_TOPICS_FTS.equals(table) && segments.size() == 2) {
            // The second segment becomes a LIKE pattern: "heart" gives "%heart%". It is bound
            // twice, once for title and once for content. Only topics with a Topic association
            // whose category_id is not 0 are returned.
            String term = "%" + segments.get(1) + "%";
            return new Source("topics JOIN product_associations ON product_associations.asset_id = topics.id"
                    + " AND product_associations.asset_type = 'Topic' AND product_associations.category_id != 0",
                    "(topics.title LIKE ? OR topics.content LIKE ?)", term, term);
        }
        // Keys the switch on both segments together, so the same second segment can mean different
        // joins under different tables.
        String path = table + "/" + (segments.size() == 2 ? segments.get(1) : "");
        switch (path) {
            case "product_associations/" + DatabaseContract.PATH_FLASHCARDS:
                return new Source("product_associations"
                        + " JOIN categories ON product_associations.category_id = categories.id"
                        + " JOIN flashcards ON product_associations.asset_id = flashcards.id",
                        "product_associations.asset_type = 'V3Flashcard' AND product_associations.visibility = 1");
            case "product_associations/" + DatabaseContract.PATH_ATTACHMENTS:
                return new Source("product_associations"
                        + " JOIN attachments ON product_associations.asset_id = attachments.id",
                        "product_associations.asset_type = 'Attachment' AND product_associations.visibility = 1");
            case "product_associations/" + DatabaseContract.PATH_TOPICS:
                return new Source("product_associations"
                        + " JOIN topics ON product_associations.asset_id = topics.id",
                        "product_associations.asset_type = 'Topic' AND product_associations.visibility = 1");
            case "question_of_the_days/" + DatabaseContract.PATH_FLASHCARDS:
                // The active user can be null.
                String userId = UserHelper.getActiveUser(getContext());
                Source source = new Source("question_of_the_days"
                        + " JOIN flashcards ON question_of_the_days.flashcard_id = flashcards.id"
                        + " LEFT JOIN flashcard_states ON flashcard_states.flashcard_id = flashcards.id"
                        + " AND flashcard_states.user_id = ?", null);
                // This placeholder sits in the FROM clause, so its argument must be first.
                // rawQuery rejects null arguments, so a missing user binds an empty string
                // instead.
                source.args.add(userId != null ? userId : "");
                return source;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    private static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The segment is put straight into SQL as a table name and into the MIME type. Only
        // lowercase letters and underscores pass: "flashcards" is accepted, "Flashcards" throws.
        if (segments.isEmpty() || !segments.get(0).matches("[a-z_]+")) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return segments.get(0);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Unknown URIs throw here, before any database work.
        Source source = sourceFor(uri);
        String where = source.where;
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // fixed condition. For example, "a = 1" and "b OR c" give "a = 1 AND (b OR c)".
        if (selection != null) {
            where = (where == null ? "" : where + " AND ") + "(" + selection + ")";
        }
        // Fixed arguments go first, matching the placeholders that come earlier in the SQL.
        List<String> args = new ArrayList<>(source.args);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // A non-distinct query with no GROUP BY, HAVING or LIMIT.
        String sql = SQLiteQueryBuilder.buildQueryString(false, source.tables, projection, where,
                null, null, sortOrder, null);
        Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        // Lets notifyChange on this URI, as the write methods send it, refresh this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Uses only the first segment, so a joined URI reports its first table's type.
        return "vnd.android.cursor.dir/vnd." + DatabaseContract.AUTHORITY + "." + tableOf(uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // insertOrThrow throws SQLException on failure instead of returning -1. The new row id is
        // appended to the URI, e.g. 42 gives ".../42".
        long id = mDatabaseHelper.getWritableDatabase().insertOrThrow(tableOf(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // With a null selection SQLiteDatabase.delete removes every row. Observers are notified
        // even when nothing was deleted.
        int count = mDatabaseHelper.getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // Observers are notified even when the count is 0.
        int count = mDatabaseHelper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
