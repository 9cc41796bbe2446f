/*
 * Drives a signed-up user through the library, catalog, search, list and home-widget screens under
 * Robolectric, and checks fragment types, toolbar titles, visible text and logged events. Each
 * test begins with the activity that the @Before method gets from the TestBackend rule. Helpers
 * then select bottom-navigation items, show navigation items through FragmentFactory, or click
 * views found by their exact text. Each helper that acts ends by settling through idle(), so the
 * main looper and a full layout pass have run before the next assertion. Screen content is
 * compared as the "|"-joined string that shown() builds from visible TextViews in tree order, so
 * assertions depend on view order and visibility. Event checks scan ShadowLog for messages that
 * begin with "event: <name> ".
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.fragment.BaseUpgradeFragment;
import com.qualadex.android.fragment.CatalogFragment;
import com.qualadex.android.fragment.CatalogPageFragment;
import com.qualadex.android.fragment.LibraryFragment;
import com.qualadex.android.fragment.LibraryListFragment;
import com.qualadex.android.fragment.SearchResultsFragment;
import com.qualadex.android.fragment.UserProfileCatalogFragment;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The library, catalog and list screens as a signed-up user reaches them: bottom navigation tabs,
 * the home screen's widgets and lists of the seed content.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * Replaced before every test by signUp; every helper reads views, dialogs' owner and the
     * fragment manager from this activity.
     */
    private FragmentActivity main;

    @Before
    public void signUp() {
        // Each test starts from a new activity for the same name, email and password, so no test
        // depends on what another one bookmarked or added.
        main = backend.start("Ada", "ada@example.com", "correct horse");
    }

    /**
     * Settles the app in twelve rounds. Each round makes a real 20 ms sleep, then advances the
     * main looper by 20 ms, then measures and lays out the whole window at an exact 1080 by 4000
     * pixels, so newly bound rows are placed in the view tree where find() and shown() can reach
     * them. One call costs about 240 ms of wall-clock time plus 240 ms of looper time.
     */
    private void idle() {
        TestBackend.waitFor(() -> true);
        for (int i = 0; i < 12; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test as an AssertionError rather than carrying on
                // with a screen that may not have settled.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View decor = main.getWindow().getDecorView();
            // The tall exact height gives list views room to attach more rows than a phone-sized
            // window would, so text far down a list still appears in shown().
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 4000);
        }
    }

    /**
     * Settles first and then returns whatever fragment now fills fragment_container; several tests
     * call it only for the settling and ignore the result.
     */
    private Fragment screen() {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Shows a screen by navigation item directly, for destinations that no visible view in the
     * current screen opens.
     */
    private Fragment open(String destination, int resourceId, String name) {
        return open(item(destination, resourceId, name));
    }

    private Fragment open(NavigationItemAsset item) {
        // FragmentFactory decides the fragment from the item's destination, resource id and name;
        // screen() then waits and returns what was shown.
        FragmentFactory.setFragment(main, item);
        return screen();
    }

    /**
     * Builds an item with only destination, resource id and name set, for example
     * ("content_source", 2, "Genetics Lecture Notes") for the second content source.
     */
    private static NavigationItemAsset item(String destination, int resourceId, String name) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        item.setName(name);
        return item;
    }

    /**
     * Selects by menu item id rather than title; in these tests id 4 leads to LibraryFragment, id
     * 3 to TabbedInnerFragment and id 1 to the home screen.
     */
    private void tab(int navigationItemId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(navigationItemId);
        idle();
    }

    /** Opens the home tab afresh and taps the text once it shows (a widget, row or card). */
    private Fragment home(String text) {
        // Selecting item 4 first makes the following selection of item 1 a change of selection
        // rather than a reselection of the current item, so the home screen is shown again from
        // the start.
        tab(4);
        tab(1);
        // The text is awaited before tapping because tap() asserts at once that the text is on
        // screen.
        backend.waitForText(text);
        tap(text);
        return screen();
    }

    /** Opens the home tab afresh and taps the header of its carousel section (its item's name). */
    private void section(String name) {
        tab(4);
        tab(1);
        // The header view comes from backend.section(name) and is polled until it exists. The
        // assertion on performClick requires that a click listener was attached to it.
        TestBackend.waitFor(() -> backend.section(name) != null);
        assertTrue(backend.section(name).performClick());
        idle();
    }

    /**
     * The visible texts under the view, in layout order, joined by "|".
     */
    private static String shown(View view) {
        // For example, visible TextViews "Cells" and "Genetics" next to a hidden one give
        // "Cells|Genetics". An empty or wholly hidden container gives "", which the bookmarks
        // check depends on.
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE cuts off its whole subtree, so texts inside a hidden layout
        // never appear even when their own visibility is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so blank labels add no empty segments. Texts are trimmed so
        // padding spaces do not break comparisons. Buttons are TextViews, so labels such as "Add"
        // or "Enable" are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        // The walk is depth-first in child index order, which follows the view tree rather than
        // screen coordinates.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String shown() {
        // Only the fragment container is read, so the toolbar title and the bottom-navigation
        // labels never appear here; title() reads the toolbar separately.
        return shown(main.findViewById(R.id.fragment_container));
    }

    /**
     * Uses the same visibility pruning as collect() and matches the exact trimmed text. It returns
     * the first match in depth-first order, or null when the text is absent or hidden.
     */
    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the text shown in the screen (first match): its nearest clickable view.
     */
    private void tap(String text) {
        View view = find(main.findViewById(R.id.fragment_container), text);
        // The failure message includes everything shown, so a missing text can be compared with
        // what the screen actually holds.
        assertTrue("not shown: " + text + " in " + shown(), view != null);
        // Climbs from the matched label to its first clickable ancestor, for example from a row's
        // title to the row itself.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // performClick returns true only when a click listener ran, so a view that merely looks
        // clickable fails the test.
        assertTrue(view.performClick());
        idle();
    }

    /**
     * Looks the id up in the whole activity, which also reaches the floating button and the
     * toolbar outside the fragment container.
     */
    private void tap(int id) {
        assertTrue(main.findViewById(id).performClick());
        idle();
    }

    private void confirm(String title) {
        // Takes the most recently created dialog. The check on its text searches the dialog's own
        // window, because shown() covers only the fragment container.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shown(dialog.getWindow().getDecorView()).contains(title));
        // android.R.id.button1 is the positive button of an AlertDialog, so this accepts the
        // dialog.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    private String title() {
        // String.valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    private static boolean logged(String event, String with) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The space after the event name stops it from matching a longer event name that
            // shares the same start. The second argument is a plain substring anywhere in the
            // message, so an empty string matches any log of that event.
            if (item.msg.startsWith("event: " + event + " ") && item.msg.contains(with)) {
                return true;
            }
        }
        return false;
    }

    private boolean logged(int event, String with) {
        // Event names come from string resources, so the checks follow the app's own names for its
        // events.
        return logged(main.getString(event), with);
    }

    @Test
    public void libraryTabsByPrimaryTagOpenTheListOfATagPairAndSearch() {
        tab(4);
        assertTrue(screen() + shown(), screen() instanceof LibraryFragment);
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // Two pages, one for each primary tag, Cells and Genetics, that appear as tabs in the next
        // assertion.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertTrue(shown(), shown().startsWith("Cells|Genetics|Structure|5 items|Clinical|2 items"));
        assertTrue(logged(R.string.event_viewed_dashboard, "Library"));
        assertTrue(logged(R.string.event_selected_parent_tag, "Cells"));

        // Tapping the second tab moves the pager to index 1 and logs that tag. Cells is tapped
        // again afterwards so that its Structure row is back on screen.
        tap("Genetics");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(logged(R.string.event_selected_parent_tag, "Genetics"));
        tap("Cells");

        tap("Structure");
        // A tag row opens a list whose toolbar reads "<primary tag>: <tag>", here "Cells:
        // Structure".
        assertTrue(screen() instanceof LibraryListFragment);
        assertEquals("Cells: Structure", title());
        assertTrue(shown(), shown().startsWith("Topics|Media|The Cell|Organelles|Membranes|Inside the Cell|Cell Study Guide"));

        // The search button opens the search results: every topic, then the card to suggest one.
        tap(R.id.fab_primary);
        assertTrue(screen() instanceof SearchResultsFragment);
        assertTrue(shown(), shown().startsWith("Clinic Case: Swollen Cells|DNA|Genes|Membranes|Organelles|"));
        assertTrue(shown(), shown().endsWith("|The Cell|Units and Measures|Can't find a topic? Suggest one"));
    }

    @Test
    public void catalogPageShowsTheAddOnAndAddsAFreeOneWhilePaidOnesGoToTheUpgradeScreen() {
        // The home screen's catalog widget (its header) opens the catalog.
        assertTrue(home("Explore the catalog") instanceof CatalogFragment);
        // The paid pack shows "Enable the pack" where the free packs show "Add".
        assertTrue(shown(), shown().contains("Cell Biology Pack|Enable the pack|Genetics Pack|Add|Study Skills Pack|Add"));
        assertTrue(logged(R.string.event_viewed_catalog_home_page, "=widget"));

        tap("Study Skills Pack");
        assertTrue(screen() instanceof CatalogPageFragment);
        String page = shown();
        assertTrue(page, page.startsWith("Study Skills Pack|Free tips and drills for better study habits."));
        assertTrue(page, page.contains("|Learners|3,250|Tips|40|3.8|"));
        assertTrue(page, page.contains("|Good start|May 2024|Helped me plan my week.|Ana, first year|Handy|Mar 2024|"));
        // The marquee pager and the review pager each hold two pages for this add-on.
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.marquee)).getAdapter().getItemCount());
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.review)).getAdapter().getItemCount());
        assertTrue(logged(R.string.event_viewed_catalog_page, "Study Skills Pack"));
        assertTrue(logged(R.string.event_viewed_add_on_benefits, "40 study tips"));
        assertTrue(logged(R.string.event_viewed_add_on_reviews, "Good start"));

        // The action button asks for confirmation first; accepting it adds the free add-on.
        tap(R.id.button_action);
        confirm("Add Study Skills Pack?");
        // Going back to the catalog and reopening the page shows that the added state persists,
        // since the action now reads "Open".
        main.getSupportFragmentManager().popBackStack();
        assertTrue(screen() instanceof CatalogFragment);
        tap("Study Skills Pack");
        assertEquals("Open", ((TextView) main.findViewById(R.id.button_action)).getText().toString());
        // For an added add-on the action opens it as a dashboard and logs that.
        tap(R.id.button_action);
        assertTrue(screen() instanceof com.qualadex.android.fragment.DashboardFragment);
        assertTrue(logged(R.string.event_opened_add_on, "Study Skills Pack"));

        // A paid add-on not bought: its button leads to the upgrade screen, and it stays unadded.
        home("Cell Biology Pack");
        assertTrue(shown(), shown().startsWith("Cell Biology Pack|Chapters, quizzes and videos on the cell."));
        tap("Enable the pack");
        assertTrue(screen() instanceof BaseUpgradeFragment);
        // Coming back from the upgrade screen, the action still reads "Enable the pack", so the
        // paid add-on was not added.
        backend.back();
        screen();
        assertEquals("Enable the pack", ((TextView) main.findViewById(R.id.button_action)).getText().toString());
    }

    @Test
    public void userProfileOfAnAddOnDisablesItAndWritesToSupport() {
        home("Explore the catalog");
        // The catalog's own add button adds the free add-on and reloads the list.
        List<String> before = new ArrayList<>(List.of(shown().split("\\|")));
        assertEquals("Add", before.get(before.indexOf("Study Skills Pack") + 1));
        // Every catalog row has its own button_action, so the search climbs from the pack's name
        // to the first ancestor that contains one. findViewById then searches only that row's
        // subtree.
        View row = find(main.findViewById(R.id.fragment_container), "Study Skills Pack");
        while (row.findViewById(R.id.button_action) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.button_action).performClick();
        idle();
        confirm("Add Study Skills Pack?");
        // After the add, the same row shows "Manage" and "Open" in place of "Add".
        assertTrue(shown(), shown().contains("Study Skills Pack|Manage|Open"));

        tap("Manage");
        assertTrue(screen() instanceof UserProfileCatalogFragment);
        assertEquals("My Add-ons", title());
        assertTrue(shown(), shown().contains("Study Skills Pack|Expiration Date|Add-ons|Customer Support|Disable"));

        tap("Customer Support");
        // The support action starts an activity. Only the text of its extras is checked, which
        // must include " - Study Skills Pack".
        Intent email = shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(email), String.valueOf(email.getExtras()).contains(" - Study Skills Pack"));

        tap("Disable");
        // Disabling also goes through a dialog, whose text names the pack.
        confirm("Study Skills Pack");
        assertTrue(shown(), shown().endsWith("Customer Support|Enable"));
        assertTrue(logged(R.string.event_disabled_add_on, "Study Skills Pack"));

        // Cancelled, it stays disabled; added, the row shows the new state at once.
        tap("Enable");
        // android.R.id.button2 is the negative button, so this cancels the add.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(shown(), shown().endsWith("Customer Support|Enable"));
        tap("Enable");
        confirm("Add Study Skills Pack?");
        assertTrue(shown(), shown().endsWith("Customer Support|Disable"));
        // The Add-ons row leads to the upgrade screen. Back from it, the row still reads Disable.
        tap("Add-ons");
        assertTrue(screen() instanceof BaseUpgradeFragment);
        main.getSupportFragmentManager().popBackStack();
        screen();
        assertTrue(shown(), shown().endsWith("Customer Support|Disable"));
    }

    @Test
    public void categoryListsOpenSubcategoriesUnderAHeaderWithTheirTour() {
        section("Chapters");
        // A dialog whose text includes "Question Bank" appears over the chapter list and has to be
        // accepted first.
        confirm("Question Bank");
        assertEquals("Chapters", title());
        assertTrue(shown(), shown().endsWith("|Cells|Genetics"));
        // The list omits the draft chapter and, at this level, hides the header title.
        assertFalse(shown().contains("Draft Chapter"));
        assertEquals(View.GONE, main.findViewById(R.id.header_title).getVisibility());

        tap("Cells");
        assertEquals("Cells", title());
        // A category's screen starts with its name as a header, and the list ends with an "All of"
        // row before the subcategories.
        assertTrue(shown(), shown().startsWith("Cells|"));
        assertTrue(shown(), shown().endsWith("|All of Cells|Cell Structure|Cell Energy"));
        // The question bank step was shown once already.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A locked category leads to the upgrade screen.
        tap("Cell Energy");
        assertTrue(screen() instanceof BaseUpgradeFragment);
        // The onboarding flow: DashboardTest.checklistWidgetShowsTheNextItemAndCompletingOneMovesOn (its tour item).
    }

    @Test
    public void searchResultsListTopicsByCategoryAndByQueryAndTheBookmarks() {
        section("Readings");
        // Exactly the two reading categories, with no other visible text.
        assertTrue(shown(), shown().equals("Cell Readings|Genetics Readings"));
        assertTrue(logged(R.string.event_selected_search_tab, "Readings"));
        // The checks only need "{}" somewhere in these events' messages.
        assertTrue(logged(R.string.event_viewed_topic_category_screen, "{}"));
        tap("Cell Readings");
        assertTrue(screen() instanceof SearchResultsFragment);
        assertTrue(shown(), shown().startsWith("The Cell|"));
        assertTrue(logged(R.string.event_viewed_topics_screen, "{}"));
        // A query's topics: searchButtonOpensTheSearchFieldWhereASubmittedQueryListsItsTopics (through the field).

        // No bookmarks yet, then the one bookmarked on the question screen; it opens as a question.
        section("Bookmarks");
        // An empty string means no visible text at all in the container, so nothing is listed yet.
        assertEquals("", shown());
        assertTrue(logged(R.string.event_viewed_bookmarks_screen, "{}"));
        // The home widget "Start" opens the question screen, where the bookmark button bookmarks
        // the question shown.
        home("Start");
        tap(R.id.btn_bookmark);
        section("Bookmarks");
        assertEquals("Which organelle makes most of the cell's ATP?", shown());
        tap("Which organelle makes most of the cell's ATP?");
        // The bookmark opens a question screen that holds only this one question.
        assertEquals("Question 1 of 1", ((TextView) main.findViewById(R.id.question_count)).getText().toString());
    }

    @Test
    public void socialProofDetailsShowTheCountersAndShareTheApp() {
        home("Community");
        assertEquals("Community", title());
        assertTrue(shown(), shown().startsWith("You are not alone|Learners all over the world study here every day.|"
                + "Members Studying Now|1,280|Total Members|254,300|Questions Answered Today|98,765|"
                + "Total Questions Answered|12,345,678|Invite a friend"));
        // On this screen the upper divider is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.upper_divider).getVisibility());
        tap(R.id.share_button);
        // Sharing starts a chooser; the actual share intent travels inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I study with this app every day. Join me!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contentSourceShowsItsPagesAndKeepsThemOnReturn() {
        home("Biology Review Book");
        assertEquals("Biology Review Book", title());
        assertEquals("Biology Review Book", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_attachment_holder).getVisibility());
        // No preview for the second one (opened over the first: no tap opens a screen over a content source).
        open("content_source", 2, "Genetics Lecture Notes");
        // The second content source has no preview attachment, so its preview holder is GONE.
        assertEquals("Genetics Lecture Notes", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.preview_attachment_holder).getVisibility());
        // Popping the second screen must bring back the first one's name and preview.
        main.getSupportFragmentManager().popBackStack();
        screen();
        assertEquals("Biology Review Book", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_attachment_holder).getVisibility());
    }

    @Test
    public void attachmentsListShowsMediaWithDurationsAndLocksPaidOnes() {
        section("All Media");
        assertEquals("All Media", title());
        assertTrue(logged(R.string.event_viewed_attachments, "{}"));
        // Each video is followed by its duration; the study guide has no duration.
        assertTrue(shown(), shown().equals("Inside the Cell|2:05|Genetics Explained|5:00|Mitosis in Motion|1:35|Cell Study Guide"));
        // A paid video is locked and leads to the upgrade screen.
        tap("Genetics Explained");
        assertTrue(screen() instanceof BaseUpgradeFragment);

        // The home widget "Cell Videos" lists only the cell media, in the same format.
        home("Cell Videos");
        assertTrue(shown(), shown().equals("Inside the Cell|2:05|Cell Study Guide"));
    }

    @Test
    public void discussionsListIsBlankUntilAnAnsweredQuestionHasCommentsAndOfflineSaysSo() throws Exception {
        // Gives the active network the INTERNET capability. Later, capabilities without it replace
        // this to show the offline message.
        android.net.ConnectivityManager connectivity = main.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        home("Discussions");
        assertEquals("Discussions", title());
        // With no answered question the screen shows only the empty-state title and hint.
        assertEquals("It's pretty quiet in here|Answer a question to see its discussions here.", shown());

        // Inserts a flashcard state for the active user through the content provider, so that
        // flashcard 1 counts as answered correctly.
        android.content.ContentValues answered = new android.content.ContentValues();
        answered.put("user_id", UserHelper.getActiveUser(main));
        answered.put("flashcard_id", 1);
        answered.put("correct", 1);
        main.getContentResolver().insert(com.qualadex.android.provider.DatabaseContract.FlashcardStates.CONTENT_URI, answered);
        // The backend requests run on a second thread, and join() waits for it, so both comments
        // exist before the screen is opened again.
        Thread other = new Thread(() -> {
            try {
                com.google.gson.JsonObject ben = new com.google.gson.JsonObject();
                ben.addProperty("first_name", "Ben");
                ben.addProperty("email", "ben@example.com");
                ben.addProperty("password", "battery staple");
                // Signs up a second user, Ben; his authentication token is sent with each comment
                // request.
                String token = com.qualadex.android.sync.BackendClient.request(main, "POST", "users", null, ben)
                        .body.getAsJsonObject().get("authentication_token").getAsString();
                // Two comments: two days ago (created_at in seconds) and now.
                for (long createdAt : new long[] {System.currentTimeMillis() / 1000 - 2 * 86400, 0}) {
                    com.google.gson.JsonObject comment = new com.google.gson.JsonObject();
                    comment.addProperty("asset_type", "flashcard");
                    comment.addProperty("asset_id", 1);
                    // Zero stands for the current time: that comment is sent without created_at.
                    // The other gets the time of two days ago, in seconds, that is now/1000 minus
                    // 172800.
                    comment.addProperty("text", createdAt == 0 ? "Mitochondria, every time." : "Earlier");
                    if (createdAt != 0) {
                        comment.addProperty("created_at", createdAt);
                    }
                    com.qualadex.android.sync.BackendClient.request(main, "POST", "discussions", token, comment);
                }
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        other.start();
        other.join();
        home("Discussions");
        // The expected bylines use the device's current date and the date two days earlier,
        // formatted with this pattern in the default locale. The newer comment is listed first.
        java.time.format.DateTimeFormatter day = java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy");
        java.time.LocalDate today = java.time.LocalDate.now();
        assertTrue(shown(), shown().startsWith("Mitochondria, every time.|Ben · " + day.format(today)
                + "|Earlier|Ben · " + day.format(today.minusDays(2))));

        // A capabilities object without INTERNET, so the next load shows the offline state in
        // place of the list.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
        home("Discussions");
        assertEquals("You Are Offline|Connect to the internet to see discussions.", shown());
    }

    @Test
    public void assetTrayHasATabPerGroupingAndTracksTabsOnlyWhileOpen() {
        home("Start");
        View tray = main.findViewById(R.id.asset_tray_holder);
        assertEquals(View.VISIBLE, tray.getVisibility());
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The tray's tabs name the groupings; the second tab's custom view shows the new-content
        // marker and the first does not.
        assertEquals("Readings|New material", shown(tabs));
        assertEquals(View.GONE, tabs.getTabAt(0).getCustomView().findViewById(R.id.asset_tray_tab_new_content).getVisibility());
        assertEquals(View.VISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.asset_tray_tab_new_content).getVisibility());
        // A rate-limited question pops the tray open, which tracks the tab in view.
        assertTrue(logged(R.string.event_viewed_tab_on_asset_tray, "Tab Name=Readings, Parent Asset ID=1, Parent Asset Type=Grouping"));

        // Closed, nothing is tracked; choosing a tab opens the tray again and tracks that tab.
        ((com.qualadex.android.ui.AssetTrayResizableHolderLayout) tray).resetHeight();
        // Clearing the log here means the next check sees only events logged after the tray was
        // closed.
        ShadowLog.clear();
        idle();
        // An empty second argument matches any message of this event, so no tab view at all was
        // logged while the tray was closed.
        assertFalse(logged(R.string.event_viewed_tab_on_asset_tray, ""));
        tabs.getTabAt(1).view.performClick();
        idle();
        assertTrue(((com.qualadex.android.ui.AssetTrayResizableHolderLayout) tray).isOpened());
        // The logged tab name keeps the HTML markup of the tab's title.
        assertTrue(logged(R.string.event_viewed_tab_on_asset_tray, "Tab Name=<b>New</b> material"));

        // Back from another screen (no tap opens one over a question while credits last), the tray is shown, pops open and is tracked again.
        open("discussions", 0, "Discussions");
        // Clearing the log here means the tracking check after going back cannot be met by earlier
        // events.
        ShadowLog.clear();
        main.getSupportFragmentManager().popBackStack();
        screen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.asset_tray_holder).getVisibility());
        assertTrue(logged(R.string.event_viewed_tab_on_asset_tray, "Tab Name=Readings"));
    }

    @Test
    public void dashboardGroupShowsItsInnerDashboardsAsTabsAlsoWhenRestored() {
        tab(3);
        Fragment tabbed = screen();
        assertTrue(tabbed instanceof com.qualadex.android.fragment.TabbedInnerFragment);
        assertEquals("Practice|Catalog", shown(tabbed.requireView().findViewById(R.id.tab_layout)));
        // The pager starts on the first inner dashboard.
        assertEquals(0, ((ViewPager2) tabbed.requireView().findViewById(R.id.view_pager)).getCurrentItem());
        tap("Catalog");
        assertTrue(shown(), shown().contains("Cell Biology Pack"));

        // Restored from saved state (as after the process was ended), the tabs come back.
        androidx.fragment.app.FragmentManager fragmentManager = main.getSupportFragmentManager();
        // Saves the tabbed fragment's instance state the way the fragment manager would keep it
        // across the end of the process.
        Fragment.SavedState state = fragmentManager.saveFragmentInstanceState(tabbed);
        // A new fragment is built from the same navigation item argument and given the saved state
        // before it is shown, so its tabs must be rebuilt from that state.
        Fragment restored = FragmentFactory.getFragment(main, tabbed.requireArguments().getParcelable("key_navigation_item_asset"));
        restored.setInitialSavedState(state);
        FragmentFactory.showFragment(fragmentManager, restored, "dashboard_group");
        // The restored fragment must be the one now in the container, not the old instance.
        assertTrue(screen() == restored);
        assertEquals("Practice|Catalog", shown(restored.requireView().findViewById(R.id.tab_layout)));
        assertTrue(shown(), shown().contains("Cell Biology Pack"));
    }

    @Test
    public void searchButtonOpensTheSearchFieldWhereASubmittedQueryListsItsTopics() {
        tab(4);
        tap(R.id.fab_primary);
        assertTrue(screen() instanceof SearchResultsFragment);
        String all = shown();
        // The search field is the action view of the toolbar's action_search item.
        SearchView field = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        assertTrue(field.isShown());
        // Passing true submits the query rather than only typing it.
        field.setQuery("membrane", true);
        idle();
        assertTrue(shown(), shown().startsWith("Membranes|"));
        // A word that matches nothing leaves the card to suggest a topic; an emptied field lists every topic.
        field.setQuery("zebra", true);
        idle();
        assertEquals("Can't find a topic? Suggest one", shown());
        // Clearing the field without submitting must list every topic again, exactly as captured
        // before any query.
        field.setQuery("", false);
        idle();
        assertEquals(all, shown());
    }

    @Test
    public void aFreeAttachmentOpensInTheDevicesPlayer() {
        tab(4);
        tap("Structure");
        tap("Media");
        tap("Inside the Cell");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The free attachment is handed to the device's player as an ACTION_VIEW intent for its
        // bundled asset file, with the video/mp4 type.
        assertEquals("file:///android_asset/media/inside_the_cell.mp4", view.getDataString());
        assertEquals("video/mp4", view.getType());
        // The list stays in place under the player, and the view is logged with the attachment's
        // id.
        assertTrue(screen() instanceof LibraryListFragment);
        assertTrue(logged(R.string.event_viewed_attachment, "Asset ID=3"));
    }

    @Test
    public void aBookmarkedQuestionWithAnImageIsListedByItsTextOnly() {
        // The TestBackend helpers used below work against backend.main, so it is pointed at this
        // test's activity.
        backend.main = (com.qualadex.android.activity.MainActivity) main;
        // The search for "Cells" is limited to the parent of the Chapters header, so a "Cells"
        // elsewhere on the home screen is not picked.
        View chapters = (View) backend.section("Chapters").getParent();
        backend.tapCard(TestBackend.text(chapters, "Cells"));
        backend.tapCard("Cell Structure");
        idle();
        // The second question ends with an image.
        tap(R.id.btn_next);
        tap(R.id.btn_bookmark);
        // Two back steps return to the home screen before the Bookmarks section is opened.
        backend.back();
        backend.back();
        TestBackend.waitFor(() -> backend.section("Bookmarks") != null);
        backend.tap(backend.section("Bookmarks"));
        idle();
        // The second question's image adds no visible text, so the bookmark row reads as the
        // question text alone.
        assertEquals("Which structure controls what enters and leaves the cell?", shown());
    }
}
