/*
 * Drives the welcome, sign-up, sign-in and start-up flows through Robolectric against the
 * TestBackend rule's server, then checks both the UI and what the app stored: the active user,
 * preference keys and content-provider rows. Each UI helper idles the main looper after acting, so
 * fragment changes and posted work finish before an assertion. Server replies arrive later and are
 * awaited with TestBackend.waitFor. The fields returned by inputs() are indexed by screen order:
 * first name, email and password on sign up, and email then password on sign in.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.fragment.UpdatePasswordFragment;
import com.qualadex.android.fragment.WelcomeFragment;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.BackendClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The account jobs, from the launcher: welcome, sign up, sign in, forgot password, terms and
 * privacy, Google and Facebook, and the start-up work for a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * After clearing preferences, the start-up test points the app back at this rule's server.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * This is the application context the app itself reads, so the active user, preferences and
     * rows checked here are the app's own.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void welcomeShowsSocialProofAndOpensSignUpAndLogIn() {
        UserAccountActivity activity = TestBackend.launch();
        assertTrue(screen(activity) instanceof WelcomeFragment);
        assertEquals("Join the learners who study here every day", text(activity, R.id.social_text));

        click(activity.findViewById(R.id.sign_up));
        assertTrue(screen(activity) instanceof SignUpFragment);
        // Back returns to the welcome screen, and idling lets that pop finish before Log in is
        // tapped.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        click(activity.findViewById(R.id.log_in));
        assertTrue(screen(activity) instanceof SignInFragment);
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheMainScreen() {
        UserAccountActivity activity = openFromWelcome(R.id.sign_up);
        // The email is typed with capitals and a trailing space, and the stored email is expected
        // lowercased and trimmed.
        fill(activity, "Ada", "Ada@Example.com ", "correct horse");
        click(activity.findViewById(R.id.continue_button));

        // Two started activities are followed in turn, and the second one must be the main screen.
        Activity main = TestBackend.next(TestBackend.next(activity));
        assertEquals("com.qualadex.android.activity.MainActivity", main.getClass().getName());
        assertEquals("Ada", AssetHelper.loadUser(context, UserHelper.getActiveUser(context)).getFirstName());
        assertEquals("ada@example.com", AssetHelper.loadUser(context, UserHelper.getActiveUser(context)).getEmail());
    }

    @Test
    public void signUpMistakesShowTheirErrorAndSendNothing() throws Exception {
        UserAccountActivity activity = openFromWelcome(R.id.sign_up);
        List<TextInputEditText> inputs = inputs(activity);

        // An empty first name and an invalid email show their errors when the field is left.
        type(inputs.get(0), "");
        // Focusing the email field leaves the first-name field, which is what shows its Required
        // error. In the same way, focusing the password field next shows the email error.
        type(inputs.get(1), "ada@");
        assertEquals("Required", error(inputs.get(0)));
        type(inputs.get(2), "short");
        assertEquals("Please enter a valid email address", error(inputs.get(1)));
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());

        // A short password is refused on tap; nothing is sent.
        fill(activity, "Ada", "ada@example.com", "short");
        click(activity.findViewById(R.id.continue_button));
        assertEquals("Must be at least 8 characters", error(inputs.get(2)));
        // No activity was started, so the form did not move on.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A taken email: the server's refusal is shown and the buttons come back.
        createAccount("ada@example.com", "correct horse");
        fill(activity, "Ada", "ada@example.com", "another password");
        click(activity.findViewById(R.id.continue_button));
        TestBackend.waitFor(() -> "An account already uses this email".equals(ShadowToast.getTextOfLatestToast()));
        // The Google button is enabled again, which shows the form's buttons came back after the
        // refusal, and no user was signed in.
        assertTrue(activity.findViewById(R.id.google_button).isEnabled());
        assertNull(UserHelper.getActiveUser(context));
    }

    @Test
    public void signInPrefillsTheStoredEmailAndShowsTheRefusalOfAWrongPassword() {
        TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        // Action 100 opens the sign-in screen directly, as the next assertion checks.
        UserAccountActivity activity = Robolectric.buildActivity(UserAccountActivity.class,
                new Intent(context, UserAccountActivity.class).putExtra("key_user_action", 100)).setup().get();
        idle();
        assertTrue(screen(activity) instanceof SignInFragment);
        List<TextInputEditText> inputs = inputs(activity);
        // The email of the account made by signUp is prefilled.
        assertEquals("ada@example.com", inputs.get(0).getText().toString());

        type(inputs.get(1), "wrong password");
        click(activity.findViewById(R.id.continue_button));
        TestBackend.waitFor(() -> "The email or password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        type(inputs.get(1), "correct horse");
        // After the refused attempt, Continue is enabled again, so a second try is possible.
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
        click(activity.findViewById(R.id.continue_button));
        Intent splash = waitForStarted(activity);
        // The successful sign-in reaches the started intent as result code 200.
        assertEquals(200, splash.getIntExtra(context.getString(R.string.property_result_code), 0));
    }

    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        createAccount("ada@example.com", "correct horse");
        UserAccountActivity activity = openFromWelcome(R.id.log_in);
        // The email typed on the sign-in screen names the account whose password is reset. The
        // first field on the next screen is the new password.
        type(inputs(activity).get(0), "ada@example.com");
        click(activity.findViewById(R.id.forgot_password));
        assertTrue(screen(activity) instanceof UpdatePasswordFragment);

        TextInputEditText password = inputs(activity).get(0);
        type(password, "short");
        click(activity.findViewById(R.id.continue_button));
        assertEquals("Must be at least 8 characters", error(password));
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(password, "battery staple");
        click(activity.findViewById(R.id.continue_button));
        waitForStarted(activity);
        // This is checked directly against the server: the old password now gets 401 and the new
        // one gets 200.
        assertEquals(401, signIn("ada@example.com", "correct horse"));
        assertEquals(200, signIn("ada@example.com", "battery staple"));
    }

    @Test
    public void termsAndPrivacyOpenInTheBrowser() {
        UserAccountActivity activity = TestBackend.launch();
        click(activity.findViewById(R.id.privacy_policy));
        // Tapping Privacy starts an activity whose data is the policy URL.
        assertEquals("https://www.company.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity.findViewById(R.id.log_in));
        Spanned terms = (Spanned) ((TextView) activity.findViewById(R.id.terms_of_use)).getText();
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        // The first clickable span must cover exactly "Terms and Conditions", and it is then
        // clicked through its own onClick.
        assertEquals("Terms and Conditions", terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])).toString());
        links[0].onClick(activity.findViewById(R.id.terms_of_use));
        assertEquals("https://app.example/eula", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void googleAndFacebookAnswerThatSignInIsUnavailable() {
        UserAccountActivity activity = openFromWelcome(R.id.log_in);
        click(activity.findViewById(R.id.google_button));
        // The Google reply is awaited, while the Facebook message is checked right after the
        // click.
        TestBackend.waitFor(() -> "Google sign-in is unavailable on this device.".equals(ShadowToast.getTextOfLatestToast()));
        click(activity.findViewById(R.id.facebook_button));
        assertEquals("Facebook sign-in is unavailable on this device.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.google_button).isEnabled());
        assertNull(UserHelper.getActiveUser(context));
    }

    @Test
    public void startUpUploadsStatesThatComeBackAtTheNextStart() {
        TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        String user = UserHelper.getActiveUser(context);
        // A new sign-up starts with a study goal of 10.
        assertEquals(10, StudyGoalHelper.getUserStudyGoal(context));

        // A viewed state for topic 3 is stored locally, and the launch that follows is the
        // start-up that uploads it.
        ContentValues topicState = new ContentValues();
        topicState.put("user_id", user);
        topicState.put("topic_id", 3);
        topicState.put("status", "viewed");
        context.getContentResolver().insert(DatabaseContract.TopicStates.CONTENT_URI, topicState);
        TestBackend.launch();

        // A new install: the app's data is gone and the user signs in again.
        context.getContentResolver().delete(DatabaseContract.TopicStates.CONTENT_URI, "user_id = ?", new String[]{user});
        // With the rows deleted and preferences cleared, only the base URL is restored, so the
        // client still reaches the test server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear()
                .putString(BackendClient.PREF_BASE_URL, backend.server.baseUrl()).commit();
        TestBackend.signIn("ada@example.com", "correct horse");
        assertEquals(user, UserHelper.getActiveUser(context));
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.TopicStates.CONTENT_URI, null,
                "user_id = ? AND topic_id = 3 AND status = 'viewed'", new String[]{user}, null)) {
            // Exactly one matching row proves the state was downloaded again at sign-in, since the
            // local rows were deleted.
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void accountResultCodesRegenerateTheTodoListAndDecideTheOnboardingUpgrade() {
        Activity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        assertTrue(main.getIntent().getBooleanExtra(SplashActivity.EXTRA_SHOW_ONBOARDING_UPGRADE, false));
        String todoList = "pref_todo_list_main_" + UserHelper.getActiveUser(context);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains(todoList));

        // A plain start (no result code) leaves both alone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(todoList).commit();
        main = TestBackend.launch();
        // The default given here is true, so false means the extra was present and set to false.
        assertFalse(main.getIntent().getBooleanExtra(SplashActivity.EXTRA_SHOW_ONBOARDING_UPGRADE, true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(todoList));

        // Purchase order 0 in the product var skips the onboarding upgrade.
        ContentValues productVar = new ContentValues();
        // A purchase_order_id of 0 in the onboarding_upgrade_screen product var is what turns the
        // upgrade off.
        productVar.put("value", "{\"purchase_order_id\": 0}");
        context.getContentResolver().update(DatabaseContract.ProductVars.CONTENT_URI, productVar,
                "name = ?", new String[]{"onboarding_upgrade_screen"});
        main = TestBackend.launch(new Intent(context, SplashActivity.class)
                .putExtra(context.getString(R.string.property_result_code), 205));
        assertFalse(main.getIntent().getBooleanExtra(SplashActivity.EXTRA_SHOW_ONBOARDING_UPGRADE, true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains(todoList));
    }

    /**
     * Launches to the welcome screen and taps one of its buttons.
     */
    private UserAccountActivity openFromWelcome(int button) {
        UserAccountActivity activity = TestBackend.launch();
        click(activity.findViewById(button));
        return activity;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Focus is requested first, so the previously focused field loses focus and runs its
     * validation before the text changes.
     */
    private static void type(TextInputEditText input, String text) {
        input.requestFocus();
        input.setText(text);
        idle();
    }

    private static void fill(Activity activity, String firstName, String email, String password) {
        List<TextInputEditText> inputs = inputs(activity);
        type(inputs.get(0), firstName);
        type(inputs.get(1), email);
        type(inputs.get(2), password);
    }

    private static Object screen(UserAccountActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks up the parents to the enclosing TextInputLayout, which holds the error, and returns
     * null when no error is set.
     */
    private static String error(TextInputEditText input) {
        View parent = (View) input.getParent();
        while (!(parent instanceof TextInputLayout)) {
            parent = (View) parent.getParent();
        }
        CharSequence error = ((TextInputLayout) parent).getError();
        return (error != null) ? error.toString() : null;
    }

    /** The text fields of the screen, in their order on screen. */
    private static List<TextInputEditText> inputs(Activity activity) {
        List<TextInputEditText> inputs = new ArrayList<>();
        collect(activity.findViewById(R.id.fragment_container), inputs);
        return inputs;
    }

    /**
     * Walks the tree depth-first in child order, so the list follows the view tree's order.
     */
    private static void collect(View view, List<TextInputEditText> inputs) {
        if (view instanceof TextInputEditText) {
            inputs.add((TextInputEditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), inputs);
            }
        }
    }

    private static Intent waitForStarted(Activity activity) {
        // A one-element array lets the lambda keep the intent it polled, and the condition turns
        // true once an intent is found.
        Intent[] started = new Intent[1];
        TestBackend.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void createAccount(String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("first_name", "Ada");
        body.addProperty("email", email);
        body.addProperty("password", password);
        // The 201 status confirms that the server created the account.
        assertEquals(201, BackendClient.request(context, "POST", "users", null, body).code);
    }

    private int signIn(String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        // Returns the raw status code, so callers can compare it with 200 and 401.
        return BackendClient.request(context, "POST", "sessions", null, body).code;
    }
}
