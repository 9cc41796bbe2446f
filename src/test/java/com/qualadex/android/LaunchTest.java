/*
 * Launches the splash activity through Robolectric's full setup lifecycle and checks that its
 * title view exists and shows the app_name string resource.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.qualadex.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsAndShowsSplash() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.splash_title);
        assertNotNull(title);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
    }
}
