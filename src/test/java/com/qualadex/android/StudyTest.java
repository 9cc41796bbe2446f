package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.activity.InteractiveCaseStudyActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    private AppCompatActivity activity;

    private static NavigationItemAsset item(String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        return item;
    }

    private void open(NavigationItemAsset item) {
        ShadowLog.stream = System.out;
        if (activity == null) {
            activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            FrameLayout container = new FrameLayout(activity);
            container.setId(R.id.fragment_container);
            activity.setContentView(container);
        }
        FragmentFactory.setFragment(activity, item);
        idle();
    }

    private static void idle() {
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(View root, int position) {
        return list(root).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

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

    private static String tourTitle() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return ((TextView) dialogs.get(dialogs.size() - 1).findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * How many times the analytics event was logged with all the given properties.
     */
    private static long events(String event, String... properties) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("event: " + event + " ")
                && Arrays.stream(properties).allMatch(property -> log.msg.contains(property))).count();
    }

    @Test
    public void topicShowsContentExpandsSubtopicsAndSavesViews() {
        open(item("topic", 1));
        View root = screen().requireView();
        assertEquals(3, list(root).getAdapter().getItemCount());
        assertEquals("The Cell", text(row(root, 0), R.id.topic_title));
        assertEquals("Organelles", text(row(root, 1), R.id.topic_title));
        assertEquals("Membranes", text(row(root, 2), R.id.topic_title));
        assertEquals(View.GONE, row(root, 1).findViewById(R.id.topic_content).getVisibility());
        assertTrue(states(1).contains("viewed"));
        assertEquals(1, events("Viewed Topic"));

        tap(row(root, 1));
        assertEquals(View.VISIBLE, row(root, 1).findViewById(R.id.topic_content).getVisibility());
        assertEquals("[viewed]", states(2).toString());
        assertEquals(1, events("Viewed Subtopic"));
        assertTrue(states(3).isEmpty());
    }

    @Test
    public void drillDownOpensNestedTopicAndCloseReturns() {
        // A path whose last topic is not on the device opens nothing further.
        TopicAsset missing = new TopicAsset();
        missing.setId(1);
        missing.setSubTopicPath("1.2.99");
        NavigationItemAsset missingItem = item("topic", 1);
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
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
        View nested = screen().requireView();
        assertEquals(View.VISIBLE, nested.findViewById(R.id.header_title).getVisibility());
        assertEquals("Mitochondria", text(row(nested, 0), R.id.topic_title));
        assertTrue(states(8).contains("viewed"));
        assertFalse(activity.getSupportActionBar().isShowing());

        tap(nested.findViewById(R.id.header_close));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("The Cell", text(row(screen().requireView(), 0), R.id.topic_title));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void topicMenuBookmarksTopic() {
        open(item("topic", 1));
        assertEquals("Bookmarks", tourTitle());
        View root = screen().requireView();
        tap(root.findViewById(R.id.fab_menu));
        ViewGroup menu = root.findViewById(R.id.fab_menu_items);
        assertEquals(2, menu.getChildCount());
        assertEquals("Bookmark", ((TextView) menu.getChildAt(0)).getText().toString());
        tap(menu.getChildAt(0));
        assertTrue(AssetHelper.loadChecklists(activity).get(0).getChecklistState().getCompletedChecklistItemIds().contains(2));
        assertEquals("Your Bookmarks", tourTitle());
        assertEquals(1, events("Selected Menu Item"));

        // A reference topic has no bookmark in its menu.
        open(item("topic", 7));
        root = screen().requireView();
        tap(root.findViewById(R.id.fab_menu));
        menu = root.findViewById(R.id.fab_menu_items);
        assertEquals(1, menu.getChildCount());
        assertEquals("Discussions", ((TextView) menu.getChildAt(0)).getText().toString());
    }

    @Test
    public void associatedAssetOpens() {
        open(item("topic", 2));
        assertEquals(View.GONE, screen().requireView().findViewById(R.id.fab_secondary).getVisibility());

        open(item("topic", 1));
        tap(screen().requireView().findViewById(R.id.fab_secondary));
        assertEquals("Units and Measures", text(row(screen().requireView(), 0), R.id.topic_title));
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static View page(Fragment pager, int position) {
        return pager.getChildFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    private static int icon(View fab) {
        return shadowOf(((ImageView) fab).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void caseStudyPagesItsTopicsToDone() {
        open(item("interactive_case_study", 14));
        AppCompatActivity caseStudy = Robolectric.buildActivity(InteractiveCaseStudyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        Fragment pager = caseStudy.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("1 of 3", text(pager.requireView(), R.id.pager_progress));
        View page = page(pager, 0);
        assertEquals("Clinic Case: Swollen Cells", text(row(page, 0), R.id.topic_title));
        assertEquals("Case Studies", caseStudy.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, page.findViewById(R.id.fab_primary).getVisibility());

        // The case's associated topic opens over the pages and is reported to the case study.
        tap(page.findViewById(R.id.fab_secondary));
        assertEquals(1, events("Opened Case Study Asset", "Asset ID=6", "Resource=7"));
        Fragment associated = caseStudy.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Units and Measures", text(row(associated.requireView(), 0), R.id.topic_title));
        caseStudy.getOnBackPressedDispatcher().onBackPressed();
        idle();

        pager = caseStudy.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ViewPager2) pager.requireView().findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        page = page(pager, 1);
        assertEquals("Swollen Cells: Findings", text(row(page, 0), R.id.topic_title));
        assertEquals(R.drawable.ic_menu_next, icon(page.findViewById(R.id.fab_primary)));
        tap(page.findViewById(R.id.fab_primary));
        assertEquals("3 of 3", text(pager.requireView(), R.id.pager_progress));
        page = page(pager, 2);
        assertEquals("Swollen Cells: Next Steps", text(row(page, 0), R.id.topic_title));
        assertEquals(R.drawable.ic_menu_done, icon(page.findViewById(R.id.fab_primary)));
        assertFalse(caseStudy.isFinishing());
        tap(page.findViewById(R.id.fab_primary));
        assertTrue(caseStudy.isFinishing());
    }
}
