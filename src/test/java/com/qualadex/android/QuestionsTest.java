package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.ContentWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    private AppCompatActivity activity;

    private void open(String destination, int resourceId) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragment_container);
        activity.setContentView(container);
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        FragmentFactory.setFragment(activity, item);
        idle();
    }

    private static void idle() {
        TestBackend.waitFor(() -> true);
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment question() {
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return container.getChildFragmentManager().findFragmentById(R.id.question_container);
    }

    private View find(int id) {
        return question().requireView().findViewById(id);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) find(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    private void tapId(int id) {
        tap(find(id));
    }

    private String questionText() {
        return ((TextView) find(R.id.question_count)).getText().toString();
    }

    private String result() {
        RecyclerView list = list();
        return ((TextView) row(list.getAdapter().getItemCount() - 1).findViewById(R.id.result)).getText().toString();
    }

    private Cursor state(int flashcardId) {
        Cursor cursor = activity.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, null,
                "flashcard_id = ?", new String[] {String.valueOf(flashcardId)}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void singleChoiceSubmitGradeAndSave() {
        open("flashcards", 2);
        assertEquals("Question 1 of 11", questionText());
        assertFalse(find(R.id.btn_submit).isEnabled());
        tap(row(2).findViewById(R.id.answer_holder));
        tap(row(1).findViewById(R.id.answer_holder));
        assertTrue(row(1).findViewById(R.id.answer_holder).isSelected());
        assertFalse(row(2).findViewById(R.id.answer_holder).isSelected());
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        try (Cursor cursor = state(1)) {
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("correct")));
            assertEquals("1", cursor.getString(cursor.getColumnIndexOrThrow("raw_answer_data")));
        }
    }
}
