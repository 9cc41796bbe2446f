/*
 * Starts the app once so a person can look at the result; nothing is asserted. start() stores the
 * server's URL, boots the splash and hands it to settle. It then prints and captures whichever
 * activity settle returns. Once the server is running it is stopped however start ends, so the
 * backend must be up before settle is called.
 */
package com.qualadex.android.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.sync.BackendClient;
import com.qualadex.stubs.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of starting the app (README: the start command): starts the backend replacement
 * (stubs/server) on a free local port and points the app's backend setting at it, boots the
 * launcher activity under Robolectric, lets the main looper settle, follows the activities the app starts, prints the
 * screen it reached and saves a screenshot to target/screen.png. Not a test: surefire runs it only
 * when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer().start();
        try {
            // commit writes synchronously, so the base URL is stored before the splash is built
            // and makes its first request.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(BackendClient.PREF_BASE_URL, server.baseUrl()).commit();
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            activity = settle(activity);
            printScreen(activity);
            saveScreenshot(activity, new File("target/screen.png"));
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (and background work) until no further activity is started. */
    static Activity settle(Activity activity) throws Exception {
        // Each pass idles the main looper, sleeps 100 ms for background threads, then idles again
        // to run what they posted. When a new activity starts, it is built and i is reset to 0.
        // After the last new activity, 39 quiet passes (about 3.9 seconds) follow before
        // returning.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
                i = 0;
            }
        }
        return activity;
    }

    static void printScreen(Activity activity) {
        System.out.println("Activity: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // Only fragments that are currently visible are listed.
                if (fragment.isVisible()) {
                    System.out.println("Fragment: " + fragment.getClass().getName());
                }
            }
        }
        printTexts(activity.getWindow().getDecorView(), activity);
    }

    private static void printTexts(View view, Activity activity) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print as "-", and others print by their resource entry name.
            String id = view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId());
            System.out.println("  [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), activity);
            }
        }
    }

    static void saveScreenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is why settle runs first. Under
        // NATIVE graphics mode, drawing produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
