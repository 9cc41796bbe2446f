/*
 * Robolectric tests that drive the question screen the way a user would, through taps, long
 * presses, synthetic touch events and the web view's script callbacks. They then check what the
 * screen shows and the rows saved through the flashcard-state content provider. The TestBackend
 * rule and the @Before method give each test a freshly signed-up user. Helpers find the question
 * fragment nested in the current screen and lay its list out tall enough that every row has a view
 * holder. Each action ends by idling the main looper, so posted work has run before anything is
 * asserted. The expected texts, counts and saved values come from the seed content and its order.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.fragment.DashboardFragment;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.SubscriptionOptionsFragment;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.ContentWebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The question screen and its question types, as a signed-up user reaches it from the main
 * screen on the seed content.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * JUnit wraps every test in this rule. The helpers below reach the app only through it or
     * through the activity it returns.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * Set anew before each test; used for content-resolver queries, the action bar title and the
     * tab layout.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so each test starts signed in as a new user, on whatever screen
     * start leaves open.
     */
    @Before
    public void signUpAndCloseTheOnboardingUpgrade() {
        activity = backend.start("Quinn", "quinn@example.com", "password1");
    }

    /** Taps the start widget of the tab: Home starts Cell Structure, Study Inheritance. */
    private void start(String tab) {
        // Switching tabs first makes the Start widget found below belong to that tab's screen.
        backend.openTab(tab);
        // waitForText blocks until a view with that text exists; tap then asserts that the view
        // has a click handler.
        tap(backend.waitForText("Start"));
    }

    /** Taps the header of the home screen's carousel section (its item's name). */
    private void section(String name) {
        backend.openTab("Home");
        // The section may not exist right after the tab opens. Waiting before the lookup keeps tap
        // from receiving null.
        TestBackend.waitFor(() -> backend.section(name) != null);
        tap(backend.section(name));
    }

    private static void idle() {
        TestBackend.idle();
    }

    /**
     * Lets animations (banner, scenario box) run to their end.
     */
    private static void animate() {
        // The main looper is paused under Robolectric. Advancing its clock by two seconds runs
        // every delayed task and animation frame due in that window, and idle then runs what they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
    }

    private Fragment screen() {
        // The backend decides which fragment counts as the current screen; the helpers below
        // search inside it.
        return backend.screen();
    }

    private Fragment question() {
        // The question fragment is a child of the screen fragment, so it is looked up in the
        // screen's child manager. On a screen without R.id.question_container this returns null,
        // and find then fails.
        return screen().getChildFragmentManager().findFragmentById(R.id.question_container);
    }

    private View find(int id) {
        // requireView throws if the question fragment has no view yet, which makes a test fail at
        // once instead of reading stale views.
        return question().requireView().findViewById(id);
    }

    private RecyclerView list() {
        // Each call measures and lays out again, so rows changed since the last call are placed
        // before they are read.
        RecyclerView list = (RecyclerView) find(R.id.recycler_view);
        // As wide as the screen, tall enough to show every row.
        int width = list.getWidth();
        // A RecyclerView only creates holders for rows that fit on screen. An exact 4000 px height
        // lets every row of these short lists get one, and a longer list would leave its later
        // positions without a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 4000);
        return list;
    }

    private View row(int position) {
        RecyclerView list = list();
        // Rows the main screen's own layout passes left out are bound anew: let their posted setup run.
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
        // a bad position fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View view) {
        // performClick returns true only when an OnClickListener ran, so tapping a view with no
        // handler fails the test.
        assertTrue(view.performClick());
        idle();
    }

    private void tapId(int id) {
        tap(find(id));
    }

    private static String text(View view) {
        // Assumes the view is a TextView; any other view throws ClassCastException.
        return ((TextView) view).getText().toString();
    }

    private String questionText() {
        return text(find(R.id.question_count));
    }

    private void goTo(int number) {
        // The trailing space matters: "Question 1 " is not a prefix of "Question 11 of 11". Only
        // Next is tapped, so the target must be at or after the current question.
        while (!questionText().startsWith("Question " + number + " ")) {
            tapId(R.id.btn_next);
        }
    }

    private View resultRow() {
        // Position 0 holds the question and the last position holds the result; answerTexts relies
        // on the same layout.
        return row(list().getAdapter().getItemCount() - 1);
    }

    private String result() {
        return text(resultRow().findViewById(R.id.result));
    }

    private String rationale() {
        // The rationale is rendered by a ContentSmartView, and text() casts its rendered view, so
        // this only works when that view is a TextView.
        return text(((ContentSmartView) resultRow().findViewById(R.id.rationale)).getRenderedView());
    }

    private boolean submitEnabled() {
        return find(R.id.btn_submit).isEnabled();
    }

    private Cursor state(int flashcardId) {
        // The caller must close the returned cursor; the callers here use try-with-resources.
        Cursor cursor = activity.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, null,
                "flashcard_id = ?", new String[] {String.valueOf(flashcardId)}, null);
        // Fails when no state row exists for the flashcard, so a missing save shows up as an
        // assertion error.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private void assertSaved(int flashcardId, boolean correct, String rawAnswerData) {
        try (Cursor cursor = state(flashcardId)) {
            // The correct column is stored as 1 or 0, and the raw answer is compared as its exact
            // stored string.
            assertEquals(correct ? 1 : 0, cursor.getInt(cursor.getColumnIndexOrThrow("correct")));
            assertEquals(rawAnswerData, cursor.getString(cursor.getColumnIndexOrThrow("raw_answer_data")));
        }
    }

    /**
     * The row (a direct child of the parent) that shows the text.
     */
    private static View rowWithText(ViewGroup parent, String text) {
        // Only direct children are scanned, and each one is matched by its own R.id.answer text.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            TextView answer = child.findViewById(R.id.answer);
            if (answer != null && text.equals(answer.getText().toString())) {
                return child;
            }
        }
        // The message names the missing text, so a failed lookup shows which answer was not found.
        throw new AssertionError("no row " + text);
    }

    /**
     * The answer in the first slot of the bowtie column at the position.
     */
    private String slot(int position) {
        // The bowtie column's answers sit in its R.id.rows group; slot 0 is that group's first
        // child.
        return text(((ViewGroup) row(position).findViewById(R.id.rows)).getChildAt(0).findViewById(R.id.answer));
    }

    private List<String> answerTexts() {
        RecyclerView list = list();
        ArrayList<String> texts = new ArrayList<>();
        // Skips position 0 (question) and the last position (result). With four answers the count
        // is 6, so i runs from 1 to 4.
        for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++) {
            texts.add(text(row(i).findViewById(R.id.answer)));
        }
        return texts;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. The event goes straight to
        // the view, not through the window.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch has finished with it.
        event.recycle();
    }

    private static void tapAt(View view, float x, float y) {
        // A down followed by an up at the same point, in the view's own coordinates, is what touch
        // listeners read as a tap.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /**
     * Long-presses the row and drags it by the given number of row heights.
     */
    private void drag(int position, float rows) {
        RecyclerView list = list();
        // ItemTouchHelper.attachToRecyclerView adds the helper as an item decoration. This assumes
        // it is the first one added to the list.
        ItemTouchHelper touchHelper = (ItemTouchHelper) list.getItemDecorationAt(0);
        View item = row(position);
        // The centre of the row in the list's coordinates, since getX and getY are relative to the
        // parent.
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        // The down event goes before startDrag so the helper measures the drag from this point.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touchHelper.startDrag(list.findViewHolderForAdapterPosition(position));
        // Four quarter steps instead of one jump. With rows 1.3 and row height h, the moves land
        // at 0.325h, 0.65h, 0.975h and 1.3h below the start.
        for (int i = 1; i <= 4; i++) {
            // Lays the list out again so swaps made by the last move are in place before the next
            // move is read.
            list();
            touch(list, MotionEvent.ACTION_MOVE, x, y + item.getHeight() * rows * i / 4);
        }
        // The up event at the full offset ends the drag and drops the row.
        touch(list, MotionEvent.ACTION_UP, x, y + item.getHeight() * rows);
        idle();
    }

    private ContentWebView questionWebView() {
        View rendered = ((ContentSmartView) row(0).findViewById(R.id.question)).getRenderedView();
        // Asserting the type gives a clear failure before the cast instead of a
        // ClassCastException.
        assertTrue(rendered instanceof ContentWebView);
        return (ContentWebView) rendered;
    }

    private String questionHtml() {
        // The shadow records the last HTML passed to loadDataWithBaseURL, so each call reads the
        // page as most recently re-rendered.
        return shadowOf(questionWebView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void choiceQuestionsSelectEliminateSubmitAndSave() {
        // On the first question Previous is disabled, and Submit stays off until an answer is
        // chosen.
        start("Home");
        assertEquals("Question 1 of 11", questionText());
        assertFalse(find(R.id.btn_previous).isEnabled());
        assertFalse(submitEnabled());
        // The card's asset tray shows under it.
        assertEquals(View.VISIBLE, find(R.id.asset_tray_holder).getVisibility());

        // A long press eliminates an answer (struck through), a second one restores it.
        assertTrue(row(2).findViewById(R.id.answer_holder).performLongClick());
        idle();
        // Elimination is read from the row's tag under R.id.answer_is_hidden, and the
        // strike-through is tested as a bit of the paint flags.
        assertEquals(Boolean.TRUE, row(2).getTag(R.id.answer_is_hidden));
        assertTrue((((TextView) row(2).findViewById(R.id.answer)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(row(2).findViewById(R.id.answer_holder).performLongClick());
        idle();
        assertEquals(Boolean.FALSE, row(2).getTag(R.id.answer_is_hidden));
        // An eliminated and then restored answer is not a choice, so Submit is still disabled.
        assertFalse(submitEnabled());

        // One answer only: a second tap moves the choice.
        tap(row(2).findViewById(R.id.answer_holder));
        // Row 2 was tapped first; tapping row 1 moves the single selection, as the next two
        // asserts show.
        tap(row(1).findViewById(R.id.answer_holder));
        assertTrue(row(1).findViewById(R.id.answer_holder).isSelected());
        assertFalse(row(2).findViewById(R.id.answer_holder).isSelected());
        assertTrue(submitEnabled());
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertEquals("Cellular respiration happens in the mitochondria.", rationale());
        // Once graded, Submit turns off, so the same answer cannot be submitted twice.
        assertFalse(submitEnabled());
        assertSaved(1, true, "1");

        // Select all that apply keeps every choice; a wrong set is graded incorrect.
        goTo(3);
        // Answer texts are read top to bottom from positions 1 up to the row before the result.
        assertEquals(Arrays.asList("Cell wall", "Chloroplast", "Mitochondrion", "Ribosome"), answerTexts());
        tap(row(1).findViewById(R.id.answer_holder));
        tap(row(3).findViewById(R.id.answer_holder));
        assertTrue(row(1).findViewById(R.id.answer_holder).isSelected());
        assertTrue(row(3).findViewById(R.id.answer_holder).isSelected());
        tapId(R.id.btn_submit);
        assertEquals("Incorrect", result());
        assertEquals("Plant cells have a cell wall and chloroplasts.", rationale());
        // With two answers selected, the raw answer is stored as one comma-joined string.
        assertSaved(3, false, "9,11");

        // Back to the first question: its answer and result come back from the saved state.
        tapId(R.id.btn_previous);
        // Two Previous taps go from question 3 back to question 1.
        tapId(R.id.btn_previous);
        assertEquals("Question 1 of 11", questionText());
        // The selection and result are restored from the saved state row, not from the earlier
        // views.
        assertTrue(row(1).findViewById(R.id.answer_holder).isSelected());
        assertEquals("Correct", result());
        assertFalse(submitEnabled());
    }

    @Test
    public void orderedResponseDragToReorder() {
        TestBackend.waitFor(() -> backend.section("Quizzes") != null);
        // The quiz card is searched for within the Quizzes section's parent, so a same-named card
        // elsewhere is not matched.
        backend.tapCard(TestBackend.text((View) backend.section("Quizzes").getParent(), "Cells Quiz"));
        idle();
        goTo(3);
        // The header confirms that the quiz, not a chapter, is running: it has five questions.
        assertEquals("Question 3 of 5", questionText());
        // The answers start shuffled.
        assertEquals(Arrays.asList("Telophase", "Prophase", "Metaphase", "Anaphase"), answerTexts());

        // Drag the first answer down past the second one, then the second down two places.
        drag(1, 1.3f);
        // A drag of 1.3 row heights moves the first answer one place down.
        assertEquals(Arrays.asList("Prophase", "Telophase", "Metaphase", "Anaphase"), answerTexts());
        // The dragged answer is now at position 2; 2.3 row heights carry it two places down, to
        // the end.
        drag(2, 2.3f);
        List<String> moved = answerTexts();
        assertEquals(Arrays.asList("Prophase", "Metaphase", "Anaphase", "Telophase"), moved);

        // The question row takes no answer.
        drag(1, -1.3f);
        // Dragging the first answer up over the question row at position 0 leaves the order
        // unchanged.
        assertEquals(moved, answerTexts());

        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertEquals("Prophase, metaphase, anaphase, telophase.", rationale());
        // The submitted order is stored as a comma-joined list.
        assertSaved(5, true, "17,18,19,20");
    }

    @Test
    public void customQuizAsksTheQuestionsSavedWithIt() {
        ArrayList<FlashcardAsset> chapter = AssetHelper.loadCategoryFlashcards(activity, 2);
        // The list order, not the chapter order, sets the quiz order: index 8 becomes question 1
        // and index 0 becomes question 2.
        AssetHelper.saveUserQuiz(activity, "My quiz", 2, Arrays.asList(chapter.get(8), chapter.get(0)));

        // The free custom quiz item of the media library's study tools.
        backend.tapCard("Study Tools");
        // Study Tools is opened first; Your Quizzes is reached from it.
        backend.tapCard("Your Quizzes");
        idle();
        // Same tall layout as list(), but on the screen's own list, since no question fragment is
        // open yet.
        RecyclerView list = screen().requireView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), 4000);
        tap(list.findViewHolderForAdapterPosition(0).itemView);

        assertEquals("Question 1 of 2", questionText());
        // trim drops whitespace around the rendered text, so only the words are compared.
        assertEquals("Drag each organelle to its job.", text(((ContentSmartView) row(0).findViewById(R.id.question)).getRenderedView()).trim());
        tapId(R.id.btn_next);
        assertEquals("Question 2 of 2", questionText());
        tap(row(1).findViewById(R.id.answer_holder));
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        // The answer is saved under the flashcard's own id, even though it was asked from a user
        // quiz.
        assertSaved(1, true, "1");
    }

    /**
     * The qualifiers give a 360 by 760 dp screen, the size the layout math of this test depends
     * on.
     */
    @Test
    // A phone's height: the asset tray takes half of the question's space, and the picture stays on screen.
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp")
    public void hotspotTapPlacesMarkerRestoredOnReturn() {
        start("Home");
        goTo(4);
        assertFalse(submitEnabled());
        View image = row(1).findViewById(R.id.hotspot_image);
        View target = row(1).findViewById(R.id.hotspot_target);
        // The marker stays invisible until the picture is tapped.
        assertEquals(View.INVISIBLE, target.getVisibility());
        // The answer point is 120,80 on the 240 wide picture.
        float scale = image.getWidth() / 240f;
        // A zero scale would mean the picture was never laid out, and every tap would land at 0,
        // 0.
        assertTrue(scale > 0);
        // The tap is 2 and 4 picture pixels off the answer point and still grades as correct
        // below.
        tapAt(image, 118 * scale, 84 * scale);
        assertEquals(View.VISIBLE, target.getVisibility());
        assertTrue(submitEnabled());
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());

        tapId(R.id.btn_next);
        // Leaving the question and coming back rebinds its rows from saved state.
        tapId(R.id.btn_previous);
        assertEquals("Question 4 of 11", questionText());
        // The list is laid out and idled before the row is read, so the restored marker is in
        // place.
        list();
        idle();
        View restored = row(1).findViewById(R.id.hotspot_target);
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals("Correct", result());
        try (Cursor cursor = state(7)) {
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("correct")));
        }
    }

    @Test
    public void highlightAndClozeDropdown() {
        start("Home");
        goTo(5);
        assertFalse(submitEnabled());
        // The page's script reports a tapped segment by its sort order.
        questionWebView().callback("4");
        idle();
        assertTrue(submitEnabled());
        questionWebView().callback("1");
        // Segment 1 is reported twice in a row, and the grade below still comes out correct.
        questionWebView().callback("1");
        idle();
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertSaved(9, true, "30");

        tapId(R.id.btn_next);
        assertEquals("Question 6 of 11", questionText());
        // Each blank renders as its label followed by an arrow entity; an unfilled blank reads
        // Select.
        assertTrue(questionHtml().contains("Select &#9662;"));
        questionWebView().callback("1");
        idle();
        // The script's callback for blank 1 opens a list dialog of choices, here two.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Picking position 0 fills the blank, and the page is re-rendered with the chosen word in
        // place of Select.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(questionHtml().contains("chloroplast &#9662;"));
        questionWebView().callback("2");
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second blank gets its second choice.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        tapId(R.id.btn_submit);
        assertEquals("Incorrect", result());
        assertSaved(11, false, "36,39");
    }

    @Test
    public void matrixGridAndBowtieWithScenarioBox() {
        start("Home");
        goTo(7);
        // The grid is flattened row by row, three cells per row, header row first. Position 4 is
        // row 1's Nucleus cell, position 8 is row 2's Cytoplasm cell and position 10 is row 3's
        // Nucleus cell.
        RecyclerView table = row(1).findViewById(R.id.matrix_grid_table);
        // Columns: label, Nucleus, Cytoplasm; rows: header, then one per process.
        tap(table.findViewHolderForAdapterPosition(4).itemView);
        tap(table.findViewHolderForAdapterPosition(8).itemView);
        // Every row needs a choice before the answer can be submitted.
        assertFalse(submitEnabled());
        // Looked up again because the earlier taps rebind row 1, and the old reference may be
        // stale.
        table = row(1).findViewById(R.id.matrix_grid_table);
        tap(table.findViewHolderForAdapterPosition(10).itemView);
        assertTrue(submitEnabled());
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertSaved(13, true, "10;01;10");

        tapId(R.id.btn_next);
        assertEquals("Question 8 of 11", questionText());
        // The case's scenario shows collapsed above the question and opens and hides on a tap.
        View scenario = find(R.id.scenario_box);
        assertEquals(View.VISIBLE, scenario.getVisibility());
        assertEquals("Show Scenario", text(scenario.findViewById(R.id.scenario_box_hide_show)));
        // Collapsed means a layout height of 0, not a hidden view.
        assertEquals(0, scenario.findViewById(R.id.scenario_box_content).getLayoutParams().height);
        tap(scenario.findViewById(R.id.scenario_box_expand_collapse_view));
        // The expand animation changes the height over time; it has to finish before the height is
        // read.
        animate();
        assertEquals("Hide Scenario", text(scenario.findViewById(R.id.scenario_box_hide_show)));
        assertTrue(scenario.findViewById(R.id.scenario_box_content).getLayoutParams().height > 0);
        tap(scenario.findViewById(R.id.scenario_box_expand_collapse_view));
        animate();
        assertEquals("Show Scenario", text(scenario.findViewById(R.id.scenario_box_hide_show)));
        assertEquals(0, scenario.findViewById(R.id.scenario_box_content).getLayoutParams().height);

        // Bowtie: the centre column has one slot; a full column takes no more.
        ViewGroup centre = row(2).findViewById(R.id.rows);
        assertEquals("Likely cause", text(row(2).findViewById(R.id.title)));
        // A tap on an answer in the centre column fills its single slot.
        tap(rowWithText(centre, "Dehydration"));
        assertEquals("Dehydration", slot(2));
        tap(rowWithText((ViewGroup) row(2).findViewById(R.id.rows), "Hypotonic fluid"));
        // The column is full, so Hypotonic fluid is ignored and the slot keeps Dehydration.
        assertEquals("Dehydration", slot(2));
        // Taking the answer out of its slot frees it.
        tap(rowWithText((ViewGroup) row(2).findViewById(R.id.rows), "Dehydration"));
        tap(rowWithText((ViewGroup) row(2).findViewById(R.id.rows), "Hypotonic fluid"));
        assertEquals("Hypotonic fluid", slot(2));
        // Rows 1 and 3 are the outer columns, filled the same way by taps.
        tap(rowWithText((ViewGroup) row(1).findViewById(R.id.rows), "Stop the infusion"));
        tap(rowWithText((ViewGroup) row(1).findViewById(R.id.rows), "Weigh the patient"));
        tap(rowWithText((ViewGroup) row(3).findViewById(R.id.rows), "Cell volume"));
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertSaved(15, true, "50,52,54,55");
    }

    @Test
    public void dragAndDropNumericAndFractionEntry() {
        start("Home");
        goTo(9);
        tap(row(2));
        tap(row(1));
        // Drop positions follow tap order: row 2 was tapped first, so it shows 1.
        assertEquals("1", text(row(2).findViewById(R.id.drop_position)));
        assertEquals("2", text(row(1).findViewById(R.id.drop_position)));
        // Taking an answer out moves the later ones up.
        tap(row(2));
        // Removing the first pick clears its number and moves row 1 up from 2 to 1.
        assertEquals("", text(row(2).findViewById(R.id.drop_position)));
        assertEquals("1", text(row(1).findViewById(R.id.drop_position)));
        tap(row(2));
        tap(row(3));
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertSaved(17, true, "64,65,66");

        tapId(R.id.btn_next);
        assertFalse(submitEnabled());
        ((EditText) row(1).findViewById(R.id.user_answer)).setText("44");
        // Setting the text fires the field's listeners; idling lets Submit's state update.
        idle();
        assertTrue(submitEnabled());
        tapId(R.id.btn_submit);
        assertEquals("Incorrect", result());
        assertEquals("Humans have 46 chromosomes.", rationale());
        assertSaved(19, false, "44");

        tapId(R.id.btn_next);
        assertEquals("Question 11 of 11", questionText());
        assertEquals("Finish", text(find(R.id.btn_next)));
        ((EditText) row(1).findViewById(R.id.user_answer_numerator)).setText("1");
        idle();
        // A numerator alone keeps Submit disabled; the denominator is needed too.
        assertFalse(submitEnabled());
        ((EditText) row(1).findViewById(R.id.user_answer_denominator)).setText("4");
        idle();
        tapId(R.id.btn_submit);
        assertEquals("Correct", result());
        assertSaved(21, true, "1/4");

        // Finishing the last question closes the run.
        tapId(R.id.btn_next);
        // Next on the last question reads Finish and returns to the dashboard.
        assertTrue(screen() instanceof DashboardFragment);
    }

    private RecyclerView bookmarks() {
        // Same tall layout as list(), applied to the screen's own list outside any question
        // fragment.
        RecyclerView list = screen().requireView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), 4000);
        return list;
    }

    @Test
    public void bookmarkAQuestionAndFindItUnderBookmarks() {
        section("Bookmarks");
        // A new user starts with no bookmarks.
        assertEquals(0, bookmarks().getAdapter().getItemCount());
        backend.back();

        start("Home");
        // The bookmark button's selected state shows whether the current question is bookmarked.
        assertFalse(find(R.id.btn_bookmark).isSelected());
        tapId(R.id.btn_bookmark);
        assertTrue(find(R.id.btn_bookmark).isSelected());
        // A second tap takes the bookmark off again.
        tapId(R.id.btn_next);
        // On question 2, one tap adds the bookmark and a second removes it, so only question 1
        // stays bookmarked.
        tapId(R.id.btn_bookmark);
        tapId(R.id.btn_bookmark);
        assertFalse(find(R.id.btn_bookmark).isSelected());

        backend.back();
        section("Bookmarks");
        RecyclerView list = bookmarks();
        // Only question 1 remains in the list.
        assertEquals(1, list.getAdapter().getItemCount());
        View bookmark = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Which organelle makes most of the cell's ATP?", text(bookmark.findViewById(R.id.title)));
        tap(bookmark);
        // Opening a bookmark runs a set made of just that question.
        assertEquals("Question 1 of 1", questionText());
        assertTrue(text(((ContentSmartView) row(0).findViewById(R.id.question)).getRenderedView()).contains("ATP"));
        // The button is selected because the question is still bookmarked.
        assertTrue(find(R.id.btn_bookmark).isSelected());
    }

    @Test
    public void rateLimitBannerCountsDownAndLeadsToUpgrade() {
        start("Study");
        View banner = find(R.id.rate_limit_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The counter starts at 03, and the upgrade button stays hidden while credits remain.
        assertEquals("03", text(banner.findViewById(R.id.rate_limit_counter)));
        assertEquals("Free questions", text(banner.findViewById(R.id.rate_limit_title)));
        assertEquals(View.GONE, banner.findViewById(R.id.rate_limit_button).getVisibility());

        tap(row(1).findViewById(R.id.answer_holder));
        tapId(R.id.btn_submit);
        animate();
        // Each graded submit uses one credit. animate lets the banner finish updating before the
        // counter is read.
        assertEquals("02", text(banner.findViewById(R.id.rate_limit_counter)));

        tapId(R.id.btn_next);
        tapId(R.id.btn_submit);
        animate();
        // Found again after moving to another question, since the earlier view may no longer be
        // the one shown.
        banner = find(R.id.rate_limit_banner);
        assertEquals("01", text(banner.findViewById(R.id.rate_limit_counter)));

        tapId(R.id.btn_next);
        View image = row(1).findViewById(R.id.hotspot_image);
        // A tap at 10, 10 view pixels is far from the answer point, so it grades as incorrect.
        tapAt(image, 10, 10);
        tapId(R.id.btn_submit);
        animate();
        assertEquals("Incorrect", result());
        banner = find(R.id.rate_limit_banner);
        // With no credits left, the counter hides and the upgrade button shows.
        assertEquals(View.GONE, banner.findViewById(R.id.rate_limit_counter).getVisibility());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.rate_limit_button).getVisibility());

        // Without credits an answer is not graded; the upgrade screen opens instead.
        tapId(R.id.btn_next);
        questionWebView().callback("2");
        idle();
        tapId(R.id.btn_submit);
        assertTrue(screen() instanceof SubscriptionOptionsFragment);
        // Queried directly rather than through state(), which would fail on the missing row this
        // test expects.
        try (Cursor cursor = activity.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, null,
                "flashcard_id = ?", new String[] {"10"}, null)) {
            assertFalse(cursor.moveToFirst());
        }
        backend.back();
        idle();
        // Going back from the upgrade screen returns to the same question screen.
        assertTrue(screen() instanceof QuestionContainerFragment);
        banner = find(R.id.rate_limit_banner);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.rate_limit_button).getVisibility());
        // The banner's own button opens the upgrade screen as well.
        tap(banner.findViewById(R.id.rate_limit_button));
        assertTrue(screen() instanceof SubscriptionOptionsFragment);
    }

    /**
     * From sign-up, by taps: Home > Chapters > Cells > Cell Structure, its questions.
     */
    private void openCellStructure() {
        // Waits for both the Chapters section and its Cells card before tapping.
        TestBackend.waitFor(() -> backend.section("Chapters") != null && TestBackend.text((View) backend.section("Chapters").getParent(), "Cells") != null);
        backend.tapCard(TestBackend.text((View) backend.section("Chapters").getParent(), "Cells"));
        backend.tapCard("Cell Structure");
        idle();
        // The chapter's own 11 questions, titled by it.
        assertEquals("Question 1 of 11", questionText());
        // The action bar title names the chapter whose questions are running.
        assertEquals("Cell Structure", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void assetTrayLeavesTheQuestionInViewAbove() {
        openCellStructure();
        // All of Cells leaves the locked Cell Energy's question out, and the locked row opens the upgrade.
        backend.back();
        backend.tapCard("All of Cells");
        idle();
        assertEquals("Question 1 of 11", questionText());
        assertEquals("Cells", activity.getSupportActionBar().getTitle().toString());
        backend.back();
        backend.tapCard("Cell Energy");
        // The locked chapter opens the upgrade screen instead of questions.
        assertTrue(screen() instanceof SubscriptionOptionsFragment);
        backend.back();
        backend.tapCard("Cell Structure");
        idle();
        View tray = find(R.id.asset_tray_holder);
        RecyclerView questions = (RecyclerView) find(R.id.recycler_view);
        assertEquals(View.VISIBLE, tray.getVisibility());
        // The tray may take at most half of its parent's height.
        assertTrue(tray.getHeight() <= ((View) tray.getParent()).getHeight() / 2);
        // The question list ends at or above the tray's top, so the tray does not cover it.
        assertTrue(questions.getHeight() > 0 && questions.getBottom() <= tray.getTop());
        // isShown checks that the question row and all its ancestors are visible.
        assertTrue(questions.getChildAt(0).isShown());
        // Opened by a tab, it still takes at most half.
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Opens the question screen through the second tab instead of a card.
        tabs.getTabAt(1).view.performClick();
        idle();
        assertTrue(tray.getHeight() <= ((View) tray.getParent()).getHeight() / 2);
    }

    /**
     * Native graphics mode gives Paint real font metrics, so the width checks below measure real
     * text.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void barButtonsShowWholeWordsAtOneHeight() {
        openCellStructure();
        for (int id : new int[] {R.id.btn_previous, R.id.btn_submit, R.id.btn_next}) {
            TextView button = (TextView) find(id);
            // The button's transformation method, such as all caps, is applied so the displayed
            // text is what gets measured.
            String label = button.getTransformationMethod().getTransformation(button.getText(), button).toString();
            // The label must fit between the paddings. On failure the label is used as the
            // message.
            assertTrue(label, button.getPaint().measureText(label) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
            // Every bar button is as tall as Next.
            assertEquals(find(R.id.btn_next).getHeight(), button.getHeight());
        }
    }

    @Test
    public void scenarioBoxLabelAgreesWithTheBoxOnArrival() {
        openCellStructure();
        goTo(8);
        // Runs any arrival animation before the box is checked.
        animate();
        View scenario = find(R.id.scenario_box);
        assertEquals("Show Scenario", text(scenario.findViewById(R.id.scenario_box_hide_show)));
        // Reads the laid-out height, not the layout params, so it shows what is actually on
        // screen.
        assertEquals(0, scenario.findViewById(R.id.scenario_box_content).getHeight());
        tap(scenario.findViewById(R.id.scenario_box_expand_collapse_view));
        animate();
        assertEquals("Hide Scenario", text(scenario.findViewById(R.id.scenario_box_hide_show)));
        // After expanding, the content has a real height.
        assertTrue(scenario.findViewById(R.id.scenario_box_content).getHeight() > 0);
    }
}
