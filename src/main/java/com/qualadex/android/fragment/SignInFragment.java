package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

/**
 * Login screen built on the shared user account layout, with an email prefilled from the stored
 * active user and a forgot password link.
 */
public class SignInFragment extends BaseUserAccountFragment {

    // Child views.
    private TextView mForgotPassword;


    /**
     * Factory method to create a new instance of this fragment using the given parameters.
     *
     * @param navigationItemAsset the navigation item asset model.
     */
    public static SignInFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Continue needs a valid email but only a non-empty password; password rules are left to the
     * server on sign in.
     */
    @Override
    public void enableAllButtons(boolean enable) {
        super.enableAllButtons(enable);

        // Update button states based on the current field state.
        setContinueButtonEnabled(enable
                && (mEmailState == InputFieldState.VALID)
                && (mPasswordState != InputFieldState.EMPTY));
        // Runs after super, so mForgotPassword must already be set by onViewCreated before any
        // caller enables or disables buttons.
        mForgotPassword.setEnabled(enable);
    }

    @Override
    public void onContinueButtonClick() {
        super.onContinueButtonClick();

        // Perform sign in.
        String username = getFieldText(mEmailInput);
        // The trailing nulls pass no third party credentials, so this is a plain email and
        // password sign in.
        String password = getFieldText(mPasswordInput);
        ((UserAccountActivity) activityContext).signIn(username, password, null, null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_user_accounts, container, false);
        return mainView;
    }

    @Override
    public void onPasswordInputFocusChanged(boolean hasFocus) {
        // Only an empty password is flagged on blur; any non-empty text counts as acceptable here.
        if (!hasFocus && (mPasswordState == InputFieldState.EMPTY)) {
            setFieldError(mPasswordTextInputLayout, mErrorFieldRequired);

        } else {
            setFieldFocused(mPasswordTextInputLayout, mPasswordInput, hasFocus);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set up up arrow.
        setupUpArrow();

        // Set up change flow.
        setupChangeFlowLabel(R.string.dont_have_an_account);
        setupChangeFlowAction(R.string.sign_up, v -> {
            // Switches to the sign up flow; SignUpFragment uses USER_ACTION_SIGN_IN to come back,
            // and the slide directions are mirrored.
            onNavigate(UserAccountActivity.USER_ACTION_SIGN_UP,
                    R.transition.slide_bottom, R.transition.slide_top,
                    getString(R.string.event_tapped_sign_up_from_sign_in));
        });

        // Set up title view.
        setupTitleView(R.string.log_in_screen_main_header_text, R.string.log_in);

        // Set up subtitle view.
        setupSubtitleView(R.string.log_in_screen_main_subheader_text);

        // Set up email input.
        setupEmailInput();
        // Load email value from device.
        String activeUserId = UserHelper.getActiveUser(activityContext);
        UserAsset userAsset = AssetHelper.loadUser(activityContext, activeUserId);
        if (userAsset != null) {
            String userEmail = userAsset.getEmail();
            // The email is prefilled only for accounts with no Facebook or Google token, so users
            // who signed in through a third party are not shown an email field already filled in.
            if (!TextUtils.isEmpty(userEmail) && TextUtils.isEmpty(userAsset.getFacebookAuthenticationToken()) && TextUtils.isEmpty(userAsset.getGoogleAuthenticationToken())) {
                setEmailInputValue(userEmail);
            }
        }

        // Set up password input.
        setupPasswordInput();
        mPasswordInput.setHint(R.string.enter_your_password);

        // Set up forgot password button.
        mForgotPassword = view.findViewById(R.id.forgot_password);
        mForgotPassword.setVisibility(View.VISIBLE);
        mForgotPassword.setOnClickListener(v -> {
            onNavigate(UserAccountActivity.USER_ACTION_FORGOT_PASSWORD,
                    R.transition.slide_left, R.transition.slide_right,
                    getString(R.string.event_clicked_on_forgot_password));
        });

        // Set up terms of use.
        setupTermsOfUse();

        // Set up continue button.
        setupContinueButton(R.string.log_in_screen_action_button_text);

        // Set up third party login buttons.
        setupThirdPartyLoginButtons();
    }
}
