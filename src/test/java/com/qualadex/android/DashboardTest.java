/*
 * Walks the home and study dashboards under Robolectric as a signed-up user and checks what their
 * child widget fragments show and where each tap leads. Each test begins on the main activity
 * returned by the TestBackend rule, and most private helpers hand screen lookup, waiting, tapping
 * and back navigation to that rule. widget() searches the current screen's child fragments by
 * exact class. Several tests change seed rows through the content resolver, then reopen the tab so
 * the dashboard loads those rows again. Logs, dialogs and toasts are checked through Robolectric
 * shadows, and the countdown test relaunches the activity and replaces main.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.fragment.BaseUpgradeFragment;
import com.qualadex.android.fragment.CatalogFragment;
import com.qualadex.android.fragment.CatalogPageFragment;
import com.qualadex.android.fragment.ChecklistFragment;
import com.qualadex.android.fragment.CustomQuizBuilderFragment;
import com.qualadex.android.fragment.CustomQuizListFragment;
import com.qualadex.android.fragment.DashboardFragment;
import com.qualadex.android.fragment.DiscussionsListFragment;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.UserProfileFragment;
import com.qualadex.android.fragment.WidgetCarouselFragment;
import com.qualadex.android.fragment.WidgetCatalogFragment;
import com.qualadex.android.fragment.WidgetChecklistFragment;
import com.qualadex.android.fragment.WidgetCountdownFragment;
import com.qualadex.android.fragment.WidgetCustomQuizFragment;
import com.qualadex.android.fragment.WidgetDeckFragment;
import com.qualadex.android.fragment.WidgetMediaLibraryFragment;
import com.qualadex.android.fragment.WidgetPerformanceCategory;
import com.qualadex.android.fragment.WidgetStartFragment;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * The home and dashboard tabs and their widgets, as a signed-up user walks them from the main
 * screen on the seed content.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Every helper navigates through this rule; its screen() is the fragment the assertions
     * inspect.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    private MainActivity main;

    @Before
    public void signUpAndCloseTheOnboardingUpgrade() {
        main = backend.start("Dana", "dana@example.com", "password1");
        // Blocks until that text is shown, so no test body looks for widgets before the dashboard
        // has loaded.
        waitForText("Start practicing");
    }

    private Fragment screen() {
        return backend.screen();
    }

    /**
     * Compares classes exactly, so a subclass of type does not match. Returns the first match
     * among the current screen's child fragments, or null when there is none; the widget-type test
     * relies on that null for the checklist widget.
     */
    private <T extends Fragment> T widget(Class<T> type) {
        for (Fragment fragment : screen().getChildFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private void openTab(String name) {
        backend.openTab(name);
        // Both conditions are needed: right after switching, the screen can already be a
        // DashboardFragment with no widgets attached, and then widget() would return null.
        TestBackend.waitFor(() -> screen() instanceof DashboardFragment && !screen().getChildFragmentManager().getFragments().isEmpty());
    }

    /** Opens the other tab and comes back, so the tab's dashboard loads again. */
    private void reopen(String tab, String other) {
        // Leaving the tab first makes it build its dashboard again on return, which is how rows
        // changed by update() reach the widgets.
        openTab(other);
        openTab(tab);
    }

    private static List<View> find(View root, Predicate<View> predicate) {
        return TestBackend.find(root, predicate);
    }

    private View text(String text) {
        return backend.text(text);
    }

    private static View text(View root, String text) {
        return TestBackend.text(root, text);
    }

    private View waitForText(String text) {
        return backend.waitForText(text);
    }

    private View section(String name) {
        return backend.section(name);
    }

    private void tap(View view) {
        backend.tap(view);
    }

    private void tapCard(String text) {
        backend.tapCard(text);
    }

    private void tapCard(View view) {
        backend.tapCard(view);
    }

    private void back() {
        backend.back();
    }

    /**
     * Reads only the children the list has attached, so rows never laid out are missing from the
     * result. Each child must hold a TextView with the id title.
     */
    private static List<String> titles(RecyclerView list) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void assertScreen(Class<? extends Fragment> type) {
        // The failure message is the shown fragment's toString, so a wrong screen is named in the
        // report.
        assertTrue(String.valueOf(screen()), type.isInstance(screen()));
    }

    /** Taps the toolbar's edit item. */
    private void editMenu() {
        // performIdentifierAction returns true only when the item is handled. Idling the main
        // looper afterwards runs the posted UI work before the next assertion.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update(Uri uri, String column, Object value, String where, String... args) {
        ContentValues values = new ContentValues();
        // Every value is stored as its string form: 0 becomes "0", and the JSON config stays as
        // text.
        values.put(column, String.valueOf(value));
        // Exactly one row must match the where clause; matching none or several rows fails the
        // test at this point.
        assertEquals(1, main.getContentResolver().update(uri, values, where, args));
    }

    private static boolean logged(String text) {
        // Matches a substring of any captured log message, so a longer message that contains the
        // text also counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void homeAndStudyShowEachWidgetTypeOfTheirDashboard() {
        for (Class<? extends Fragment> type : List.of(WidgetCarouselFragment.class, WidgetCustomQuizFragment.class,
                WidgetCatalogFragment.class, WidgetCountdownFragment.class, WidgetDeckFragment.class,
                WidgetMediaLibraryFragment.class, WidgetPerformanceCategory.class, WidgetStartFragment.class)) {
            // The simple class name labels the failure, which shows which widget is missing from
            // home.
            assertNotNull(type.getSimpleName(), widget(type));
        }
        // The home's to-do list widget takes the place of its checklist widget.
        assertNull(widget(WidgetChecklistFragment.class));
        for (String title : List.of("Keep learning", "Your quizzes", "Explore the catalog", "Decks", "Media library", "Performance")) {
            assertNotNull(title, waitForText(title));
        }

        // From here on, widget() and waitForText search the study dashboard.
        openTab("Study");
        assertNotNull(widget(WidgetChecklistFragment.class));
        // Its carousel has no name, so each section shows its item's name.
        for (String title : List.of("Chapters", "Bookmarks", "Term decks", "Quick start", "Progress by grouping", "Videos")) {
            assertNotNull(title, waitForText(title));
        }
    }

    @Test
    public void carouselPutsFreeCardsFirstLockedOnesOpenTheUpgradeScreenAndHeadersOpenTheirItems() {
        // The content lists the locked Genetics Terms first; the free card still leads.
        update(DatabaseContract.Categories.CONTENT_URI, "sort_order", 0, "id = ?", "9");
        // Reopening makes the carousel reload with the changed sort order.
        reopen("Home", "Study");
        waitForText("Cell Terms");
        // The section view sits inside the container that also holds the card list and the
        // description, hence the step up to its parent.
        View terms = (View) section("Terms").getParent();
        assertEquals(List.of("Cell Terms", "Genetics Terms"), titles(terms.findViewById(R.id.recycler_view)));
        assertEquals("2 of 4 Terms", ((TextView) terms.findViewById(R.id.description)).getText().toString());

        tapCard("Genetics Quiz");
        assertScreen(BaseUpgradeFragment.class);
        back();
        tapCard("Cells Quiz");
        assertScreen(QuestionContainerFragment.class);
        // The class alone does not tell which question flow opened; the fragment tag does.
        assertEquals("quiz", screen().getTag());
        back();

        // Bookmarks and the (locked) custom quizzes open on a header tap; both read "View".
        assertEquals("View", ((TextView) section("Bookmarks").findViewById(R.id.view_all)).getText().toString());
        tap(section("Bookmarks"));
        assertEquals("bookmarks", screen().getTag());
        back();
        tap(section("Custom Quizzes"));
        assertScreen(CustomQuizListFragment.class);
        // The item is locked: its empty state shows the lock.
        assertNotNull(((TextView) waitForText("Build your own quiz")).getCompoundDrawables()[0]);
    }

    @Test
    public void catalogDeckMediaLibraryAndPerformanceWidgetsOpenTheirItems() {
        tapCard("Cell Biology Pack");
        assertScreen(CatalogPageFragment.class);
        back();
        // Tapping the widget's header, not a card, opens the full catalog.
        tap(widget(WidgetCatalogFragment.class).getView().findViewById(R.id.header));
        assertScreen(CatalogFragment.class);
        back();

        // A deck card opens the deck's questions from that card on.
        tapCard("Genotype");
        assertEquals("flashcards", screen().getTag());
        // Reads the navigation item that the deck card passed as the fragment's argument. The
        // flashcard list in its extra bundle holds the cards from the tapped one on, and here one
        // card is left.
        ArrayList<FlashcardAsset> cards = screen().requireArguments().<com.qualadex.android.model.NavigationItemAsset>getParcelable("key_navigation_item_asset")
                .getExtraBundle().getParcelableArrayList(FragmentFactory.EXTRA_FLASHCARDS);
        assertEquals(1, cards.size());
        back();

        assertNotNull(waitForText("4 of 8 items"));
        tapCard("Discussions");
        assertScreen(DiscussionsListFragment.class);
        back();

        // Progress is not bought: the performance widget is locked and leads to the upgrade screen.
        View performance = widget(WidgetPerformanceCategory.class).getView();
        assertEquals(View.VISIBLE, performance.findViewById(R.id.lock_overlay).getVisibility());
        assertNotNull(waitForText("Genetics"));
        // Taps the widget's click area, not its header.
        tap(performance.findViewById(R.id.widget_click));
        assertScreen(BaseUpgradeFragment.class);
    }

    @Test
    public void performanceWidgetsViewAllOpensTheirProgressListWhoseRowsOpenAsInTheChapters() {
        // Home's widget (category type 1): its View All button lists all its categories under its name.
        tap(widget(WidgetPerformanceCategory.class).getView().findViewById(R.id.view_all_button));
        assertEquals("progress", screen().getTag());
        assertEquals("Performance", main.getSupportActionBar().getTitle().toString());
        // The lock icon is looked up in the row that holds the Genetics text, not on the whole
        // screen.
        assertEquals(View.VISIBLE, ((View) waitForText("Genetics").getParent()).findViewById(R.id.lock).getVisibility());
        // A locked row offers the upgrade; a parent opens its chapters.
        tapCard("Genetics");
        assertScreen(BaseUpgradeFragment.class);
        back();
        tapCard("Cells");
        assertEquals("flashcard_categories", screen().getTag());
        assertNotNull(waitForText("Cell Energy"));
        back();
        // The first back leaves the chapters for the progress list, and the second returns to the
        // home dashboard.
        back();

        // Study's widget lists its grouping's categories; its header opens them, a leaf its questions.
        openTab("Study");
        View grouping = widget(WidgetPerformanceCategory.class).getView();
        // Searches only inside the grouping widget's own view, because the same text may appear
        // elsewhere on the dashboard.
        TestBackend.waitFor(() -> text(grouping, "Cell Structure") != null);
        tap(grouping.findViewById(R.id.header));
        assertEquals("progress_grouping", screen().getTag());
        assertEquals("Progress by grouping", main.getSupportActionBar().getTitle().toString());
        assertNotNull(waitForText("Cells"));
        tapCard("Cell Structure");
        assertEquals("flashcards", screen().getTag());
    }

    @Test
    public void checklistWidgetShowsTheNextItemAndCompletingOneMovesOn() {
        openTab("Study");
        assertNotNull(waitForText("Bookmark a reading"));
        // Bookmarking a topic completes the item (the topic screen reports the action).
        ChecklistHelper.completedChecklistAction(main, "Bookmark a Topic");
        reopen("Study", "Home");
        assertNotNull(waitForText("Take the tooltips tour"));
        assertNull(text("Bookmark a reading"));
        // A tap opens the next item's screen.
        tap(widget(WidgetChecklistFragment.class).getView());
        assertEquals("flashcard_categories", screen().getTag());
        back();

        // The pin icon opens the full checklist, while a tap on the widget body opens the next
        // item's screen.
        tap(widget(WidgetChecklistFragment.class).getView().findViewById(R.id.pinned_widgets_icon));
        assertScreen(ChecklistFragment.class);
        // waitForText returns the CheckBox itself, because each item's label is the checkbox's own
        // text.
        assertTrue(((android.widget.CheckBox) waitForText("Bookmark a reading")).isChecked());
        assertEquals("Exam week", main.getSupportActionBar().getTitle().toString());
        assertFalse(((android.widget.CheckBox) text("Take the tooltips tour")).isChecked());
        assertTrue(logged("Accessed Checklist"));
        tapCard("Take the tooltips tour");
        assertEquals("flashcard_categories", screen().getTag());
        // The tour item runs the categories screen's onboarding tour: step 3, then step 4, whose
        // button leads home; seeing it through completes the item.
        AlertDialog step = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Filter by Category", ((TextView) step.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        tap(step.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertScreen(DashboardFragment.class);
        // Each checklist's tour item (1 and 5) is completed.
        for (ChecklistAsset checklist : AssetHelper.loadChecklists(main)) {
            List<Integer> done = checklist.getChecklistState().getCompletedChecklistItemIds();
            // Either id satisfies a checklist, so each loaded checklist must list at least one of
            // them as completed.
            assertTrue(String.valueOf(done), done.contains(1) || done.contains(5));
        }
    }

    @Test
    public void countdownOpensTheAccountScreenWhereTheTestDateIsPickedAndKeptWithTheUser() {
        // No test date yet: the countdown asks for one and opens the account screen.
        assertNotNull(waitForText("Set your test date"));
        tap(widget(WidgetCountdownFragment.class).getView());
        assertScreen(UserProfileFragment.class);
        assertEquals("user_account", screen().getTag());
        assertNotNull(text("Dana"));
        assertNotNull(text("dana@example.com"));
        View row = text("Not set");
        // Climbs from the "Not set" label to its nearest clickable ancestor, which is the row that
        // opens the date picker.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        tap(row);
        // Calendar.add rolls over the month and year as needed, so a date ten days from today
        // gives "10 days until your test" whatever today is.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the picker replaces the "Not set" placeholder on the account screen.
        assertNull(text("Not set"));
        // Back on the dashboard the countdown shows the days left.
        back();
        assertNotNull(waitForText("10 days until your test"));

        // The backend keeps it with the user: the next start downloads it again.
        TestBackend.waitFor(() -> logged("uploaded test date: 200"));
        // Clears the locally stored date, so the countdown shown after the relaunch can only come
        // from what the start downloads.
        update(DatabaseContract.Users.CONTENT_URI, "test_date", 0, "email = ?", "dana@example.com");
        // Both the rule's reference and the test's are updated, so screen() and update() use the
        // new activity.
        main = backend.main = TestBackend.launch();
        // The relaunch first shows the upgrade screen; back returns to the dashboard.
        TestBackend.waitFor(() -> screen() instanceof BaseUpgradeFragment);
        back();
        assertNotNull(waitForText("10 days until your test"));
    }

    @Test
    public void startWidgetStartsItsCategorysQuestionsOrSaysThereAreNone() {
        tap(waitForText("Start"));
        assertScreen(QuestionContainerFragment.class);
        assertTrue(logged("Selected Start Widget"));
        back();

        // A start category without questions starts nothing.
        update(DatabaseContract.DashboardWidgets.CONTENT_URI, "config", "{\"start_category_id\": 99}", "id = ?", "11");
        reopen("Home", "Study");
        tap(waitForText("Start"));
        assertScreen(DashboardFragment.class);
        // No navigation happens; the only feedback is a toast with the no-questions string.
        assertEquals(main.getString(R.string.widget_start_no_questions), ShadowToast.getTextOfLatestToast());
    }

    private View builderRow(String name) {
        return waitForText(name);
    }

    @Test
    public void customQuizzesAreBuiltListedEditedAndDeleted() {
        // No quizzes yet: the widget offers to build one.
        tap(waitForText("Create a quiz"));
        assertScreen(CustomQuizBuilderFragment.class);
        // The builder's submit control has the id lbl_flip. It stays disabled until at least one
        // category is ticked, and tapping a row toggles that row's tick.
        View submit = main.findViewById(R.id.lbl_flip);
        assertFalse(submit.isEnabled());
        tap(builderRow("Cells"));
        assertTrue(submit.isEnabled());
        // Unticking it again leaves nothing chosen.
        tap(builderRow("Cells"));
        assertFalse(submit.isEnabled());
        tap(builderRow("Cell Structure"));
        tap(waitForText("25"));
        tap(submit);
        assertScreen(DashboardFragment.class);
        // 25 asked, the 11 questions of Cell Structure taken.
        try (android.database.Cursor questions = main.getContentResolver().query(DatabaseContract.UserQuizFlashcards.CONTENT_URI, null, null, null, null)) {
            // The count covers the whole table, which holds only this quiz's rows, since the test
            // began with no quizzes; fewer than 25 rows means the builder took only the questions
            // that exist.
            assertEquals(11, questions.getCount());
        }
        // The quiz opens from the free custom quiz item; the carousel's locked one offers the upgrade.
        tapCard(text(widget(WidgetCustomQuizFragment.class).getView(), "Custom Quiz 1"));
        // The tag shows that the custom-quiz question flow opened, not the upgrade screen that the
        // carousel's card leads to.
        assertEquals("internal_user_quiz_item_questions_style", screen().getTag());
        back();
        tapCard(text(widget(WidgetCarouselFragment.class).getView(), "Custom Quiz 1"));
        assertScreen(BaseUpgradeFragment.class);
        back();

        // The list (the section's header) shows the quiz; edit mode deletes the ticked ones.
        tap(section("Custom Quizzes"));
        assertScreen(CustomQuizListFragment.class);
        assertNotNull(waitForText("Custom Quiz 1"));
        editMenu();
        // Edit mode shows the delete bar, and a card tap then ticks the quiz instead of opening
        // it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_delete_quizzes_holder).getVisibility());
        tapCard("Custom Quiz 1");
        tap(main.findViewById(R.id.btn_delete_quizzes));
        assertNull(text("Custom Quiz 1"));
        // Deleting the only quiz leaves the list empty, so the empty state shows again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void aLockedCustomQuizItemOrTheQuizLimitStopsBuilding() {
        // The carousel's custom quiz item is not free: its builder leads to the upgrade screen.
        waitForText("Keep learning");
        tap(section("Custom Quizzes"));
        tap(waitForText("Create a quiz"));
        assertScreen(CustomQuizBuilderFragment.class);
        // The list's edit item stays with the list.
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit));
        TextView submit = main.findViewById(R.id.lbl_flip);
        // The submit label reads the free-trial string, because the carousel's custom quiz item is
        // locked.
        assertEquals(main.getString(R.string.start_your_free_trial), submit.getText().toString());
        tap(waitForText("Cells"));
        tap(submit);
        assertScreen(BaseUpgradeFragment.class);
        // The locked submit saved nothing: no user quiz exists after it.
        assertTrue(AssetHelper.loadUserQuizzesWithStates(main, false).isEmpty());
        back();
        // Back from the upgrade screen to the builder, then back to the list.
        back();
        assertScreen(CustomQuizListFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());

        // At the limit (none allowed here) the widget's button explains it; "Got it" opens the list.
        update(DatabaseContract.ProductVars.CONTENT_URI, "value", 0, "name = ?", "custom_quiz_limit");
        reopen("Home", "Study");
        tap(waitForText("Create a quiz"));
        // A dialog shows instead of the builder, and its positive button opens the quiz list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertScreen(CustomQuizListFragment.class);
    }

    @Test
    public void aCustomQuizFromAParentChapterAsksTheQuestionsOfItsSubcategories() {
        tap(waitForText("Create a quiz"));
        tap(builderRow("Cells"));
        // Chooses ten questions, which the question header below must match.
        tap(waitForText("10"));
        tap(main.findViewById(R.id.lbl_flip));
        tapCard(text(widget(WidgetCustomQuizFragment.class).getView(), "Custom Quiz 1"));
        assertEquals("Question 1 of 10", ((TextView) waitForText("Question 1 of 10")).getText().toString());
        // The first question loads, in the subcategory it was saved with.
        TestBackend.waitFor(() -> !find(screen().getView(), v -> v.getId() == R.id.question && v.isShown()).isEmpty());
        // No captured log message may contain this text while the first question is loading.
        assertFalse(logged("must not be null"));
    }
}
