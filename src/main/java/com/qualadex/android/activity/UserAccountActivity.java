/*
 * Hosts one account screen at a time and runs the sign-in, sign-up and password requests. Each
 * request builds a JSON body and goes through send, which calls the backend on a background
 * thread. On success, send stores the returned user and, back on the main thread, restarts the
 * splash in a fresh task with a result code. On failure it shows a message and re-enables the
 * screen's buttons. Facebook and Google sign-in end in the same signIn path, carrying their token
 * instead of a password.
 */
package com.qualadex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.JsonObject;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.fragment.BaseUserAccountFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.BackendClient;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the account screens (welcome, sign in, sign up, update password), chosen by the extra
 * {@link #KEY_USER_ACTION}, and sends their requests to the backend. A signed-in user goes back
 * to the splash screen with the account result code.
 */
public class UserAccountActivity extends AppCompatActivity {

    public static final String KEY_USER_ACTION = "key_user_action";//$NON-NLS-1$
    /**
     * Key of the email in the navigation item's extra bundle, read by updatePassword.
     */
    public static final String KEY_EMAIL = "key_email";//$NON-NLS-1$
    public static final String DESTINATION_USER_ACCOUNT = "user_account";//$NON-NLS-1$
    public static final int USER_ACTION_SIGN_IN = 100;
    public static final int USER_ACTION_SIGN_UP = 101;
    public static final int USER_ACTION_FORGOT_PASSWORD = 103;

    /** Account result codes handed to the splash screen. */
    public static final int RESULT_CODE_SIGNED_IN = 200;
    /**
     * signIn chooses among these result codes by which token it was given; signUp uses
     * RESULT_CODE_SIGNED_UP.
     */
    public static final int RESULT_CODE_SIGNED_UP = 202;
    public static final int RESULT_CODE_GOOGLE = 205;
    public static final int RESULT_CODE_FACEBOOK = 207;

    /**
     * One thread, so requests run one at a time in the order they were sent.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts request outcomes back to the main thread, where the screens and toasts are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);

        // Only on first creation; after recreation the fragment manager restores the screen that
        // was shown.
        if (savedInstanceState == null) {
            // The first screen: the welcome screen unless the intent names an action.
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination(DESTINATION_USER_ACCOUNT);
            if (getIntent().hasExtra(KEY_USER_ACTION)) {
                navigationItemAsset.getExtraBundle().putInt(KEY_USER_ACTION, getIntent().getIntExtra(KEY_USER_ACTION, 0));
            }
            // The first screen is not put on the back stack: back from it leaves the activity.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, FragmentFactory.getFragment(this, navigationItemAsset))
                    .commit();
        }

        // Success signs in with the Facebook token alone. Cancel passes no message, so no toast is
        // shown, but the buttons come back. An error shows the unavailable message.
        LoginManager.getInstance().registerCallback(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signIn(null, null, loginResult.getAccessToken(), null, null);
            }

            @Override
            public void onCancel() {
                onRequestFailed(null);
            }

            @Override
            public void onError(FacebookException error) {
                Debug.v("Facebook: %s", error.getMessage());
                onRequestFailed(getString(R.string.ua_facebook_sign_in_unavailable));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops new requests from being accepted; a request already running still finishes and may
        // post its outcome.
        mExecutor.shutdown();
    }

    /**
     * Always true.
     */
    public boolean isFacebookLoginEnabled() {
        return true;
    }

    public void startFacebookLogin() {
        Debug.v();
        // Asks only for the email permission; the outcome arrives in the callback registered in
        // onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    public void startGoogleLogin() {
        Debug.v();
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Silent sign-in shows no Google UI; if it does not succeed, only the unavailable message
        // is shown.
        GoogleSignIn.getClient(this, options).silentSignIn().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                // No password or Facebook token is passed, so signIn picks RESULT_CODE_GOOGLE.
                signIn(account.getEmail(), null, null, account.getIdToken(), account.getGivenName());
            } else {
                Debug.v("Google: %s", task.getException());
                onRequestFailed(getString(R.string.ua_google_sign_in_unavailable));
            }
        });
    }

    /**
     * Signs in with an email and password, or with a Facebook or Google token.
     */
    public void signIn(@Nullable String email, @Nullable String password, @Nullable String facebookToken,
                       @Nullable String googleToken, @Nullable String firstName) {
        // Null arguments are added as JSON null members, so all five keys are always in the body.
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("facebook_token", facebookToken);
        body.addProperty("google_token", googleToken);
        body.addProperty("first_name", firstName);
        // Facebook is checked first. A Facebook token gives 207 even if a Google token is also
        // set, a Google token alone gives 205, and neither gives 200.
        int resultCode = (facebookToken != null) ? RESULT_CODE_FACEBOOK :
                (googleToken != null) ? RESULT_CODE_GOOGLE : RESULT_CODE_SIGNED_IN;
        send("POST", "sessions", body, resultCode);
    }

    public void signUp(String firstName, String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("first_name", firstName);
        body.addProperty("email", email);
        body.addProperty("password", password);
        send("POST", "users", body, RESULT_CODE_SIGNED_UP);
    }

    /**
     * Sets a new password for the account of the email entered on the sign in screen (else the
     * stored user's), then signs in with it.
     */
    public void updatePassword(String password) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Needs the shown screen to have arguments; requireArguments throws when it has none.
        NavigationItemAsset navigationItemAsset = fragment.requireArguments().getParcelable("key_navigation_item_asset");
        String email = navigationItemAsset.getExtraBundle().getString(KEY_EMAIL);
        // A null or empty email falls back to the stored user's email; with no stored user, the
        // email is sent as JSON null.
        if (TextUtils.isEmpty(email)) {
            UserAsset userAsset = AssetHelper.loadUser(this, UserHelper.getActiveUser(this));
            email = (userAsset != null) ? userAsset.getEmail() : null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        send("PUT", "users/password", body, RESULT_CODE_SIGNED_IN);
    }

    private void send(String method, String path, JsonObject body, int resultCode) {
        // The network call runs off the main thread; results come back only through mHandler.
        mExecutor.execute(() -> {
            String error;
            try {
                BackendClient.Response response = BackendClient.request(this, method, path, null, body);
                if (response.isSuccessful()) {
                    // The user is stored before the main thread is told, so the splash started by
                    // onSignedIn finds an active user and opens the main screen.
                    UserHelper.setActiveUser(this, response.body.getAsJsonObject());
                    mHandler.post(() -> onSignedIn(resultCode));
                    return;
                }
                // A response that is not successful gives the backend's own error text.
                error = response.getError();
            } catch (IOException e) {
                Debug.v("request failed: %s", e);
                // Only an IOException maps to the server-unreachable message.
                error = getString(R.string.ua_server_unreachable);
            }
            // Copied into a final local because error is assigned on two paths and the lambda
            // needs a final value.
            String message = error;
            mHandler.post(() -> onRequestFailed(message));
        });
    }

    private void onSignedIn(int resultCode) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra(getString(R.string.property_result_code), resultCode);
        // Clearing the task removes this screen and everything below it, so back cannot return to
        // the account screens; the splash runs its start-up work again with the result code.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows why the request failed and re-enables the screen's buttons.
     */
    private void onRequestFailed(@Nullable String message) {
        // A null message (a cancelled Facebook login) shows no toast.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only screens that are BaseUserAccountFragment get their buttons re-enabled.
        if (fragment instanceof BaseUserAccountFragment) {
            ((BaseUserAccountFragment) fragment).enableAllButtons(true);
        }
    }
}
