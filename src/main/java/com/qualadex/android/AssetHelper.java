/*
 * Every read goes through query, which runs one ContentResolver query and turns each cursor row
 * into an object with a factory function, or through queryFirst, which keeps only the first of
 * those objects. args turns the selection values into the strings the resolver needs. The writes
 * mostly try an update on the row's key columns first and insert only when no row matched, so
 * there is one row per key. Loaders that call several others (flashcards, decks, catalog pages,
 * checklists) run one query per item, so their cost grows with the number of rows. No call here
 * opens a transaction, and each statement stands on its own.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogPageReviewAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/**
 * Loads and saves assets through the {@link DatabaseContract} URIs. Per-user rows are keyed by
 * the active user's id ({@link UserHelper#getActiveUser}). Purchasable assets come back with
 * isPurchaseOrderPremiumPurchased set when the active user holds an unexpired purchase receipt.
 */
public class AssetHelper {

    /**
     * Topic-association condition placed inside subqueries on product_associations
     * (loadTopicsForCategoryTypeId, loadTopicAsset); since it is concatenated into SQL it must
     * stay a plain AND-able condition with no placeholders.
     */
    private static final String TOPIC_ASSOCIATION = "asset_type = 'Topic' AND visibility = 1";
    /**
     * Columns for the joined CONTENT_URI_TYPE_TOPICS queries: every topic column plus the category
     * and order of the association row that matched, qualified by table because both tables are in
     * the result.
     */
    private static final String[] TOPIC_PROJECTION = {
            "topics.*", "product_associations.category_id", "product_associations.sort_order"
    };

    /**
     * Runs the query and applies factory once per row, in cursor order, so the result order is the
     * sortOrder given. The factory must read only the current row and leave the cursor where it
     * is, because the loop moves it.
     */
    private static <T> ArrayList<T> query(ContentResolver contentResolver, Uri uri, String[] projection,
                                          String selection, String[] selectionArgs, String sortOrder,
                                          Function<Cursor, T> factory) {
        ArrayList<T> assets = new ArrayList<>();
        // try-with-resources closes the cursor even if a factory throws; a null cursor is allowed
        // here and is simply not closed.
        try (Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)) {
            // ContentResolver.query can return null, and that case yields an empty list instead of
            // a NullPointerException.
            while (cursor != null && cursor.moveToNext()) {
                assets.add(factory.apply(cursor));
            }
        }
        return assets;
    }

    /**
     * No projection and no sort order, so "first" is whichever row the provider returns first; all
     * matching rows are still built and only one is kept, so this suits selections that match a
     * single row.
     */
    @Nullable
    private static <T> T queryFirst(ContentResolver contentResolver, Uri uri, String selection,
                                    String[] selectionArgs, Function<Cursor, T> factory) {
        ArrayList<T> assets = query(contentResolver, uri, null, selection, selectionArgs, null, factory);
        return assets.isEmpty() ? null : assets.get(0);
    }

    /**
     * String.valueOf per value: ints become decimal text and a null becomes the text "null". For
     * example args("u1", 42) gives {"u1", "42"}; an Object[] passed on its own is taken as the
     * whole argument array.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Falls back to an empty string, so with no active user the per-user selections and inserts
     * below use that same empty key instead of passing a null argument.
     */
    private static String activeUser(Context context) {
        String userId = UserHelper.getActiveUser(context);
        return userId != null ? userId : "";
    }

    /**
     * True when the active user holds a purchase receipt that has not expired.
     */
    public static boolean isPremiumPurchased(Context context) {
        // A receipt counts when expires_at is 0 or later than the current epoch millis. With now =
        // 1000, receipts with expires_at 500 do not count and those with 0 or 1500 do; any one
        // matching row is enough.
        return !query(context.getContentResolver(), DatabaseContract.PurchaseReceipts.CONTENT_URI, new String[] {"id"},
                "user_id = ? AND (expires_at = 0 OR expires_at > ?)",
                args(activeUser(context), System.currentTimeMillis()), null, cursor -> cursor.getInt(0)).isEmpty();
    }

    /**
     * Runs a single receipt query for the whole list and gives every asset the same flag, whatever
     * purchase order the asset belongs to. It changes the list in place and returns it.
     */
    private static <T extends BaseAsset> ArrayList<T> withOwnership(Context context, ArrayList<T> assets) {
        // The short circuit skips the receipt query when there is nothing to mark.
        boolean premiumPurchased = !assets.isEmpty() && isPremiumPurchased(context);
        for (T asset : assets) {
            asset.setPurchaseOrderPremiumPurchased(premiumPurchased);
        }
        return assets;
    }

    /**
     * Same flag for a single asset; a null asset passes through without a query.
     */
    @Nullable
    private static <T extends BaseAsset> T withAssetOwnership(Context context, @Nullable T asset) {
        if (asset != null) {
            asset.setPurchaseOrderPremiumPurchased(isPremiumPurchased(context));
        }
        return asset;
    }

    // Product vars

    @Nullable
    private static String loadProductVarValue(Context context, String key) {
        // Reads the "value" column of the first row named key, or null when there is none;
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no such
        // column.
        return queryFirst(context.getContentResolver(), DatabaseContract.ProductVars.CONTENT_URI,
                "name = ?", args(key), cursor -> cursor.getString(cursor.getColumnIndexOrThrow("value")));
    }

    /**
     * The value is trimmed before parsing, so " 12 " gives 12. A missing row gives the default
     * silently, while text that is not a number, such as "abc" or a value beyond int range, gives
     * the default and logs a warning.
     */
    public static int loadProductVar(Context context, String key, int defaultValue) {
        String value = loadProductVarValue(context, key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            Debug.w("product var %s is not a number: %s", key, value);
            return defaultValue;
        }
    }

    /**
     * Only "true" in any case or "1" (after trimming) read as true. Any other stored text, such as
     * "yes" or "0", gives false, not the default; the default applies only when the row is
     * missing.
     */
    public static boolean loadProductVar(Context context, String key, boolean defaultValue) {
        String value = loadProductVarValue(context, key);
        return value != null ? "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) : defaultValue;
    }

    /**
     * Returns the stored text untrimmed. A call with a literal null default resolves to this
     * overload, because null cannot be an int or a boolean.
     */
    public static String loadProductVar(Context context, String key, @Nullable String defaultValue) {
        String value = loadProductVarValue(context, key);
        return value != null ? value : defaultValue;
    }

    // Users

    @Nullable
    public static UserAsset loadUser(Context context, @Nullable String activeUser) {
        // A null user returns at once without querying.
        if (activeUser == null) {
            return null;
        }
        return queryFirst(context.getContentResolver(), DatabaseContract.Users.CONTENT_URI, "id = ?",
                args(activeUser), UserAsset::new);
    }

    // Navigation and dashboards

    @Nullable
    public static NavigationGroupAsset loadNavigationGroup(Context context, int navigationGroupId) {
        // Lookup by primary id; no ownership flag is set on groups.
        return queryFirst(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, "id = ?",
                args(navigationGroupId), NavigationGroupAsset::new);
    }

    @Nullable
    public static NavigationGroupAsset loadNavigationGroupByName(Context context, String name) {
        // By name; if several groups share the name, whichever the provider returns first wins.
        return queryFirst(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, "name = ?",
                args(name), NavigationGroupAsset::new);
    }

    /**
     * The group's items in their order, without the hidden ids (null hides none).
     */
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupId(Context context, int navigationGroupId,
                                                                             @Nullable List<Integer> hiddenIds) {
        // Ordered by sort_order, with id breaking ties so equal sort orders keep a stable order.
        ArrayList<NavigationItemAsset> items = query(context.getContentResolver(),
                DatabaseContract.NavigationItems.CONTENT_URI, null, "navigation_group_id = ?",
                args(navigationGroupId), "sort_order, id", NavigationItemAsset::new);
        if (hiddenIds != null) {
            // Filtering happens before withOwnership, so a list left empty by hiding skips the
            // receipt query; contains compares by Integer equality with the item ids.
            items.removeIf(item -> hiddenIds.contains(item.getId()));
        }
        return withOwnership(context, items);
    }

    /**
     * Returns exactly what loadNavigationItemsByGroupId returns, since that method already sets
     * the ownership flag.
     */
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupIdWithOwnership(Context context, int navigationGroupId,
                                                                                          @Nullable List<Integer> hiddenIds) {
        return loadNavigationItemsByGroupId(context, navigationGroupId, hiddenIds);
    }

    @Nullable
    public static AppDashboardAsset loadAppDashboardAsset(Context context, int dashboardId) {
        // Dashboard by id, flagged when found; null when there is no row.
        return withAssetOwnership(context, queryFirst(context.getContentResolver(), DatabaseContract.AppDashboards.CONTENT_URI,
                "id = ?", args(dashboardId), AppDashboardAsset::new));
    }

    /**
     * The home screen's widgets (those of no dashboard, dashboard_id 0).
     */
    public static ArrayList<DashboardWidgetAsset> loadDashboardWidgetAssets(Context context) {
        return loadDashboardWidgetAssets(context, 0);
    }

    public static ArrayList<DashboardWidgetAsset> loadDashboardWidgetAssets(Context context, int dashboardId) {
        // Widgets are returned without the ownership pass, so their flag stays as the row factory
        // left it.
        return query(context.getContentResolver(), DatabaseContract.DashboardWidgets.CONTENT_URI, null,
                "dashboard_id = ?", args(dashboardId), "sort_order, id", DashboardWidgetAsset::new);
    }

    // Content sources, groupings, topics, attachments

    @Nullable
    public static ContentSourceAsset loadContentSource(Context context, int contentSourceId) {
        // Lookup by id; null when there is no row.
        return queryFirst(context.getContentResolver(), DatabaseContract.ContentSources.CONTENT_URI, "id = ?",
                args(contentSourceId), ContentSourceAsset::new);
    }

    /**
     * The tabs of an asset tray: the groupings under the given one.
     */
    public static ArrayList<GroupingAsset> loadAssetTrayTabs(Context context, int groupingId) {
        // Direct children only (parent_id equal to the grouping), in content order.
        return query(context.getContentResolver(), DatabaseContract.Groupings.CONTENT_URI, null, "parent_id = ?",
                args(groupingId), "sort_order, id", GroupingAsset::new);
    }

    /**
     * Topics joined to their associations in the grouping, in the association's sort_order; the
     * column names are qualified because the URI joins both tables.
     */
    public static ArrayList<TopicAsset> loadTopicsForGroupingId(Context context, int groupingId) {
        return withOwnership(context, query(context.getContentResolver(),
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, TOPIC_PROJECTION,
                "product_associations.grouping_id = ?", args(groupingId), "product_associations.sort_order",
                TopicAsset::new));
    }

    /**
     * Same as loadTopicsForGroupingId, but matched on the association's category.
     */
    public static ArrayList<TopicAsset> loadTopicsForCategoryId(Context context, int categoryId) {
        return withOwnership(context, query(context.getContentResolver(),
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, TOPIC_PROJECTION,
                "product_associations.category_id = ?", args(categoryId), "product_associations.sort_order",
                TopicAsset::new));
    }

    /**
     * A topic counts when it has any visible Topic association in a category of the type; the IN
     * subquery returns each topic once even when it has several such associations, and the result
     * is sorted by id.
     */
    public static ArrayList<TopicAsset> loadTopicsForCategoryTypeId(Context context, int categoryTypeId) {
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI, null,
                "id IN (SELECT asset_id FROM product_associations WHERE " + TOPIC_ASSOCIATION
                        + " AND category_id IN (SELECT id FROM categories WHERE category_type_id = ?))",
                args(categoryTypeId), "id", TopicAsset::new));
    }

    /**
     * A topic with the category of its first association and its direct subtopics.
     */
    @Nullable
    public static TopicAsset loadTopicAsset(Context context, int topicId) {
        // Correlated fragment: it takes the topic's visible association with the lowest
        // sort_order. It is used twice, for the category id and for that category's name, and both
        // come out null when the topic has no such association.
        String association = "FROM product_associations WHERE asset_id = topics.id AND " + TOPIC_ASSOCIATION
                + " ORDER BY sort_order LIMIT 1";
        // The computed columns are aliased so the row factory can read them by name next to the
        // topic's own columns.
        ArrayList<TopicAsset> topics = query(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI,
                new String[] {"*", "(SELECT category_id " + association + ") AS category_id",
                        "(SELECT name FROM categories WHERE id = (SELECT category_id " + association + ")) AS category_name"},
                "id = ?", args(topicId), null, TopicAsset::new);
        if (topics.isEmpty()) {
            return null;
        }
        TopicAsset topicAsset = topics.get(0);
        // Direct subtopics (parent_id), sorted by id; they are added unflagged, because the
        // ownership pass below covers only the parent topic.
        topicAsset.getSubTopics().addAll(query(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI, null,
                "parent_id = ?", args(topicId), "id", TopicAsset::new));
        return withAssetOwnership(context, topicAsset);
    }

    /**
     * Always inserts, so each call adds a topic-state row rather than replacing the earlier one.
     */
    public static void saveState(Context context, TopicState topicState) {
        ContentValues values = new ContentValues();
        values.put("user_id", activeUser(context));
        values.put("topic_id", topicState.getTopicId());
        values.put("status", topicState.getStatus());
        values.put("mobile_created_at", topicState.getMobileCreatedAt());
        context.getContentResolver().insert(DatabaseContract.TopicStates.CONTENT_URI, values);
    }

    @Nullable
    public static AttachmentAsset loadAttachment(Context context, int attachmentId) {
        // Lookup by id, flagged when found.
        return withAssetOwnership(context, queryFirst(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI,
                "id = ?", args(attachmentId), AttachmentAsset::new));
    }

    /**
     * Same selection as loadTopicsForCategoryTypeId, but for Attachment associations.
     */
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryTypeId(Context context, int categoryTypeId) {
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI, null,
                "id IN (SELECT asset_id FROM product_associations WHERE asset_type = 'Attachment' AND visibility = 1"
                        + " AND category_id IN (SELECT id FROM categories WHERE category_type_id = ?))",
                args(categoryTypeId), "id", AttachmentAsset::new));
    }

    // Categories

    /**
     * Never null: an id without a row gives a category with just that id.
     */
    @NonNull
    public static CategoryAsset loadCategory(Context context, int categoryId, boolean publishedOnly, boolean withOwnership) {
        // With publishedOnly, an unpublished category counts as missing and so also falls back to
        // an id-only object.
        CategoryAsset categoryAsset = queryFirst(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI,
                publishedOnly ? "id = ? AND published = 1" : "id = ?", args(categoryId), CategoryAsset::new);
        // The fallback is a fresh object that is not stored, so callers always get an id to work
        // with.
        if (categoryAsset == null) {
            categoryAsset = new CategoryAsset();
            categoryAsset.setId(categoryId);
        }
        // withOwnership decides whether the receipt query runs at all.
        return withOwnership ? withAssetOwnership(context, categoryAsset) : categoryAsset;
    }

    @Nullable
    public static CategoryTypeAsset loadCategoryType(ContentResolver contentResolver, int categoryTypeId) {
        // Takes a ContentResolver instead of a Context and sets no ownership flag.
        return queryFirst(contentResolver, DatabaseContract.CategoryTypes.CONTENT_URI, "id = ?", args(categoryTypeId),
                CategoryTypeAsset::new);
    }

    /**
     * Categories of the given types under the parent id ("0": top level), whose name contains the
     * search term (null: any).
     *
     * @param includeUnpublished also categories not published.
     * @param orderByName by name rather than in the content's order.
     * @param excludeEmpty only categories with visible content or subcategories.
     */
    public static Collection<CategoryAsset> loadCategories(Context context, HashSet<Integer> categoryTypeIds, String parentId,
                                                           @Nullable String searchTerm, boolean includeUnpublished,
                                                           boolean orderByName, boolean excludeEmpty) {
        // The arguments line up with the placeholders in the order they are appended: parent id
        // first, then the type ids, then the search pattern.
        ArrayList<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder("parent_category_id = ? AND category_type_id IN(");
        selectionArgs.add(parentId);
        for (Integer categoryTypeId : categoryTypeIds) {
            // selectionArgs already holds the parent id, so a size of 1 marks the first type id,
            // which needs no comma. Types {3, 5} give "IN(?,?)" with the arguments [parentId, "3",
            // "5"]; an empty set leaves "IN()".
            selection.append(selectionArgs.size() == 1 ? "?" : ",?");
            selectionArgs.add(String.valueOf(categoryTypeId));
        }
        selection.append(")");
        if (searchTerm != null) {
            selection.append(" AND name LIKE ?");
            // The term is wrapped in %, so it matches anywhere in the name: "gen" matches
            // "General".
            selectionArgs.add("%" + searchTerm + "%");
        }
        if (!includeUnpublished) {
            selection.append(" AND published = 1");
        }
        if (excludeEmpty) {
            // Keeps a category that has a visible association, or that has any child category; the
            // child check does not look at whether the child is published.
            selection.append(" AND (EXISTS (SELECT 1 FROM product_associations WHERE category_id = categories.id AND visibility = 1)"
                    + " OR EXISTS (SELECT 1 FROM categories c WHERE c.parent_category_id = categories.id))");
        }
        // Sorted by name, or by sort_order and then id.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, null,
                selection.toString(), selectionArgs.toArray(new String[0]), orderByName ? "name" : "sort_order, id",
                CategoryAsset::new));
    }

    /**
     * The published quizzes of a category type: its categories that have no subcategories.
     */
    public static ArrayList<CategoryAsset> loadQuizzes(ContentResolver contentResolver, CategoryTypeAsset categoryTypeAsset) {
        // Leaf categories only: NOT EXISTS drops any category that is the parent of another,
        // published or not. No ownership flag is set.
        return query(contentResolver, DatabaseContract.Categories.CONTENT_URI, null,
                "category_type_id = ? AND published = 1"
                        + " AND NOT EXISTS (SELECT 1 FROM categories c WHERE c.parent_category_id = categories.id)",
                args(categoryTypeAsset.getId()), "sort_order, id", CategoryAsset::new);
    }

    /**
     * Direct published children, in content order; both recursive loaders use this as their step.
     */
    private static ArrayList<CategoryAsset> loadSubcategories(Context context, int categoryId) {
        return query(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, null,
                "parent_category_id = ? AND published = 1", args(categoryId), "sort_order, id", CategoryAsset::new);
    }

    /**
     * Every published category under the given one, depth first.
     */
    public static Collection<CategoryAsset> loadCategorySubcategoriesRecursive(Context context, int categoryId) {
        // Each subcategory is followed at once by its own descendants, which gives a pre-order
        // list: if A has children B and C and B has child D, the result is [B, D, C]. The parent
        // links must form a tree, because visited ids are not tracked.
        ArrayList<CategoryAsset> categories = new ArrayList<>();
        for (CategoryAsset subcategory : loadSubcategories(context, categoryId)) {
            categories.add(subcategory);
            categories.addAll(loadCategorySubcategoriesRecursive(context, subcategory.getId()));
        }
        // Every recursive call runs its own ownership pass, so each level that has children adds
        // one receipt query.
        return withOwnership(context, categories);
    }

    /**
     * Every published category under the info's category, depth first; with fillInfos also adds
     * them to the info's subcategoryInfos tree.
     */
    public static Collection<CategoryAsset> loadCategorySubcategoriesRecursive(Context context, CategoryInfo categoryInfo,
                                                                             boolean fillInfos) {
        // Same pre-order walk as the int overload, starting from the info's category.
        ArrayList<CategoryAsset> categories = new ArrayList<>();
        for (CategoryAsset subcategory : loadSubcategories(context, categoryInfo.categoryAsset.getId())) {
            // The info is always built, even without fillInfos, because the recursive call needs
            // it as its parent.
            CategoryInfo subcategoryInfo = new CategoryInfo(subcategory);
            if (fillInfos) {
                // Adding before recursing keeps the info children in the same order as the
                // returned list.
                categoryInfo.subcategoryInfos.add(subcategoryInfo);
            }
            categories.add(subcategory);
            categories.addAll(loadCategorySubcategoriesRecursive(context, subcategoryInfo, fillInfos));
        }
        return withOwnership(context, categories);
    }

    // Flashcards

    public static List<AnswerAsset> loadAnswers(ContentResolver contentResolver, String flashcardId) {
        // Answers matched on the flashcard id as text, in content order; no ownership flag is set.
        return query(contentResolver, DatabaseContract.Answers.CONTENT_URI, null, "flashcard_id = ?",
                args(flashcardId), "sort_order, id", AnswerAsset::new);
    }

    /**
     * A flashcard with its answers, or null when there is none in the category.
     *
     * @param joinState with the active user's state (a new one when there is none).
     * @param joinAssetTray with the id of the flashcard's asset tray.
     * @param categoryIndifferent in any category it is in (categoryId is then the first of them).
     * @param noCategory in no category (categoryId 0).
     */
    public static FlashcardAsset loadFlashcard(Context context, int flashcardId, int categoryId, boolean joinState,
                                               boolean joinAssetTray, boolean categoryIndifferent, boolean noCategory) {
        ContentResolver contentResolver = context.getContentResolver();
        // Stays 0 when noCategory skips the association lookup.
        int flashcardCategoryId = 0;
        if (!noCategory) {
            // Finds the flashcard's visible associations, ordered by sort_order and then id.
            // categoryIndifferent drops the category filter, so the first of any category is used;
            // otherwise the flashcard must be in categoryId.
            ArrayList<Integer> categoryIds = query(contentResolver, DatabaseContract.ProductAssociations.CONTENT_URI,
                    new String[] {"category_id"}, "asset_id = ? AND asset_type = 'V3Flashcard' AND visibility = 1"
                            + (categoryIndifferent ? "" : " AND category_id = ?"),
                    categoryIndifferent ? args(flashcardId) : args(flashcardId, categoryId), "sort_order, id",
                    cursor -> cursor.getInt(0));
            if (categoryIds.isEmpty()) {
                // No visible association means null, even when the flashcard row exists.
                return null;
            }
            flashcardCategoryId = categoryIds.get(0);
        }
        ArrayList<FlashcardAsset> flashcards = query(contentResolver, DatabaseContract.Flashcards.CONTENT_URI, null,
                "id = ?", args(flashcardId), null, FlashcardAsset::new);
        if (flashcards.isEmpty()) {
            return null;
        }
        FlashcardAsset flashcardAsset = flashcards.get(0);
        // The category comes from the association found, not from the categoryId argument, which
        // matters when categoryIndifferent is set.
        flashcardAsset.setCategoryId(flashcardCategoryId);
        if (!joinAssetTray) {
            // Without joinAssetTray the tray id is cleared to 0, whatever the row held.
            flashcardAsset.setAssetTrayId(0);
        }
        // Answers are always loaded, copied into a fresh ArrayList.
        flashcardAsset.setAnswers(new ArrayList<>(loadAnswers(contentResolver, String.valueOf(flashcardId))));
        if (joinState) {
            FlashcardState flashcardState = queryFirst(contentResolver, DatabaseContract.FlashcardStates.CONTENT_URI,
                    "user_id = ? AND flashcard_id = ?", args(activeUser(context), flashcardId), FlashcardState::new);
            if (flashcardState != null) {
                // correct is copied only from a stored state; with no stored state the asset keeps
                // the value its row factory gave it.
                flashcardAsset.setCorrect(flashcardState.getCorrect());
            }
            flashcardAsset.setFlashcardState(flashcardState != null ? flashcardState
                    : new FlashcardState(flashcardId, flashcardAsset.getCategoryId()));
        }
        return withAssetOwnership(context, flashcardAsset);
    }

    @NonNull
    public static BookmarkState loadBookmarkState(Context context, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset) {
        // A user keeps one bookmark row per flashcard and category, so the same card bookmarked in
        // two categories has two rows.
        BookmarkState bookmarkState = queryFirst(context.getContentResolver(), DatabaseContract.BookmarkStates.CONTENT_URI,
                "user_id = ? AND flashcard_id = ? AND category_id = ?",
                args(activeUser(context), flashcardAsset.getId(), categoryAsset.getId()), BookmarkState::new);
        // The fallback is unsaved and marked not bookmarked.
        return bookmarkState != null ? bookmarkState
                : new BookmarkState(activeUser(context), flashcardAsset.getId(), categoryAsset.getId(), false);
    }

    /**
     * Stores the active user's bookmark of the flashcard in the category, with the category's
     * parent and root category, and returns it.
     */
    @NonNull
    public static BookmarkState updateBookmarkState(Context context, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset,
                                                    CategoryAsset parentCategoryAsset, CategoryAsset rootCategoryAsset,
                                                    boolean bookmarked) {
        ContentResolver contentResolver = context.getContentResolver();
        // The same key strings serve the update selection and the user_id value, so update and
        // insert use an identical key.
        String[] keys = args(activeUser(context), flashcardAsset.getId(), categoryAsset.getId());
        ContentValues values = new ContentValues();
        values.put("user_id", keys[0]);
        values.put("flashcard_id", flashcardAsset.getId());
        values.put("category_id", categoryAsset.getId());
        values.put("parent_category_id", parentCategoryAsset.getId());
        values.put("root_category_id", rootCategoryAsset.getId());
        values.put("bookmarked", bookmarked);
        values.put("mobile_created_at", System.currentTimeMillis());
        // Upsert: an existing row gets its parent, root, flag and timestamp rewritten; insert
        // happens only when no row matched. The timestamp is the current epoch millis.
        if (contentResolver.update(DatabaseContract.BookmarkStates.CONTENT_URI, values,
                "user_id = ? AND flashcard_id = ? AND category_id = ?", keys) == 0) {
            contentResolver.insert(DatabaseContract.BookmarkStates.CONTENT_URI, values);
        }
        // Reads the row back, so the caller gets what is now stored rather than the values built
        // here.
        return loadBookmarkState(context, flashcardAsset, categoryAsset);
    }

    // User quizzes

    @Nullable
    public static UserQuizAsset loadUserQuiz(ContentResolver contentResolver, int quizId) {
        // By id alone, with no check on the owning user.
        return queryFirst(contentResolver, DatabaseContract.UserQuizzes.CONTENT_URI, "id = ?", args(quizId),
                UserQuizAsset::new);
    }

    public static ArrayList<UserQuizAsset> loadUserQuizzesWithStates(Context context, boolean newestFirst) {
        // Sorted by id, descending when newestFirst is set.
        return query(context.getContentResolver(), DatabaseContract.UserQuizzes.CONTENT_URI, null, "user_id = ?",
                args(activeUser(context)), newestFirst ? "id DESC" : "id", UserQuizAsset::new);
    }

    // Purchase orders, receipts, catalog

    /**
     * The purchase orders of the type that the upgrade screen offers.
     */
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersUpgradeScreen(ContentResolver contentResolver, String type) {
        // Only the orders of the type that are marked for the upgrade screen, in content order.
        return query(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, null,
                "purchase_order_type_name = ? AND show_on_upgrade_screen = 1", args(type), "sort_order, id",
                PurchaseOrderAsset::new);
    }

    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(ContentResolver contentResolver, int purchaseOrderId) {
        // Lookup by id; null when there is no row.
        return queryFirst(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, "id = ?", args(purchaseOrderId),
                PurchaseOrderAsset::new);
    }

    /**
     * Every order of the type, whether or not it is on the upgrade screen.
     */
    public static ArrayList<PurchaseOrderAsset> loadAllPurchaseOrders(ContentResolver contentResolver, String type) {
        return query(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, null, "purchase_order_type_name = ?",
                args(type), "sort_order, id", PurchaseOrderAsset::new);
    }

    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersForTieredSubscription(Context context) {
        // The type is chosen by its stored name, which must match purchase_order_type_name
        // exactly.
        return loadAllPurchaseOrders(context.getContentResolver(), "Tiered Subscription");
    }

    /**
     * The active user's latest receipt of the purchase order; with activeOnly only an unexpired one.
     */
    @Nullable
    public static PurchaseReceiptAsset loadPurchaseReceiptCatalog(Context context, int purchaseOrderId, boolean activeOnly) {
        // "expires_at = 0 DESC" puts receipts that never expire first, and then the latest expiry
        // comes next; receipts expiring at 0, 500 and 900 come back in the order 0, 900, 500.
        ArrayList<PurchaseReceiptAsset> receipts = query(context.getContentResolver(),
                DatabaseContract.PurchaseReceipts.CONTENT_URI, null,
                "user_id = ? AND purchase_order_id = ?" + (activeOnly ? " AND (expires_at = 0 OR expires_at > ?)" : ""),
                activeOnly ? args(activeUser(context), purchaseOrderId, System.currentTimeMillis())
                        : args(activeUser(context), purchaseOrderId),
                "expires_at = 0 DESC, expires_at DESC", PurchaseReceiptAsset::new);
        return receipts.isEmpty() ? null : receipts.get(0);
    }

    /**
     * Never null: an id without a row gives a page with just that id. The page is marked
     * purchased when the user holds a receipt of its purchase order.
     *
     * @param withReviews with its reviews (its marquee always).
     */
    @NonNull
    public static CatalogPageAsset loadCatalogPageAsset(Context context, int catalogPageId, int userId, boolean withReviews) {
        ContentResolver contentResolver = context.getContentResolver();
        CatalogPageAsset catalogPageAsset = queryFirst(contentResolver, DatabaseContract.CatalogPages.CONTENT_URI,
                "id = ?", args(catalogPageId), CatalogPageAsset::new);
        // A missing page returns early: no marquees, reviews or state lookups, and the enabled and
        // purchased flags are left unset.
        if (catalogPageAsset == null) {
            catalogPageAsset = new CatalogPageAsset();
            catalogPageAsset.setId(catalogPageId);
            return catalogPageAsset;
        }
        // Marquees are always added, in content order; reviews, when asked for, come newest
        // review_date first.
        catalogPageAsset.getMarqueeAssets().addAll(query(contentResolver, DatabaseContract.CatalogPageMarquees.CONTENT_URI,
                null, "catalog_page_id = ?", args(catalogPageId), "sort_order, id", CatalogPageMarqueeAsset::new));
        if (withReviews) {
            catalogPageAsset.getReviewAssets().addAll(query(contentResolver, DatabaseContract.CatalogPageReviews.CONTENT_URI,
                    null, "catalog_page_id = ?", args(catalogPageId), "review_date DESC", CatalogPageReviewAsset::new));
        }
        // Enabled when the given user has a state row for the page with enabled = 1; this uses the
        // userId argument, not the active user.
        catalogPageAsset.setEnabled(!query(contentResolver, DatabaseContract.CatalogPageStates.CONTENT_URI, new String[] {"id"},
                "user_id = ? AND catalog_page_id = ? AND enabled = 1", args(userId, catalogPageId), null,
                cursor -> cursor.getInt(0)).isEmpty());
        // Purchased only by a current receipt for this page's own purchase order, unlike
        // withOwnership, which accepts a receipt for any order.
        catalogPageAsset.setPurchaseOrderPremiumPurchased(!query(contentResolver,
                DatabaseContract.PurchaseReceipts.CONTENT_URI, new String[] {"id"},
                "user_id = ? AND purchase_order_id = ? AND (expires_at = 0 OR expires_at > ?)",
                args(userId, catalogPageAsset.getPurchaseOrderId(), System.currentTimeMillis()), null,
                cursor -> cursor.getInt(0)).isEmpty());
        return catalogPageAsset;
    }

    // Study

    @Nullable
    public static ModuleSectionAsset loadModuleSection(Context context, int moduleSectionId) {
        // Lookup by id; null when there is no row.
        return queryFirst(context.getContentResolver(), DatabaseContract.ModuleSections.CONTENT_URI, "id = ?",
                args(moduleSectionId), ModuleSectionAsset::new);
    }

    /**
     * Stores the status (red, yellow, green) the active user tagged the flashcard with.
     */
    public static void saveState(Context context, FlashcardState flashcardState) {
        // The update changes only status and the state's timestamp, keeping any raw_answer_data
        // and correct already stored for the pair.
        String[] keys = args(activeUser(context), flashcardState.getFlashcardId());
        ContentValues values = new ContentValues();
        values.put("status", flashcardState.getStatus());
        values.put("mobile_created_at", flashcardState.getMobileCreatedAt());
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver.update(DatabaseContract.FlashcardStates.CONTENT_URI, values, "user_id = ? AND flashcard_id = ?", keys) == 0) {
            // The key and category columns are added only for the insert, so an existing row keeps
            // its stored category.
            values.put("user_id", keys[0]);
            values.put("flashcard_id", flashcardState.getFlashcardId());
            values.put("category_id", flashcardState.getCategoryId());
            contentResolver.insert(DatabaseContract.FlashcardStates.CONTENT_URI, values);
        }
    }

    /**
     * The questions of a category and its subcategories in the content's order, each with the id
     * of the category it is in (answers not joined).
     */
    public static ArrayList<FlashcardAsset> loadCategoryFlashcards(Context context, int categoryId) {
        // The category itself first, then each published descendant in pre-order.
        ArrayList<String> categoryIds = new ArrayList<>();
        categoryIds.add(String.valueOf(categoryId));
        for (CategoryAsset subcategory : loadCategorySubcategoriesRecursive(context, categoryId)) {
            categoryIds.add(String.valueOf(subcategory.getId()));
        }
        StringBuilder selection = new StringBuilder("asset_type = 'V3Flashcard' AND visibility = 1 AND category_id IN(");
        // One placeholder per id: category 7 with descendants 8 and 9 gives "IN(?,?,?)" with the
        // arguments ["7", "8", "9"].
        for (int i = 0; i < categoryIds.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(")");
        // A flashcard associated with several of these categories appears once for each
        // association; there is no ownership pass.
        return query(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI,
                new String[] {"asset_id", "category_id"}, selection.toString(), categoryIds.toArray(new String[0]),
                "sort_order, id", cursor -> {
                    // Only the id and category are filled in; nothing else is loaded from the
                    // flashcard row.
                    FlashcardAsset flashcardAsset = new FlashcardAsset();
                    flashcardAsset.setId(cursor.getInt(0));
                    flashcardAsset.setCategoryId(cursor.getInt(1));
                    return flashcardAsset;
                });
    }

    // Library tags, catalog add-ons, media lists, search and bookmarks (library screens)

    /**
     * The library's primary tags (tags without a parent).
     */
    public static ArrayList<TagAsset> loadPrimaryTags(Context context) {
        // Parent 0 is written into the selection directly, so the call takes no arguments.
        return query(context.getContentResolver(), DatabaseContract.Tags.CONTENT_URI, null, "parent_id = 0", null,
                "sort_order, id", TagAsset::new);
    }

    public static ArrayList<TagAsset> loadSecondaryTags(Context context, int primaryTagId) {
        // Direct children of the primary tag, in content order.
        return query(context.getContentResolver(), DatabaseContract.Tags.CONTENT_URI, null, "parent_id = ?",
                args(primaryTagId), "sort_order, id", TagAsset::new);
    }

    /**
     * Both subqueries must match, which takes the intersection of the two tags; its four
     * placeholders take the asset type twice, as in args("Topic", 2, "Topic", 5).
     */
    private static final String TAGGED_ASSETS = "id IN (SELECT asset_id FROM asset_tags WHERE asset_type = ? AND tag_id = ?)"
            + " AND id IN (SELECT asset_id FROM asset_tags WHERE asset_type = ? AND tag_id = ?)";

    /**
     * The topics carrying both tags.
     */
    public static ArrayList<TopicAsset> loadTaggedTopics(Context context, int primaryTagId, int secondaryTagId) {
        // Sorted by id, with one ownership pass over the list.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI, null,
                TAGGED_ASSETS, args("Topic", primaryTagId, "Topic", secondaryTagId), "id", TopicAsset::new));
    }

    /**
     * The supported media attachments carrying both tags.
     */
    public static ArrayList<AttachmentAsset> loadTaggedAttachments(Context context, int primaryTagId, int secondaryTagId) {
        // The media selection appended here has to add no placeholders, since args supplies
        // exactly the four that TAGGED_ASSETS needs.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI, null,
                TAGGED_ASSETS + " AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection(),
                args("Attachment", primaryTagId, "Attachment", secondaryTagId), "id", AttachmentAsset::new));
    }

    /**
     * The supported media attachments of the categories.
     */
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryIds(Context context, int[] categoryIds) {
        // Builds one placeholder per id and boxes each id into an Object[]; an empty array leaves
        // "IN ()".
        StringBuilder in = new StringBuilder();
        Object[] values = new Object[categoryIds.length];
        for (int i = 0; i < categoryIds.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            values[i] = categoryIds[i];
        }
        // The Object[] goes to args as its whole varargs array, which makes one string per id.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI, null,
                "id IN (SELECT asset_id FROM product_associations WHERE asset_type = 'Attachment' AND visibility = 1"
                        + " AND category_id IN (" + in + ")) AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection(),
                args(values), "id", AttachmentAsset::new));
    }

    /**
     * The catalog's add-ons, each with the user's state.
     */
    public static ArrayList<CatalogPageAsset> loadCatalogPageAssets(Context context, int userId) {
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // Each id then costs the several queries of loadCatalogPageAsset, which is called without
        // reviews.
        for (Integer id : query(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI, new String[] {"id"},
                null, null, "id", cursor -> cursor.getInt(0))) {
            catalogPageAssets.add(loadCatalogPageAsset(context, id, userId, false));
        }
        return catalogPageAssets;
    }

    /**
     * Adds (enabled true) or disables the user's add-on.
     */
    public static void updateCatalogPageEnabled(Context context, int catalogPageId, int userId, boolean enabled) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("catalog_page_id", catalogPageId);
        values.put("enabled", enabled);
        // Upsert keyed on user and page; an update rewrites the same key columns together with the
        // flag.
        if (contentResolver.update(DatabaseContract.CatalogPageStates.CONTENT_URI, values,
                "user_id = ? AND catalog_page_id = ?", args(userId, catalogPageId)) == 0) {
            contentResolver.insert(DatabaseContract.CatalogPageStates.CONTENT_URI, values);
        }
    }

    /**
     * The social-proof figures of a catalog page, as JSON [{"display_name", "value"}], or null.
     */
    @Nullable
    public static String loadCatalogPageSocialProof(Context context, int catalogPageId) {
        // Raw text of the page's social_proof column; null when the page row is missing.
        return queryFirst(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI, "id = ?",
                args(catalogPageId), cursor -> cursor.getString(cursor.getColumnIndexOrThrow("social_proof")));
    }

    /**
     * The topics whose title or content contains the query (all topics for an empty query).
     */
    public static ArrayList<TopicAsset> searchTopics(Context context, String query) {
        // A blank or all-space query becomes "%" and any other query is trimmed. DISTINCT on the
        // id keeps each topic once, and only the id, title and purchase_order_free columns are
        // loaded, sorted by title.
        return withOwnership(context, query(context.getContentResolver(),
                DatabaseContract.TopicsFts.buildTopicsFts(query.trim().isEmpty() ? "%" : query.trim()),
                new String[] {"DISTINCT topics.id AS id", "topics.title AS title", "topics.purchase_order_free AS purchase_order_free"},
                null, null, "topics.title", TopicAsset::new));
    }

    /**
     * The flashcards the active user bookmarked, newest bookmark first.
     */
    public static ArrayList<FlashcardAsset> loadBookmarkedFlashcards(Context context) {
        // The IN subquery lists a card once even when it is bookmarked in several categories, and
        // the result is sorted by flashcard id.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Flashcards.CONTENT_URI, null,
                "id IN (SELECT flashcard_id FROM bookmark_states WHERE user_id = ? AND bookmarked = 1)",
                args(activeUser(context)), "id", FlashcardAsset::new));
    }

    /**
     * The topics the active user bookmarked (a topic state "bookmarked").
     */
    public static ArrayList<TopicAsset> loadBookmarkedTopics(Context context) {
        // Only topic-state rows whose status is "bookmarked" count; sorted by topic id.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI, null,
                "id IN (SELECT topic_id FROM topic_states WHERE user_id = ? AND status = 'bookmarked')",
                args(activeUser(context)), "id", TopicAsset::new));
    }

    /**
     * Bookmarks the topic for the active user, or removes the bookmark it has (its topic state
     * turns "bookmarked" or "unbookmarked"); returns whether it is now bookmarked.
     */
    public static boolean toggleTopicBookmark(Context context, int topicId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The update matches both bookmark statuses, so it flips whichever is stored and leaves
        // other topic statuses (for example rows written by saveState(TopicState)) untouched.
        String where = "user_id = ? AND topic_id = ? AND status IN ('bookmarked', 'unbookmarked')";
        String[] keys = args(activeUser(context), topicId);
        // The factory only signals that a row exists, and the new state is the opposite of the
        // stored one. A stored "bookmarked" gives false, so the row becomes "unbookmarked"; with
        // no row at all the result is true and a "bookmarked" row is inserted.
        boolean bookmarked = queryFirst(contentResolver, DatabaseContract.TopicStates.CONTENT_URI,
                "user_id = ? AND topic_id = ? AND status = 'bookmarked'", keys, cursor -> true) == null;
        ContentValues values = new ContentValues();
        values.put("user_id", keys[0]);
        values.put("topic_id", topicId);
        values.put("status", bookmarked ? "bookmarked" : "unbookmarked");
        values.put("mobile_created_at", System.currentTimeMillis());
        if (contentResolver.update(DatabaseContract.TopicStates.CONTENT_URI, values, where, keys) == 0) {
            contentResolver.insert(DatabaseContract.TopicStates.CONTENT_URI, values);
        }
        return bookmarked;
    }

    /**
     * The ids of the flashcards the active user answered.
     */
    public static ArrayList<Integer> loadAnsweredFlashcardIds(Context context) {
        // Only ids of flashcard rows that still exist; sorted by id.
        return query(context.getContentResolver(), DatabaseContract.Flashcards.CONTENT_URI, new String[] {"id"},
                "id IN (SELECT flashcard_id FROM flashcard_states WHERE user_id = ?)", args(activeUser(context)), "id",
                cursor -> cursor.getInt(0));
    }

    // Dashboard widgets: checklists, decks, custom quizzes

    /**
     * Every checklist with its items (in order) and the active user's state of it.
     */
    public static ArrayList<ChecklistAsset> loadChecklists(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // Every checklist, sorted by id, with no per-user filter.
        ArrayList<ChecklistAsset> checklists = query(contentResolver, DatabaseContract.Checklists.CONTENT_URI, null, null,
                null, "id", ChecklistAsset::new);
        for (ChecklistAsset checklist : checklists) {
            // Each checklist costs two more queries: one for its items and one for the user's
            // state.
            checklist.getChecklistItems().addAll(query(contentResolver, DatabaseContract.ChecklistItems.CONTENT_URI, null,
                    "checklist_id = ?", args(checklist.getId()), "sort_order, id", ChecklistItemAsset::new));
            ChecklistState checklistState = new ChecklistState();
            checklistState.setChecklistId(checklist.getId());
            // The completed ids are stored as one JSON array of ints in a single column per user
            // and checklist.
            String completedIds = queryFirst(contentResolver, DatabaseContract.ChecklistStates.CONTENT_URI,
                    "user_id = ? AND checklist_id = ?", args(activeUser(context), checklist.getId()),
                    cursor -> cursor.getString(cursor.getColumnIndexOrThrow("completed_checklist_item_ids")));
            if (completedIds != null) {
                // Parsed with the shared Gson; malformed text throws JsonSyntaxException out of
                // this method. Without a stored row the state stays empty.
                checklistState.getCompletedChecklistItemIds().addAll(Arrays.asList(AssetFactory.GSON.fromJson(completedIds, Integer[].class)));
            }
            checklist.setChecklistState(checklistState);
        }
        return checklists;
    }

    /**
     * Marks the checklist items that the action completes as completed for the active user;
     * returns how many items were newly completed.
     */
    public static int saveChecklistActionCompleted(Context context, String action) {
        ContentResolver contentResolver = context.getContentResolver();
        int count = 0;
        // Reloads all checklists and states each call; the completed-id lists are changed in place
        // on these fresh copies.
        for (ChecklistAsset checklist : loadChecklists(context)) {
            ArrayList<Integer> completedIds = checklist.getChecklistState().getCompletedChecklistItemIds();
            int completedBefore = completedIds.size();
            for (ChecklistItemAsset checklistItem : checklist.getChecklistItems()) {
                // An item counts when its action equals the given one exactly; the contains check
                // keeps ids from being added twice.
                if (action.equals(checklistItem.getAction()) && !completedIds.contains(checklistItem.getId())) {
                    completedIds.add(checklistItem.getId());
                }
            }
            // Writes only checklists that gained ids, storing the full list again as JSON with an
            // update-then-insert.
            if (completedIds.size() > completedBefore) {
                ContentValues values = new ContentValues();
                values.put("user_id", activeUser(context));
                values.put("checklist_id", checklist.getId());
                values.put("completed_checklist_item_ids", AssetFactory.GSON.toJson(completedIds));
                if (contentResolver.update(DatabaseContract.ChecklistStates.CONTENT_URI, values, "user_id = ? AND checklist_id = ?",
                        args(activeUser(context), checklist.getId())) == 0) {
                    contentResolver.insert(DatabaseContract.ChecklistStates.CONTENT_URI, values);
                }
                // Action "x" matching items 4 and 6 with 4 already done grows the list by one,
                // adding 1 to the count.
                count += completedIds.size() - completedBefore;
            }
        }
        return count;
    }

    /**
     * The decks with the given ids, in that order, each with the flashcards of its category.
     */
    public static ArrayList<DeckAsset> loadDecks(Context context, int[] deckIds) {
        ArrayList<DeckAsset> decks = new ArrayList<>();
        for (int deckId : deckIds) {
            // Ids without a row are skipped; the others keep the order of deckIds.
            DeckAsset deck = queryFirst(context.getContentResolver(), DatabaseContract.Decks.CONTENT_URI, "id = ?", args(deckId),
                    DeckAsset::new);
            if (deck != null) {
                // Each deck's cards are the flashcards of its single category.
                deck.getCards().addAll(loadFlashcardsForCategoryIds(context, Collections.singletonList(deck.getCategoryId())));
                decks.add(deck);
            }
        }
        return decks;
    }

    /**
     * The visible flashcards of the categories, in content order, each with its category id.
     */
    public static ArrayList<FlashcardAsset> loadFlashcardsForCategoryIds(Context context, List<Integer> categoryIds) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        for (int categoryId : categoryIds) {
            // Associations in content order; each flashcard is then loaded with its own query.
            for (int flashcardId : query(contentResolver, DatabaseContract.ProductAssociations.CONTENT_URI, new String[] {"asset_id"},
                    "asset_type = 'V3Flashcard' AND visibility = 1 AND category_id = ?", args(categoryId), "sort_order, id",
                    cursor -> cursor.getInt(0))) {
                FlashcardAsset flashcard = queryFirst(contentResolver, DatabaseContract.Flashcards.CONTENT_URI, "id = ?",
                        args(flashcardId), FlashcardAsset::new);
                // Associations whose flashcard row is missing are skipped; a card in two of the
                // categories appears twice, each time with that category.
                if (flashcard != null) {
                    flashcard.setCategoryId(categoryId);
                    flashcards.add(flashcard);
                }
            }
        }
        // One ownership pass for the whole list.
        return withOwnership(context, flashcards);
    }

    /**
     * Saves a custom quiz of the active user with its questions (in their order).
     */
    public static void saveUserQuiz(Context context, String quizName, int categoryId, List<FlashcardAsset> flashcards) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("user_id", activeUser(context));
        values.put("quiz_name", quizName);
        values.put("category_id", categoryId);
        // The quiz row is inserted first because each question row needs the id parsed from the
        // returned URI.
        long quizId = ContentUris.parseId(contentResolver.insert(DatabaseContract.UserQuizzes.CONTENT_URI, values));
        for (int i = 0; i < flashcards.size(); i++) {
            ContentValues flashcardValues = new ContentValues();
            flashcardValues.put("user_quiz_id", quizId);
            flashcardValues.put("flashcard_id", flashcards.get(i).getId());
            flashcardValues.put("category_id", flashcards.get(i).getCategoryId());
            // The list index becomes sort_order, so loadUserQuizFlashcards returns the questions
            // in this order.
            flashcardValues.put("sort_order", i);
            contentResolver.insert(DatabaseContract.UserQuizFlashcards.CONTENT_URI, flashcardValues);
        }
    }

    /**
     * The questions saved with a custom quiz, in their order.
     */
    public static ArrayList<FlashcardAsset> loadUserQuizFlashcards(Context context, int quizId) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        // Saved rows in sort_order, each read as a (flashcard id, category id) pair.
        for (int[] row : query(contentResolver, DatabaseContract.UserQuizFlashcards.CONTENT_URI, new String[] {"flashcard_id", "category_id"},
                "user_quiz_id = ?", args(quizId), "sort_order, id", cursor -> new int[] {cursor.getInt(0), cursor.getInt(1)})) {
            FlashcardAsset flashcard = queryFirst(contentResolver, DatabaseContract.Flashcards.CONTENT_URI, "id = ?",
                    args(row[0]), FlashcardAsset::new);
            // Saved questions whose flashcard row is missing are skipped, and the category comes
            // from the saved row.
            if (flashcard != null) {
                flashcard.setCategoryId(row[1]);
                flashcards.add(flashcard);
            }
        }
        return withOwnership(context, flashcards);
    }

    /**
     * Deletes a custom quiz of the active user with its questions.
     */
    public static void deleteUserQuiz(Context context, int quizId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The question rows are removed by quiz id, and the quiz row only when it belongs to the
        // active user.
        contentResolver.delete(DatabaseContract.UserQuizFlashcards.CONTENT_URI, "user_quiz_id = ?", args(quizId));
        contentResolver.delete(DatabaseContract.UserQuizzes.CONTENT_URI, "id = ? AND user_id = ?", args(quizId, activeUser(context)));
    }

    /**
     * The published categories with content in the grouping.
     */
    public static ArrayList<CategoryAsset> loadCategoriesForGroupingId(Context context, int groupingId) {
        // A category counts when it has any association in the grouping; the visibility of the
        // association is not checked.
        return withOwnership(context, query(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, null,
                "published = 1 AND id IN (SELECT category_id FROM product_associations WHERE grouping_id = ?)",
                args(groupingId), "sort_order, id", CategoryAsset::new));
    }

    /**
     * The category types that the navigation items of the destinations open.
     */
    public static HashSet<Integer> loadCategoryTypeIdsForDestinations(Context context, String... destinations) {
        // One placeholder per destination; items with resource_id 0 or less are left out.
        StringBuilder selection = new StringBuilder("resource_id > 0 AND navigation_destination IN(");
        for (int i = 0; i < destinations.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(")");
        // The destinations are already strings and serve as the selection arguments directly; the
        // HashSet drops repeated type ids.
        return new HashSet<>(query(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI,
                new String[] {"resource_id"}, selection.toString(), destinations, null, cursor -> cursor.getInt(0)));
    }

    /**
     * Stores the active user's answer to the flashcard (its state's raw answer data and result).
     */
    public static void saveFlashcardState(Context context, FlashcardAsset flashcardAsset) {
        // Needs the asset's flashcard state to be set, as loadFlashcard does with joinState.
        FlashcardState flashcardState = flashcardAsset.getFlashcardState();
        String[] keys = args(activeUser(context), flashcardAsset.getId());
        ContentValues values = new ContentValues();
        values.put("user_id", keys[0]);
        values.put("flashcard_id", flashcardAsset.getId());
        values.put("category_id", flashcardAsset.getCategoryId());
        values.put("raw_answer_data", flashcardState.getRawAnswerData());
        values.put("correct", flashcardState.getCorrect());
        // Stamped with the current time, not with the state's own mobile_created_at.
        values.put("mobile_created_at", System.currentTimeMillis());
        ContentResolver contentResolver = context.getContentResolver();
        // Upsert on user and flashcard over the same table saveState(FlashcardState) uses; an
        // update rewrites category, answer data, result and timestamp but leaves the status column
        // as it was.
        if (contentResolver.update(DatabaseContract.FlashcardStates.CONTENT_URI, values, "user_id = ? AND flashcard_id = ?", keys) == 0) {
            contentResolver.insert(DatabaseContract.FlashcardStates.CONTENT_URI, values);
        }
    }
}
