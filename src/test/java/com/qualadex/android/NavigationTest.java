package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.qualadex.android.fragment.BaseUpgradeFragment;
import com.qualadex.android.fragment.CustomQuizListFragment;
import com.qualadex.android.fragment.DashboardFragment;
import com.qualadex.android.fragment.LibraryFragment;
import com.qualadex.android.fragment.NavigationFragment;
import com.qualadex.android.fragment.TabbedInnerFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.sync.BackendClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main screen's navigation jobs, from sign-up: the bottom navigation's tabs and their group
 * rules, switching tabs, a navigation list opening its items, and back navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Rule
    public TestBackend backend = new TestBackend();

    @Test
    public void bottomNavigationFollowsTheUsersGroup() throws Exception {
        // "dashboard_nav": the hidden-until-purchase "Exam Review" leaves the Practice group.
        AppCompatActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        assertEquals(List.of("Home", "Study", "Practice", "Library", "Upgrade"), tabs(main));
        assertEquals(List.of("Practice", "Catalog"), innerTabs(main));

        // A classification with a group of its own gets that group; one without falls back.
        setServerUser("classification", "premium");
        assertEquals(List.of("Home", "Study", "Catalog"), tabs(TestBackend.launch()));
        setServerUser("classification", "nursing");
        assertEquals(List.of("Home", "Study", "Practice", "Library", "Upgrade"), tabs(TestBackend.launch()));

        // A paid user (this test's own receipt): no upgrade tab, and the hidden dashboard shows.
        String userId = UserHelper.getActiveUser(main);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("purchase_order_id", 1);
        receipt.addProperty("expires_at", System.currentTimeMillis() + 86400000L);
        BackendClient.request(main, "POST", "users/" + userId + "/purchase_receipts",
                UserHelper.getAuthenticationToken(main, AssetHelper.loadUser(main, userId)), receipt);
        main = TestBackend.launch();
        assertEquals(List.of("Home", "Study", "Practice", "Library"), tabs(main));
        assertEquals(List.of("Practice", "Exam Review", "Catalog"), innerTabs(main));
    }

    @Test
    public void tabsSwitchScreensAndBackReturnsThroughOpenedOnes() {
        AppCompatActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        // The onboarding upgrade screen opened over the first tab; back shows the home screen.
        assertTrue(screen(main) instanceof BaseUpgradeFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen(main) instanceof DashboardFragment);

        tapTab(main, "Library");
        assertTrue(screen(main) instanceof LibraryFragment);
        tapTab(main, "Study");
        Fragment study = screen(main);
        assertTrue(study instanceof DashboardFragment);
        assertEquals(1, navigationItem(study).getResourceId());
        // Tapping the open tab again changes nothing.
        tapTab(main, "Study");
        assertSame(study, screen(main));
        tapTab(main, "Upgrade");
        assertTrue(screen(main) instanceof BaseUpgradeFragment);

        // A tab starts afresh: screens opened from another tab are gone.
        tapTab(main, "Home");
        tap(main, "Study Tools");
        assertTrue(screen(main) instanceof NavigationFragment);
        tapTab(main, "Library");
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void navigationListOpensItsItems() {
        AppCompatActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();

        // The home screen's media library lists the "Study Tools" navigation group.
        tap(main, "Study Tools");
        assertTrue(screen(main) instanceof NavigationFragment);
        assertEquals("Study Tools", main.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Your Quizzes", "Bookmarks", "Exam Review", "Cell Exhibit", "Meet the cell", "Meet the cell: done"), rows(main));

        tap(main, "Your Quizzes");
        assertTrue(screen(main) instanceof CustomQuizListFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen(main) instanceof NavigationFragment);

        // A locked item opens the upgrade screen.
        tap(main, "Exam Review");
        assertTrue(screen(main) instanceof BaseUpgradeFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen(main) instanceof NavigationFragment);

        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen(main) instanceof DashboardFragment);
    }

    @Test
    public void toolbarNamesTheOpenScreenAlsoAfterBack() {
        AppCompatActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        TestBackend.waitFor(() -> screen(main) instanceof BaseUpgradeFragment);
        assertEquals("Upgrade", title(main));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Home", title(main));
        // A screen that sets no title (the bookmarks list) shows its item's name.
        tap(main, "Study Tools");
        tap(main, "Bookmarks");
        assertEquals("Bookmarks", title(main));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Study Tools", title(main));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Home", title(main));
        tapTab(main, "Library");
        assertEquals("Library", title(main));
    }

    @Test
    public void backAndCloseAtATabRootReturnToTheFirstTab() {
        AppCompatActivity main = backend.start("Ada", "ada@example.com", "correct horse");
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        tapTab(main, "Study");
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Home", tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle().toString());
        assertTrue(screen(main) instanceof DashboardFragment);
        tapTab(main, "Upgrade");
        main.findViewById(R.id.btn_close).performClick();
        idle();
        assertEquals("Home", title(main));
        assertTrue(!main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static String title(AppCompatActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    // Helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment screen(AppCompatActivity main) {
        TestBackend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static NavigationItemAsset navigationItem(Fragment fragment) {
        return fragment.requireArguments().getParcelable("key_navigation_item_asset");
    }

    /**
     * The bottom navigation's tab titles, once loaded.
     */
    private static List<String> tabs(AppCompatActivity main) {
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        TestBackend.waitFor(() -> menu.size() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static void tapTab(AppCompatActivity main, String title) {
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                main.findViewById(menu.getItem(i).getItemId()).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /**
     * Opens the Practice tab and returns its inner dashboards' tab titles.
     */
    private static List<String> innerTabs(AppCompatActivity main) {
        tapTab(main, "Practice");
        assertTrue(screen(main) instanceof TabbedInnerFragment);
        TabLayout tabLayout = main.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * The navigation list's row titles.
     */
    private static List<String> rows(AppCompatActivity main) {
        ViewGroup list = main.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> list.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.navigation_item_name)).getText().toString());
        }
        return rows;
    }

    /**
     * Taps the row showing the text, once it is on screen.
     */
    private static void tap(AppCompatActivity main, String text) {
        View[] found = new View[1];
        TestBackend.waitFor(() -> (found[0] = find(main.findViewById(R.id.fragment_container), text)) != null);
        View view = found[0];
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets a field of the backend's copy of the user (the one the splash downloads).
     */
    @SuppressWarnings("unchecked")
    private void setServerUser(String field, String value) throws Exception {
        Field users = backend.server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        for (JsonObject user : ((Map<Integer, JsonObject>) users.get(backend.server)).values()) {
            user.addProperty(field, value);
        }
    }
}
