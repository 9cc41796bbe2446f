package com.qualadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.activity.MainActivity;

import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.sync.BackendClient;
import com.qualadex.android.fragment.BaseUpgradeFragment;
import com.qualadex.stubs.server.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test base shared by the UI tests: a JUnit rule ({@code @Rule public TestBackend backend = new
 * TestBackend();}) that runs the backend replacement on a free local port and points the app's
 * backend setting at it, with helpers that boot the launcher and sign a user up or in through
 * the app's own account screen, and to walk the main screen by taps as the signed-up user.
 */
public class TestBackend extends ExternalResource {

    public BackendServer server;

    /** The main screen of the user that {@link #start} signed up. */
    public MainActivity main;

    @Override
    protected void before() throws Throwable {
        // The server starts before each test and stops after it.
        server = new BackendServer().start();
        // commit writes the setting synchronously, so the base URL is in place before any screen
        // builds its client.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BackendClient.PREF_BASE_URL, server.baseUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (requests and start-up work run on other
     * threads); fails after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling on each poll runs the callbacks that background work posts to the main
            // thread. The sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted in the same round that the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the activity starts another one, then starts and shows that one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity consumes the intent it returns. It is kept in an array because a
        // lambda can only assign through one.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            // Unchecked: a caller whose type does not match the started activity gets a
            // ClassCastException at its own call site.
            Class<T> activityClass = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            // setup takes the activity through create, start and resume, so it is shown.
            T activity = Robolectric.buildActivity(activityClass, started[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Boots the launcher (the splash screen) and returns the screen its start-up work opens:
     * the account screens when nobody is signed in, else the main screen.
     */
    public static <T extends Activity> T launch(Intent intent) {
        return next(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
    }

    public static <T extends Activity> T launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /**
     * Signs a new user up through the account screen's own request, then returns the screen the
     * splash opens for it (the main screen).
     */
    public static <T extends Activity> T signUp(String firstName, String email, String password) {
        UserAccountActivity accounts = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        accounts.signUp(firstName, email, password);
        // The account screen starts the splash, and the splash starts the main screen.
        return next(next(accounts));
    }

    /**
     * Signs an existing user in through the account screen's own request, then returns the
     * screen the splash opens for it.
     */
    public static <T extends Activity> T signIn(String email, String password) {
        UserAccountActivity accounts = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        accounts.signIn(email, password, null, null, null);
        return next(next(accounts));
    }

    /**
     * Signs a new user up through the account screen, closes the onboarding upgrade screen the
     * main screen opens first and waits for the first tab.
     */
    public MainActivity start(String firstName, String email, String password) {
        main = signUp(firstName, email, password);
        // Waits for the upgrade screen, closes it, then waits for a different screen to fill the
        // container.
        waitFor(() -> screen() instanceof BaseUpgradeFragment);
        back();
        waitFor(() -> !(screen() instanceof BaseUpgradeFragment) && screen() != null);
        return main;
    }

    /** Lets the main looper and the work it hands to other threads run for a while. */
    public static void idle() {
        // Idles once, then runs 15 rounds of 20 ms real sleep and 20 ms of looper time, about 300
        // ms of each.
        waitFor(() -> true);
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The screen shown in the main screen's container. */
    public Fragment screen() {
        // Applies committed fragment transactions so the lookup sees the current screen.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the bottom navigation's tab of that name. */
    public void openTab(String name) {
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            MenuItem item = navigation.getMenu().getItem(i);
            // A name that matches no tab selects nothing.
            if (name.contentEquals(item.getTitle())) {
                navigation.setSelectedItemId(item.getItemId());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        screen();
    }

    /**
     * Depth-first, each view before its children, and hidden views included.
     */
    public static List<View> find(View root, Predicate<View> predicate) {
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

    /** The shown text view with exactly that text in the main screen's container, or null. */
    public View text(String text) {
        return text(main.findViewById(R.id.fragment_container), text);
    }

    public static View text(View root, String text) {
        List<View> views = find(root,
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
        // Returns the first match in tree order.
        return views.isEmpty() ? null : views.get(0);
    }

    public View waitForText(String text) {
        waitFor(() -> text(text) != null);
        return text(text);
    }

    /** A carousel section's header, by the section's item name, or null. */
    public View section(String name) {
        // Section headers are recognised by content description, which is built from the section_x
        // string with the name.
        String description = main.getString(R.string.section_x, name);
        List<View> views = find(main.findViewById(R.id.fragment_container), v -> description.contentEquals(String.valueOf(v.getContentDescription())));
        return views.isEmpty() ? null : views.get(0);
    }

    public void tap(View view) {
        // Unlike StudyTest's tap, this one does not check that a click listener ran.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen();
    }

    /** Taps the card (the recycler view row) that shows the text. */
    public void tapCard(String text) {
        tapCard(waitForText(text));
    }

    public void tapCard(View view) {
        // The view must lie inside a RecyclerView. Otherwise the climb reaches the top of the view
        // tree and fails with an exception.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    public void back() {
        // Goes through the dispatcher, so registered back callbacks run before the fragment back
        // stack pops.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        screen();
    }
}
