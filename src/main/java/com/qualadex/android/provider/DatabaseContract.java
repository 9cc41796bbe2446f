/*
 * Names every content URI the app's provider serves, all built from one authority. Each nested
 * class holds the URI of a table, and a few add join URIs by appending a suffix segment to their
 * table URI. The topic search URI is built per call, because the search term itself becomes the
 * last path segment. Nothing here touches the database; the class only builds Uri values.
 */
package com.qualadex.android.provider;

import android.net.Uri;

/**
 * The content URIs of {@link DatabaseProvider}. A table's URI is content://AUTHORITY/table and
 * takes any projection, selection and sort order over that table's columns (see the schema in
 * assets/seed.json); the joined URIs below name their tables' columns qualified
 * (e.g. "categories.id").
 */
public final class DatabaseContract {

    /**
     * A compile-time constant, so code that uses it gets the value inlined. It must match the
     * authority the provider is registered under in the manifest.
     */
    public static final String AUTHORITY = "com.qualadex.android.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Package-private path segments. PATH_FLASHCARDS, PATH_ATTACHMENTS and PATH_TOPICS also serve
     * as join suffixes below, so changing one changes the matching join URIs.
     */
    static final String PATH_FLASHCARDS = "flashcards";
    static final String PATH_ATTACHMENTS = "attachments";
    static final String PATH_TOPICS = "topics";
    static final String PATH_TOPICS_FTS = "topics_fts";

    /**
     * No instances; only the constants and static builders are used.
     */
    private DatabaseContract() {
    }

    private static Uri tableUri(String table) {
        return BASE_CONTENT_URI.buildUpon().appendPath(table).build();
    }

    public static final class Apps {
        public static final Uri CONTENT_URI = tableUri("apps");
    }

    public static final class Flashcards {
        public static final Uri CONTENT_URI = tableUri("flashcards");
    }

    public static final class Answers {
        public static final Uri CONTENT_URI = tableUri("answers");
    }

    public static final class FlashcardStates {
        public static final Uri CONTENT_URI = tableUri("flashcard_states");
    }

    public static final class FlashcardStatuses {
        public static final Uri CONTENT_URI = tableUri("flashcard_statuses");
    }

    public static final class BookmarkStates {
        public static final Uri CONTENT_URI = tableUri("bookmark_states");
    }

    public static final class Categories {
        public static final Uri CONTENT_URI = tableUri("categories");
    }

    public static final class CategoryTypes {
        public static final Uri CONTENT_URI = tableUri("category_types");
    }

    public static final class ProductAssociations {
        /**
         * Must stay above the join URIs. Static fields initialize in textual order and the join
         * URIs are built from this one, so moving it down would leave it null there and throw
         * during class initialization.
         */
        public static final Uri CONTENT_URI = tableUri("product_associations");
        /**
         * Visible flashcard associations joined with categories and flashcards.
         */
        public static final Uri CONTENT_URI_TYPE_FLASHCARDS = CONTENT_URI.buildUpon().appendPath(PATH_FLASHCARDS).build();
        /**
         * Visible attachment associations joined with attachments.
         */
        public static final Uri CONTENT_URI_TYPE_ATTACHMENTS = CONTENT_URI.buildUpon().appendPath(PATH_ATTACHMENTS).build();
        /**
         * Visible topic associations joined with topics.
         */
        public static final Uri CONTENT_URI_TYPE_TOPICS = CONTENT_URI.buildUpon().appendPath(PATH_TOPICS).build();
    }

    public static final class Topics {
        public static final Uri CONTENT_URI = tableUri("topics");
    }

    public static final class TopicStates {
        public static final Uri CONTENT_URI = tableUri("topic_states");
    }

    public static final class TopicsFts {
        /**
         * Topics whose title or content contains the term ("%" matches all), joined with their
         * category associations.
         */
        public static Uri buildTopicsFts(String term) {
            return tableUri(PATH_TOPICS_FTS).buildUpon().appendPath(term).build();
        }
    }

    public static final class Groupings {
        public static final Uri CONTENT_URI = tableUri("groupings");
    }

    public static final class Attachments {
        public static final Uri CONTENT_URI = tableUri("attachments");
    }

    public static final class ContentSources {
        public static final Uri CONTENT_URI = tableUri("content_sources");
    }

    public static final class NavigationGroups {
        public static final Uri CONTENT_URI = tableUri("navigation_groups");
    }

    public static final class NavigationItems {
        public static final Uri CONTENT_URI = tableUri("navigation_items");
    }

    public static final class AppDashboards {
        public static final Uri CONTENT_URI = tableUri("app_dashboards");
    }

    public static final class DashboardWidgets {
        public static final Uri CONTENT_URI = tableUri("dashboard_widgets");
    }

    public static final class Users {
        public static final Uri CONTENT_URI = tableUri("users");
    }

    public static final class UserQuizzes {
        public static final Uri CONTENT_URI = tableUri("user_quizzes");
    }

    public static final class UserQuizFlashcards {
        public static final Uri CONTENT_URI = tableUri("user_quiz_flashcards");
    }

    public static final class Checklists {
        public static final Uri CONTENT_URI = tableUri("checklists");
    }

    public static final class ChecklistItems {
        public static final Uri CONTENT_URI = tableUri("checklist_items");
    }

    public static final class ChecklistStates {
        public static final Uri CONTENT_URI = tableUri("checklist_states");
    }

    public static final class Decks {
        public static final Uri CONTENT_URI = tableUri("decks");
    }

    public static final class PurchaseOrders {
        public static final Uri CONTENT_URI = tableUri("purchase_orders");
    }

    public static final class PurchaseReceipts {
        public static final Uri CONTENT_URI = tableUri("purchase_receipts");
    }

    public static final class ProductVars {
        public static final Uri CONTENT_URI = tableUri("product_vars");
    }

    public static final class CatalogPages {
        public static final Uri CONTENT_URI = tableUri("catalog_pages");
    }

    public static final class CatalogPageMarquees {
        public static final Uri CONTENT_URI = tableUri("catalog_page_marquees");
    }

    public static final class CatalogPageReviews {
        public static final Uri CONTENT_URI = tableUri("catalog_page_reviews");
    }

    /**
     * The users' added add-ons (user_id, catalog_page_id, enabled).
     */
    public static final class CatalogPageStates {
        public static final Uri CONTENT_URI = tableUri("catalog_page_states");
    }

    /**
     * Library tags (primary tags have parent_id 0); asset_tags holds their assets.
     */
    public static final class Tags {
        public static final Uri CONTENT_URI = tableUri("tags");
    }

    public static final class QuestionOfTheDays {
        public static final Uri CONTENT_URI = tableUri("question_of_the_days");
        /**
         * Questions of the day joined with their flashcards and the active user's flashcard
         * states (flashcard_states columns are null when the user has none).
         */
        public static final Uri CONTENT_URI_FLASHCARDS = CONTENT_URI.buildUpon().appendPath(PATH_FLASHCARDS).build();
    }

    public static final class ModuleSections {
        /**
         * Like the other plain table URIs, this one has no join variant, so queries on it name the
         * module_sections columns unqualified.
         */
        public static final Uri CONTENT_URI = tableUri("module_sections");
    }
}
