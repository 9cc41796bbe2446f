package com.qualadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.sync.BackendClient;
import com.qualadex.stubs.server.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Test base shared by the UI tests: a JUnit rule ({@code @Rule public TestBackend backend = new
 * TestBackend();}) that runs the backend replacement on a free local port and points the app's
 * backend setting at it, with helpers that boot the launcher and sign a user up or in through
 * the app's own account screen.
 */
public class TestBackend extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer().start();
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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the activity starts another one, then starts and shows that one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<T> activityClass = (Class<T>) Class.forName(started[0].getComponent().getClassName());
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
}
