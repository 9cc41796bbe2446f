/*
 * Each test here builds one data-loading view model on the unconfined dispatcher, calls loadData
 * with that case's arguments and reads the result through value, which runs the main looper before
 * reading the posted value. setUp signs in user "7" before every test, so rows scoped by user,
 * such as bookmarks and flashcard states, resolve against that id unless a test calls signIn
 * again. Several tests first change rows through the content resolver, inserting or deleting them,
 * and then check that the next load reflects the change.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.viewmodel.AssetTrayTabsViewModel;
import com.qualadex.android.viewmodel.BaseViewModel;
import com.qualadex.android.viewmodel.BookmarkStateViewModel;
import com.qualadex.android.viewmodel.ContentSourceViewModel;
import com.qualadex.android.viewmodel.DashboardWidgetViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;
import com.qualadex.android.viewmodel.PurchaseOrderUpgradeViewModel;
import com.qualadex.android.viewmodel.TieredSubscriptionPurchaseOrderViewModel;
import com.qualadex.android.viewmodel.WidgetQuestionOfTheDayViewModel;
import com.qualadex.android.viewmodel.WidgetQuestionOfTheDayViewModel.QotdData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlinx.coroutines.Dispatchers;

/**
 * The data layer's jobs, each run through its view model on the real provider and seed content.
 * The view models run on an unconfined dispatcher, so a load is finished once the main looper
 * has delivered the posted value.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * The Robolectric application, fetched again in setUp before each test; it is the Context
     * passed to every load and the owner of the content resolver used for inserts and deletes.
     */
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Signing in matters because bookmark and flashcard-state lookups depend on the active
        // user's id; tests that need another user call signIn again and then switch back.
        signIn("7");
    }

    private void signIn(String userId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("email", "user" + userId + "@example.com");
        user.addProperty("authentication_token", "token" + userId);
        UserHelper.setActiveUser(context, user);
    }

    /**
     * Idling the main looper first delivers any value posted by the latest loadData, so the read
     * is not stale; calling it twice in a row, as several assertions do, returns the same value
     * without loading again.
     */
    private static <T> T value(BaseViewModel<T> viewModel) {
        shadowOf(Looper.getMainLooper()).idle();
        return viewModel.getData().getValue();
    }

    /**
     * Reduces assets to comparable labels in their original order: purchase orders by name,
     * dashboard widgets by widget type, anything else by its id as a string, e.g. an asset with id
     * 2 becomes "2", so list assertions check both membership and load order.
     */
    private static List<String> names(List<? extends BaseAsset> assets) {
        List<String> names = new ArrayList<>();
        for (BaseAsset asset : assets) {
            names.add(asset instanceof PurchaseOrderAsset ? ((PurchaseOrderAsset) asset).getName()
                    : asset instanceof DashboardWidgetAsset ? ((DashboardWidgetAsset) asset).getWidgetType()
                    : String.valueOf(asset.getId()));
        }
        return names;
    }

    @Test
    public void contentSourceLoadsByIdAndNullForUnknownId() {
        // Id 1 is a seeded content source; id 999 has no row, and a fresh view model then posts
        // null rather than throwing.
        ContentSourceViewModel viewModel = new ContentSourceViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, 1);
        assertEquals("Biology Review Book", value(viewModel).getName());
        assertEquals("<p>The review book the chapters follow.</p>", value(viewModel).getDescriptionHtml());

        ContentSourceViewModel unknown = new ContentSourceViewModel(Dispatchers.getUnconfined());
        unknown.loadData(context, 999);
        assertNull(value(unknown));
    }

    @Test
    public void assetTrayTabsCarryTheirTopicsAndUnknownTrayHasNone() {
        AssetTrayTabsViewModel viewModel = new AssetTrayTabsViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, 1);
        ArrayList<GroupingAsset> tabs = value(viewModel);
        assertEquals(2, tabs.size());
        assertEquals("Readings", tabs.get(0).getName());
        assertEquals(List.of("2", "3"), names(tabs.get(0).getAssets()));
        assertEquals("new_content", tabs.get(1).getAssetAssociationDisplayType());
        assertEquals(List.of("1", "7"), names(tabs.get(1).getAssets()));

        // Reusing the same view model for tray 99 shows that a later load replaces the earlier
        // value, and that a tray with no tabs gives an empty list, not null.
        viewModel.loadData(context, 99);
        assertTrue(value(viewModel).isEmpty());
    }

    @Test
    public void bookmarkTogglesPerUserAndCategory() {
        BookmarkStateViewModel viewModel = new BookmarkStateViewModel(Dispatchers.getUnconfined());
        // The last argument is the state to toggle from: null only reads, false sets the bookmark
        // and true clears it, and each call posts the resulting state.
        viewModel.loadData(context, 1, 2, null);
        assertFalse(value(viewModel).isBookmarked());
        viewModel.loadData(context, 1, 2, false);
        assertTrue(value(viewModel).isBookmarked());
        viewModel.loadData(context, 1, 2, null);
        BookmarkState read = value(viewModel);
        assertTrue(read.isBookmarked());
        assertEquals(2, read.getCategoryId());

        // another category, another user: not bookmarked; toggling back clears it
        viewModel.loadData(context, 1, 6, null);
        assertFalse(value(viewModel).isBookmarked());
        // Under user 8 the same ids read as unbookmarked, so the bookmark is keyed by user as well
        // as by the ids; signing back in as 7 finds it again, and toggling from true clears it.
        signIn("8");
        viewModel.loadData(context, 1, 2, null);
        assertFalse(value(viewModel).isBookmarked());
        signIn("7");
        viewModel.loadData(context, 1, 2, true);
        assertFalse(value(viewModel).isBookmarked());

        // a category id with no row still keys the bookmark
        viewModel.loadData(context, 1, 999, false);
        assertTrue(value(viewModel).isBookmarked());
        assertEquals(999, value(viewModel).getCategoryId());
    }

    /**
     * Puts a NavigationItemAsset with the given destination and resource id into a Bundle under
     * key_navigation_item_asset, the argument the widget view model is given, and returns its
     * loaded list from a fresh view model on each call.
     */
    private ArrayList<DashboardWidgetAsset> widgets(String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", item);
        DashboardWidgetViewModel viewModel = new DashboardWidgetViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, arguments);
        return value(viewModel);
    }

    @Test
    public void dashboardWidgetsForHomeAndDashboardsWithTodoListDroppingChecklists() {
        ArrayList<DashboardWidgetAsset> home = widgets("home", 0);
        // Home has eleven widgets in this exact order, and the first one, the carousel, reports
        // navigation group 2.
        assertEquals(List.of("carousel", "custom_quiz", "catalog", "todo_list", "countdown", "deck", "media_library",
                "performance_category", "activity_tracker", "start", "question_of_the_day"), names(home));
        assertEquals(2, home.get(0).getNavigationGroupId());

        assertEquals(List.of("carousel", "checklist", "deck", "start", "performance_category", "media_library",
                "question_of_the_day"), names(widgets("dashboard", 1)));
        // The checklist's config comes through as the raw JSON string, listing checklist ids in
        // priority order 2 then 1.
        assertEquals("{\"checklist_id_priority\":[2,1]}", widgets("dashboard", 1).get(1).getConfig());
        assertEquals(List.of("custom_quiz", "catalog", "countdown", "activity_tracker", "todo_list"),
                names(widgets("dashboard", 2)));

        // An unknown dashboard id and a destination other than home or dashboard both give an
        // empty list rather than null.
        assertTrue(widgets("dashboard", 99).isEmpty());
        assertTrue(widgets("library", 1).isEmpty());
    }

    @Test
    public void upgradeScreenPurchaseOrdersByType() {
        PurchaseOrderUpgradeViewModel viewModel = new PurchaseOrderUpgradeViewModel(Dispatchers.getUnconfined());
        // Orders are selected by their type name and come back in a fixed order, Monthly, Yearly,
        // Lifetime; an unmatched type such as "Gift Card" yields an empty list.
        viewModel.loadData(context, "Subscription");
        assertEquals(List.of("Monthly", "Yearly", "Lifetime"), names(value(viewModel)));
        assertEquals("subscription_yearly", value(viewModel).get(1).getGoogleProductId());
        viewModel.loadData(context, "Tiered Pricing");
        assertEquals(List.of("Basic", "Pro"), names(value(viewModel)));
        viewModel.loadData(context, "Gift Card");
        assertTrue(value(viewModel).isEmpty());
    }

    @Test
    public void tieredSubscriptionPurchaseOrdersAndNoneWhenTheContentHasNone() {
        TieredSubscriptionPurchaseOrderViewModel viewModel = new TieredSubscriptionPurchaseOrderViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context);
        assertEquals(List.of("Plus", "Premium"), names(value(viewModel)));

        // Deleting every "Tiered Subscription" order through the provider and loading again shows
        // that the view model reads the table on each load instead of keeping its first result.
        context.getContentResolver().delete(DatabaseContract.PurchaseOrders.CONTENT_URI,
                "purchase_order_type_name = ?", new String[] {"Tiered Subscription"});
        viewModel.loadData(context);
        assertTrue(value(viewModel).isEmpty());
    }

    /**
     * Loads one flashcard by id, category id and navigation destination, passing true for both
     * trailing flags in every case; a flashcard not found in that context comes back as null.
     */
    private FlashcardAsset flashcard(int flashcardId, int categoryId, String destination) {
        FlashcardAssetViewModel viewModel = new FlashcardAssetViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context, flashcardId, categoryId, destination, true, true);
        return value(viewModel);
    }

    @Test
    public void flashcardLoadsInItsCategoryAndUserQuizSwapsTheCategory() {
        FlashcardAsset flashcard = flashcard(3, 2, "flashcard_categories");
        assertEquals("Select All That Apply", flashcard.getQuestionType());
        assertEquals(2, flashcard.getCategoryId());
        assertEquals(4, flashcard.getAnswers().size());
        assertTrue(flashcard.getAnswers().get(1).getCorrect());
        assertNotNull(flashcard.getFlashcardState());
        assertEquals(1, flashcard.getAssetTrayId());

        ContentValues quiz = new ContentValues();
        quiz.put("id", 50);
        quiz.put("user_id", "7");
        quiz.put("quiz_name", "My cells quiz");
        quiz.put("category_id", 6);
        // User quiz 50 belongs to user 7 and points at category 6, so under the user-quiz
        // destination the second argument is read as a quiz id and replaced by that quiz's
        // category.
        context.getContentResolver().insert(DatabaseContract.UserQuizzes.CONTENT_URI, quiz);
        assertEquals(6, flashcard(3, 50, "internal_user_quiz_item_quiz_style").getCategoryId());
        // a quiz id with no row keeps the id as the category, where flashcard 3 is not
        assertNull(flashcard(3, 51, "internal_user_quiz_item_quiz_style"));

        // Under flashcard_categories the flashcard must exist and belong to the requested
        // category: 999 does not exist, 3 is not in category 7, and 19 is not in category 3.
        assertNull(flashcard(999, 2, "flashcard_categories"));
        assertNull(flashcard(3, 7, "flashcard_categories"));
        assertNull(flashcard(19, 3, "flashcard_categories"));
        // The bookmarks and question_of_the_day destinations skip that check: flashcard 19 loads
        // with its own category 2 though 7 was asked, and the question of the day keeps category
        // 0.
        assertEquals(2, flashcard(19, 7, "bookmarks").getCategoryId());
        assertEquals(0, flashcard(25, 0, "question_of_the_day").getCategoryId());
    }

    /**
     * Takes alternating column names and values and stores every value in its String form, so 4 is
     * written as "4"; the array must have even length or the last name has no value to read.
     */
    private void insert(android.net.Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        context.getContentResolver().insert(uri, values);
    }

    /**
     * Moves the question-of-the-day calendar back by daysAgo days and formats it with the same ISO
     * 8601 call that is later applied to the view model's calendar, so day(0) can be compared
     * directly with the newest entry.
     */
    private static String day(int daysAgo) {
        Calendar calendar = Utils.getQuestionOfTheDayCalendar(true);
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return Utils.formatCalendarAsISO8601(calendar, true, true);
    }

    @Test
    public void questionsOfTheLastSevenDaysNewestFirstWithStaleAnswersCleared() {
        // Clearing every seeded question-of-the-day row leaves only the four inserted below, dated
        // 0, 1, 3 and 10 days back.
        context.getContentResolver().delete(DatabaseContract.QuestionOfTheDays.CONTENT_URI, null, null);
        insert(DatabaseContract.QuestionOfTheDays.CONTENT_URI, "flashcard_id", 4, "date", day(3));
        insert(DatabaseContract.QuestionOfTheDays.CONTENT_URI, "flashcard_id", 2, "date", day(0));
        insert(DatabaseContract.QuestionOfTheDays.CONTENT_URI, "flashcard_id", 6, "date", day(10));
        // Flashcard 100 has an empty question; its entry for yesterday is not among the results,
        // just as the 10-day-old one is outside the last seven days.
        insert(DatabaseContract.Flashcards.CONTENT_URI, "id", 100, "question", "");
        insert(DatabaseContract.QuestionOfTheDays.CONTENT_URI, "flashcard_id", 100, "date", day(1));
        // State timestamps come from the real clock: 2 * 86400000 ms is two days before now, which
        // is earlier than flashcard 2's date of today, while flashcard 4's answer at now falls
        // after its date three days back.
        long now = System.currentTimeMillis();
        // answered before its day (cleared), answered after its day (kept), another user's answer
        insert(DatabaseContract.FlashcardStates.CONTENT_URI, "user_id", "7", "flashcard_id", 2, "correct", 1,
                "mobile_created_at", now - 2 * 86400000L);
        insert(DatabaseContract.FlashcardStates.CONTENT_URI, "user_id", "7", "flashcard_id", 4, "correct", 0,
                "mobile_created_at", now);
        insert(DatabaseContract.FlashcardStates.CONTENT_URI, "user_id", "8", "flashcard_id", 6, "correct", 1,
                "mobile_created_at", now);

        WidgetQuestionOfTheDayViewModel viewModel = new WidgetQuestionOfTheDayViewModel(Dispatchers.getUnconfined());
        viewModel.loadData(context);
        ArrayList<QotdData> qotds = value(viewModel);
        // Only the entries for today and three days ago remain, newest first.
        assertEquals(2, qotds.size());
        FlashcardAsset today = qotds.get(0).getFlashcardAsset();
        assertEquals(2, today.getId());
        assertTrue(today.getQuestion().contains("Which structure controls"));
        // The question text is kept while its img tag is stripped.
        assertFalse(today.getQuestion().contains("<img"));
        assertNull(today.getCorrect());
        assertEquals(day(0), Utils.formatCalendarAsISO8601(qotds.get(0).getCalendar(), true, true));
        assertEquals(4, qotds.get(1).getFlashcardAsset().getId());
        assertEquals(Boolean.FALSE, qotds.get(1).getFlashcardAsset().getCorrect());
    }
}
