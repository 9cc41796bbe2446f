/*
 * Robolectric UI tests that sign a user up through the TestBackend rule and then drive the main
 * screen by taps, checking what the study screens show, what they store through the content
 * provider and which analytics events they log. Navigation goes through the rule: card, tool and
 * open reach a screen, screen() returns the fragment in the main container, and idle follows each
 * tap so looper posts and work on other threads settle before any assertion. Stored state is read
 * back with content resolver queries on TopicStates and FlashcardStates. Events are counted from
 * ShadowLog messages.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.dialog.TipsDialog;
import com.qualadex.android.fragment.TerminologyBackFragment;
import com.qualadex.android.fragment.TerminologyFrontFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.ContentSmartView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Topics, case studies, exhibits, module sections and terminology cards, as a signed-up user
 * reaches them from the main screen on the seed content.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    /**
     * Before each test the rule starts a BackendServer and writes its base URL into the default
     * shared preferences; after the test it stops the server.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    private MainActivity activity;

    /**
     * backend.start signs the user up through the account screen, closes the upgrade screen the
     * main screen opens first and waits for the next screen, so every test begins on the main
     * screen's first tab.
     */
    @Before
    public void signUpAndCloseTheOnboardingUpgrade() {
        activity = backend.start("Tess", "tess@example.com", "password1");
    }

    /**
     * Sets only the destination and resource id; callers that need an asset add it to the item's
     * extra bundle before passing it to open.
     */
    private static NavigationItemAsset item(String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        return item;
    }

    /**
     * Opens, on the main screen, an item no tap of the seed content reaches (a sub topic path, a
     * missing exhibit).
     */
    private void open(NavigationItemAsset item) {
        // FragmentFactory is handed the item directly, with no tap; idle then lets the transaction
        // and any loading it starts finish before the caller asserts.
        FragmentFactory.setFragment(activity, item);
        idle();
    }

    /** Taps the card of the home screen's carousel section (its item's name) showing the title. */
    private void card(String section, String title) {
        // The title is looked up under the section header's parent, so a title shown in several
        // sections is tapped only in the named one; the wait covers sections that appear only
        // after loading.
        TestBackend.waitFor(() -> backend.section(section) != null && TestBackend.text((View) backend.section(section).getParent(), title) != null);
        backend.tapCard(TestBackend.text((View) backend.section(section).getParent(), title));
        idle();
    }

    /** Taps the row of the home screen's Study Tools list (in the media library widget). */
    private void tool(String name) {
        // Study Tools is tapped first to show its rows; tapCard then waits for the named row's
        // text before tapping it.
        backend.tapCard("Study Tools");
        backend.tapCard(name);
        idle();
    }

    /**
     * TestBackend.idle runs the main looper and sleeps in short steps, so results posted back from
     * other threads reach the views.
     */
    private static void idle() {
        TestBackend.idle();
    }

    /**
     * Pending fragment transactions are executed before the lookup, so a fragment added by the
     * last tap is already returned.
     */
    private Fragment screen() {
        return backend.screen();
    }

    /**
     * Measures and lays the list out at a fixed 1080 by 4000 pixels; a RecyclerView only creates
     * view holders during layout, so without this findViewHolderForAdapterPosition would find no
     * row. Each call lays it out again, picking up data that arrived since.
     */
    private static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The list's row at the position, once the list shows it (a screen loads its list off the main thread). */
    private static View row(View root, int position) {
        // The list is laid out again on every poll, because its adapter may receive its rows after
        // the screen is first shown.
        TestBackend.waitFor(() -> list(root).findViewHolderForAdapterPosition(position) != null);
        return list(root).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * performClick returns true only when a click listener ran, so this also fails on an inert
     * view; the final screen() flushes fragment transactions the click queued.
     */
    private void tap(View view) {
        assertTrue(view.performClick());
        idle();
        screen();
    }

    /**
     * Collects the status of every TopicStates row for the topic, in query order; a topic with no
     * row gives an empty list, and a repeated status shows up twice.
     */
    private ArrayList<String> states(int topicId) {
        ArrayList<String> states = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(DatabaseContract.TopicStates.CONTENT_URI, null,
                "topic_id = ?", new String[] {String.valueOf(topicId)}, null)) {
            while (cursor.moveToNext()) {
                states.add(cursor.getString(cursor.getColumnIndexOrThrow("status")));
            }
        }
        return states;
    }

    /**
     * Reads the title of the most recently shown dialog from the AppCompat alert title view;
     * throws if no dialog has been shown.
     */
    private static String tourTitle() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return ((TextView) dialogs.get(dialogs.size() - 1).findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * How many times the analytics event was logged with all the given properties.
     */
    private static long events(String event, String... properties) {
        // The trailing space after the event name keeps "Viewed Topic" from also counting a
        // message that starts "event: Viewed Topics ". Properties are matched as substrings
        // anywhere in the message, so "Asset ID=2" would also match a message holding "Asset
        // ID=23".
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("event: " + event + " ")
                && Arrays.stream(properties).allMatch(property -> log.msg.contains(property))).count();
    }

    @Test
    public void topicShowsContentExpandsSubtopicsAndSavesViews() {
        // The Cell's screen lists the topic itself in row 0 and its two subtopics below, with
        // subtopic content collapsed; opening it stores a viewed state for topic 1 and logs
        // exactly one Viewed Topic event.
        card("All Readings", "The Cell");
        View root = screen().requireView();
        assertEquals(3, list(root).getAdapter().getItemCount());
        assertEquals("The Cell", text(row(root, 0), R.id.topic_title));
        assertEquals("Organelles", text(row(root, 1), R.id.topic_title));
        assertEquals("Membranes", text(row(root, 2), R.id.topic_title));
        assertEquals(View.GONE, row(root, 1).findViewById(R.id.topic_content).getVisibility());
        assertTrue(states(1).contains("viewed"));
        assertEquals(1, events("Viewed Topic"));

        // Tapping a subtopic row expands it in place and stores viewed for that subtopic (id 2)
        // only.
        tap(row(root, 1));
        assertEquals(View.VISIBLE, row(root, 1).findViewById(R.id.topic_content).getVisibility());
        // The exact string "[viewed]" means a single row for topic 2, so the expansion stores no
        // duplicate state.
        assertEquals("[viewed]", states(2).toString());
        assertEquals(1, events("Viewed Subtopic"));
        // The untapped subtopic (id 3) gets no state row.
        assertTrue(states(3).isEmpty());
    }

    @Test
    public void drillDownOpensNestedTopicAndCloseReturns() {
        // A path whose last topic is not on the device opens nothing further.
        TopicAsset missing = new TopicAsset();
        // The path names topics 1, 2 and 99; with 99 absent the back stack holds a single entry,
        // yet topic 2 is still recorded as viewed.
        missing.setId(1);
        missing.setSubTopicPath("1.2.99");
        NavigationItemAsset missingItem = item("topic", 1);
        // The topic asset travels in the item's extra bundle; open passes the item on with it.
        missingItem.getExtraBundle().putParcelable("key_extra_bundle_asset", missing);
        open(missingItem);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(states(2).contains("viewed"));

        TopicAsset topic = new TopicAsset();
        topic.setId(1);
        topic.setSubTopicPath("1.2.8");
        NavigationItemAsset pathItem = item("topic", 1);
        pathItem.getExtraBundle().putParcelable("key_extra_bundle_asset", topic);
        open(pathItem);
        // With every topic of "1.2.8" found, the back stack grows to three entries. The top screen
        // shows topic 8 under a visible header, records it as viewed and hides the action bar.
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
        View nested = screen().requireView();
        assertEquals(View.VISIBLE, nested.findViewById(R.id.header_title).getVisibility());
        assertEquals("Mitochondria", text(row(nested, 0), R.id.topic_title));
        assertTrue(states(8).contains("viewed"));
        assertFalse(activity.getSupportActionBar().isShowing());

        // The header's close button pops one entry, returning to The Cell, and the action bar is
        // shown again.
        tap(nested.findViewById(R.id.header_close));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("The Cell", text(row(screen().requireView(), 0), R.id.topic_title));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void topicMenuBookmarksTopic() {
        card("All Readings", "The Cell");
        // Opening The Cell shows a tour dialog titled Bookmarks before any tap.
        assertEquals("Bookmarks", tourTitle());
        View root = screen().requireView();
        tap(root.findViewById(R.id.fab_menu));
        ViewGroup menu = root.findViewById(R.id.fab_menu_items);
        // The topic menu holds two items, with Bookmark first.
        assertEquals(2, menu.getChildCount());
        assertEquals("Bookmark", ((TextView) menu.getChildAt(0)).getText().toString());
        tap(menu.getChildAt(0));
        // Tapping Bookmark adds id 2 to the completed items of the first checklist AssetHelper
        // loads, moves the tour to its next dialog and logs one Selected Menu Item event.
        assertTrue(AssetHelper.loadChecklists(activity).get(0).getChecklistState().getCompletedChecklistItemIds().contains(2));
        assertEquals("Your Bookmarks", tourTitle());
        assertEquals(1, events("Selected Menu Item"));

        // A reference topic (the associated one) has no bookmark in its menu.
        tap(root.findViewById(R.id.fab_secondary));
        // fab_secondary opened a new screen, so the root view is read again before its menu is
        // opened.
        root = screen().requireView();
        tap(root.findViewById(R.id.fab_menu));
        menu = root.findViewById(R.id.fab_menu_items);
        assertEquals(1, menu.getChildCount());
        assertEquals("Discussions", ((TextView) menu.getChildAt(0)).getText().toString());
    }

    @Test
    public void associatedAssetOpens() {
        card("All Readings", "Organelles");
        // Organelles, a subtopic, hides its secondary button.
        assertEquals(View.GONE, screen().requireView().findViewById(R.id.fab_secondary).getVisibility());
        // Back returns to the home screen so the next card can be tapped.
        backend.back();

        card("All Readings", "The Cell");
        // The Cell's secondary button opens Units and Measures on top, giving two back stack
        // entries.
        tap(screen().requireView().findViewById(R.id.fab_secondary));
        assertEquals("Units and Measures", text(row(screen().requireView(), 0), R.id.topic_title));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static View page(Fragment pager, int position) {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default is
        // the position; requireView throws if that page has not been created yet.
        return pager.getChildFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    private static int icon(View fab) {
        // Robolectric's drawable shadow keeps the resource id the drawable was created from, so
        // the FAB's icon can be compared with R.drawable constants.
        return shadowOf(((ImageView) fab).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void caseStudyPagesItsTopicsToDone() {
        // The case study opens in another activity; TestBackend.next waits for the main screen's
        // next started intent and builds that activity.
        card("Scenarios", "Clinic Case");
        AppCompatActivity caseStudy = TestBackend.next(activity);
        idle();
        Fragment pager = caseStudy.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("1 of 3", text(pager.requireView(), R.id.pager_progress));
        View page = page(pager, 0);
        assertEquals("Clinic Case: Swollen Cells", text(row(page, 0), R.id.topic_title));
        assertEquals("Case Studies", caseStudy.getSupportActionBar().getTitle().toString());
        // The primary button is hidden on the first page; later pages show it as Next and, on the
        // last, as Done.
        assertEquals(View.GONE, page.findViewById(R.id.fab_primary).getVisibility());

        // The case's associated topic opens over the pages and is reported to the case study.
        tap(page.findViewById(R.id.fab_secondary));
        // The event must carry both properties, the associated asset's id 6 and resource 7.
        assertEquals(1, events("Opened Case Study Asset", "Asset ID=6", "Resource=7"));
        Fragment associated = caseStudy.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Units and Measures", text(row(associated.requireView(), 0), R.id.topic_title));
        // Back pops the associated topic, returning the container to the pager.
        caseStudy.getOnBackPressedDispatcher().onBackPressed();
        idle();

        // The container's fragment is looked up again, since what it holds changed twice.
        pager = caseStudy.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ViewPager2) pager.requireView().findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        page = page(pager, 1);
        assertEquals("Swollen Cells: Findings", text(row(page, 0), R.id.topic_title));
        // The title follows the page shown, not the page built off-screen.
        assertEquals("Swollen Cells: Findings", caseStudy.getSupportActionBar().getTitle().toString());
        // The page built off-screen reports its view once it is shown.
        assertEquals(1, events("Viewed Topic", "Swollen Cells: Findings"));
        assertEquals(R.drawable.ic_menu_next, icon(page.findViewById(R.id.fab_primary)));
        // Next advances one page, from "2 of 3" to "3 of 3".
        tap(page.findViewById(R.id.fab_primary));
        assertEquals("3 of 3", text(pager.requireView(), R.id.pager_progress));
        page = page(pager, 2);
        assertEquals("Swollen Cells: Next Steps", text(row(page, 0), R.id.topic_title));
        // On the last page the primary button shows Done; tapping it finishes the case study
        // activity.
        assertEquals(R.drawable.ic_menu_done, icon(page.findViewById(R.id.fab_primary)));
        assertFalse(caseStudy.isFinishing());
        tap(page.findViewById(R.id.fab_primary));
        assertTrue(caseStudy.isFinishing());
    }
    private static void later(long millis) {
        // Advances the main looper's clock by the given time, running posts that fall due in it;
        // the tips tests use it to step past delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String smartText(View root, int id) {
        // ContentSmartView renders its text into another view; this reads that view as a TextView,
        // trimmed of surrounding whitespace.
        return ((TextView) ((ContentSmartView) root.findViewById(id)).getRenderedView()).getText().toString().trim();
    }

    @Test
    public void exhibitShowsTopicContent() {
        tool("Cell Exhibit");
        WebView webView = screen().requireView().findViewById(R.id.content_web_view);
        // The exhibit's HTML reaches the web view through loadDataWithBaseURL, and the web view's
        // content description "exhibit_1" identifies which exhibit is shown.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("The cell is the smallest unit of life."));
        assertEquals("exhibit_1", webView.getContentDescription().toString());

        // A topic that is not on the device gives no screen (no row of the content names one).
        open(item("exhibit", 99));
        // The content description is unchanged, so the first exhibit is still on screen.
        assertEquals("exhibit_1", screen().requireView().findViewById(R.id.content_web_view).getContentDescription().toString());
    }

    @Test
    public void moduleSectionAndItsCompletionPage() {
        tool("Meet the cell");
        View root = screen().requireView();
        // The section screen shows its title and description and hides its completion view.
        assertEquals("Meet the cell", text(root, R.id.title));
        assertEquals("Start with the parts of a cell.", smartText(root, R.id.description));
        assertEquals(View.GONE, root.findViewById(R.id.complete).getVisibility());

        backend.back();
        // The completion page is reached from its own home card, "Meet the cell: done"; it keeps
        // the title, shows another description and makes the completion view visible.
        backend.tapCard("Meet the cell: done");
        idle();
        root = screen().requireView();
        assertEquals("Meet the cell", text(root, R.id.title));
        assertEquals("Well done: you finished the cell section.", smartText(root, R.id.description));
        assertEquals(View.VISIBLE, root.findViewById(R.id.complete).getVisibility());
    }

    private static Fragment side(Fragment card, Class<?> side) {
        // Each card hosts its sides as child fragments tagged with the side class's simple name;
        // returns null when no side has that tag.
        return card.getChildFragmentManager().findFragmentByTag(side.getSimpleName());
    }

    private int status(int flashcardId) {
        // Reads the status of the first FlashcardStates row for the card; asserts a row exists. A
        // green tag stores 3 and a red tag stores 1.
        try (Cursor cursor = activity.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, null,
                "flashcard_id = ?", new String[] {String.valueOf(flashcardId)}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }
    }

    @Test
    public void terminologyCardsFlipTagAndReportColours() {
        card("Terms", "Cell Terms");
        Fragment pager = screen();
        ViewPager2 viewPager = pager.requireView().findViewById(R.id.view_pager);
        // The pager starts at "1 of 2" with the front side shown and the back side added but
        // hidden.
        assertEquals("1 of 2", text(pager.requireView(), R.id.pager_progress));
        Fragment card = pager.getChildFragmentManager().findFragmentByTag("f0");
        View front = side(card, TerminologyFrontFragment.class).requireView();
        assertEquals("Mitochondrion", smartText(front, R.id.question));
        assertTrue(side(card, TerminologyBackFragment.class).isHidden());

        // Flip, then flip back by the term without a tag: nothing is stored.
        tap(front.findViewById(R.id.question_container));
        // Tapping the question flips the card: the front is hidden, the back shows the answer,
        // swiping the pager is turned off and one rationale event is logged for term 23.
        assertTrue(side(card, TerminologyFrontFragment.class).isHidden());
        View back = side(card, TerminologyBackFragment.class).requireView();
        assertEquals("The organelle that makes ATP.", smartText(back, R.id.answer));
        assertFalse(viewPager.isUserInputEnabled());
        assertEquals(1, events("Viewed Terminology Rationale", "Asset ID=23"));
        // Flipping back by the same container shows the front and turns swiping back on; progress
        // stays "1 of 2".
        tap(back.findViewById(R.id.question_container));
        assertFalse(side(card, TerminologyFrontFragment.class).isHidden());
        assertTrue(viewPager.isUserInputEnabled());
        assertEquals("1 of 2", text(pager.requireView(), R.id.pager_progress));

        tap(front.findViewById(R.id.question_container));
        // Tagging green stores status 3, flips the card back to its front and appends the tag
        // counts to the progress text.
        tap(back.findViewById(R.id.btn_green));
        assertFalse(side(card, TerminologyFrontFragment.class).isHidden());
        assertEquals(3, status(23));
        assertEquals("1 of 2 · red 0, yellow 0, green 1", text(pager.requireView(), R.id.pager_progress));
        assertEquals(1, events("Tagged Terminology", "Asset ID=23"));

        // The last card stays on its back once tagged.
        viewPager.setCurrentItem(1);
        // After the page change the card fragment is looked up again, by the tag of page 1.
        idle();
        card = pager.getChildFragmentManager().findFragmentByTag("f1");
        tap(side(card, TerminologyFrontFragment.class).requireView().findViewById(R.id.question_container));
        // Tagging red on the last card stores status 1 and leaves the back shown; progress reads
        // "2 of 2" with red 1 and green 1.
        tap(side(card, TerminologyBackFragment.class).requireView().findViewById(R.id.btn_red));
        assertTrue(side(card, TerminologyFrontFragment.class).isHidden());
        assertEquals(1, status(24));
        assertEquals("2 of 2 · red 1, yellow 0, green 1", text(pager.requireView(), R.id.pager_progress));
    }

    private static Fragment tip(Fragment card, Class<?> side) {
        // The tip lives in the side's card_view container; it counts only while added, so a tip
        // that was removed reads as null.
        Fragment tip = side(card, side).getChildFragmentManager().findFragmentById(R.id.card_view);
        return (tip != null) && tip.isAdded() ? tip : null;
    }

    @Test
    public void terminologyTipsShowOncePerSide() {
        card("Terms", "Cell Terms");
        Fragment card = screen().getChildFragmentManager().findFragmentByTag("f0");
        // No tip is shown at first; one appears after 2000 ms of looper time and is gone 5500 ms
        // later.
        assertNull(tip(card, TerminologyFrontFragment.class));
        later(2000);
        assertTrue(tip(card, TerminologyFrontFragment.class) instanceof TipsDialog);
        later(5500);
        assertNull(tip(card, TerminologyFrontFragment.class));

        // After flipping, the back side shows its own tip on the same timing.
        tap(side(card, TerminologyFrontFragment.class).requireView().findViewById(R.id.question_container));
        later(2000);
        assertTrue(tip(card, TerminologyBackFragment.class) instanceof TipsDialog);
        later(5500);
        assertNull(tip(card, TerminologyBackFragment.class));

        // Seen once: the next visit shows no tip.
        backend.back();
        card("Terms", "Cell Terms");
        card = screen().getChildFragmentManager().findFragmentByTag("f0");
        later(2000);
        // On a second visit to the same card, 2000 ms pass and no front tip is added.
        assertNull(tip(card, TerminologyFrontFragment.class));
    }

    @Test
    public void improveThisTermSendsEmail() {
        card("Terms", "Cell Terms");
        Fragment card = screen().getChildFragmentManager().findFragmentByTag("f0");
        tap(card.requireView().findViewById(R.id.text_improve_terminology));
        // Robolectric records the started intent rather than launching it; the ACTION_SENDTO
        // intent's subject and body both name term 23.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Qualadex Biology - Improve Term 23", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Suggested improvement for term 23:\n\n", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, events("Improved Asset", "Asset ID=23"));
    }

    /** Taps the topic menu's Bookmark and returns the toast it shows. */
    private String bookmarkTopic() {
        // Opens the topic menu and taps its first item, which is Bookmark; ShadowToast returns the
        // latest toast's text, or null if none was shown.
        View root = screen().requireView();
        tap(root.findViewById(R.id.fab_menu));
        tap(((ViewGroup) root.findViewById(R.id.fab_menu_items)).getChildAt(0));
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aBookmarkedTopicIsSavedListedInTheBookmarksAndOpensFromThem() {
        card("All Readings", "The Cell");
        // The first bookmark shows "Bookmarked" and stores a bookmarked state for topic 1.
        assertEquals("Bookmarked", bookmarkTopic());
        assertTrue(states(1).contains("bookmarked"));
        backend.back();
        // The Bookmarks section header is tapped directly, not a card; the screen it opens is
        // tagged "bookmarks" and lists The Cell.
        backend.tap(backend.section("Bookmarks"));
        assertEquals("bookmarks", screen().getTag());
        backend.tapCard("The Cell");
        assertEquals("The Cell", text(row(screen().requireView(), 0), R.id.topic_title));
        // Again, the bookmark is removed and the list is empty.
        assertEquals("Bookmark removed", bookmarkTopic());
        assertFalse(states(1).contains("bookmarked"));
        backend.back();
        // Back on the bookmarks screen, the list is laid out again and its adapter holds no rows.
        assertEquals(0, list(screen().requireView()).getAdapter().getItemCount());
    }
}
