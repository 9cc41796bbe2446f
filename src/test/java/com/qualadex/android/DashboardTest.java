package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.fragment.ChecklistFragment;
import com.qualadex.android.fragment.CustomQuizBuilderFragment;
import com.qualadex.android.fragment.CustomQuizListFragment;
import com.qualadex.android.fragment.DashboardFragment;
import com.qualadex.android.fragment.WidgetCarouselFragment;
import com.qualadex.android.fragment.WidgetCatalogFragment;
import com.qualadex.android.fragment.WidgetChecklistFragment;
import com.qualadex.android.fragment.WidgetCountdownFragment;
import com.qualadex.android.fragment.WidgetCustomQuizFragment;
import com.qualadex.android.fragment.WidgetDeckFragment;
import com.qualadex.android.fragment.WidgetMediaLibraryFragment;
import com.qualadex.android.fragment.WidgetPerformanceCategory;
import com.qualadex.android.fragment.WidgetStartFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The dashboards and their widgets, walked from the launcher as a signed-up user.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public TestBackend backend = new TestBackend();

    private MainActivity main;

    @Before
    public void signUp() {
        main = TestBackend.signUp("Dana", "dana@example.com", "password1");
        TestBackend.waitFor(() -> screen() instanceof DashboardFragment && widgetsShown());
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String screenTag() {
        main.getSupportFragmentManager().executePendingTransactions();
        return screen().getTag();
    }

    private boolean widgetsShown() {
        DashboardFragment dashboard = (DashboardFragment) screen();
        return !dashboard.getChildFragmentManager().getFragments().isEmpty();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T widget(Class<T> type) {
        for (Fragment fragment : screen().getChildFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return (T) fragment;
            }
        }
        return null;
    }

    private void openTab(String name) {
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            MenuItem item = navigation.getMenu().getItem(i);
            if (name.contentEquals(item.getTitle())) {
                navigation.setSelectedItemId(item.getItemId());
            }
        }
        TestBackend.waitFor(() -> screen() instanceof DashboardFragment && widgetsShown());
    }

    private static List<View> find(View root, Predicate<View> predicate) {
        ArrayList<View> found = new ArrayList<>();
        if (predicate.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), predicate));
            }
        }
        return found;
    }

    private static View text(View root, String text) {
        List<View> views = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
        return views.isEmpty() ? null : views.get(0);
    }

    private static View waitForText(View root, String text) {
        TestBackend.waitFor(() -> text(root, text) != null);
        return text(root, text);
    }

    private static void tap(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card row of a view inside a recycler view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void homeShowsEachWidgetTypeAndStudyShowsTheChecklist() {
        for (Class<? extends Fragment> type : List.of(WidgetCarouselFragment.class, WidgetCustomQuizFragment.class,
                WidgetCatalogFragment.class, WidgetCountdownFragment.class, WidgetDeckFragment.class,
                WidgetMediaLibraryFragment.class, WidgetPerformanceCategory.class, WidgetStartFragment.class)) {
            assertNotNull(type.getSimpleName(), widget(type));
        }
        // The home's todo list widget replaces its checklist widgets.
        assertNull(widget(WidgetChecklistFragment.class));
        View root = screen().getView();
        waitForText(root, "Keep learning");
        waitForText(root, "Cell Terms");
        waitForText(root, "Start practicing");

        openTab("Study");
        assertNotNull(widget(WidgetChecklistFragment.class));
        waitForText(screen().getView(), "Exam week");
    }
}
