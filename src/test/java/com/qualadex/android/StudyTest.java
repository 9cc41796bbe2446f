package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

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

    private static long events(String event) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("event: " + event + " ")).count();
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
}
