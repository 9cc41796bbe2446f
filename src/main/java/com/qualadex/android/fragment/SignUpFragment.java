/*
 * Builds the create-account form. It relies on BaseUserAccountFragment's shared email, password,
 * terms and third-party login setup, and adds a first-name field inflated from two nested
 * ViewStubs. Each field keeps an InputFieldState. The first-name watcher updates its own state and
 * calls enableAllButtons(true), which enables continue only when first name and email are VALID
 * and the password is not EMPTY. On continue, the password must also be VALID before first name,
 * email and password go to UserAccountActivity.signUp; otherwise the invalid-password error is
 * shown.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

public class SignUpFragment extends BaseUserAccountFragment {

    // Input views.
    private TextInputEditText mFirstNameInput;

    // Members.
    private InputFieldState mFirstNameState = InputFieldState.EMPTY;


    /**
     * Factory method to create a new instance of this fragment using the given parameters.
     *
     * @param navigationItemAsset the navigation item asset model.
     */
    public static SignUpFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void enableAllButtons(boolean enable) {
        // The continue button's state is set after the base call, so the field check below decides
        // it.
        super.enableAllButtons(enable);

        // Update button states based on the current field state.
        enable = enable
                && (mFirstNameState == InputFieldState.VALID)
                && (mEmailState == InputFieldState.VALID)
                && (mPasswordState != InputFieldState.EMPTY);
        // Example: enable is true, first name and email are VALID, and the password is INVALID.
        // The result is true, because INVALID is not EMPTY. Continue is enabled and the password
        // check moves to onContinueButtonClick.
        setContinueButtonEnabled(enable);
    }

    @Override
    public void onContinueButtonClick() {
        // Only a VALID password proceeds. In any other state the base click handling and the
        // sign-up call are skipped.
        if (mPasswordState == InputFieldState.VALID) {
            super.onContinueButtonClick();

            // Perform sign up.
            String firstName = getFieldText(mFirstNameInput);
            String email = getFieldText(mEmailInput);
            String password = getFieldText(mPasswordInput);
            ((UserAccountActivity) activityContext).signUp(firstName, email, password);

        } else {
            // Shows the password rule error on the password layout instead of signing up.
            setFieldError(mPasswordTextInputLayout, mErrorPasswordInvalid);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as the sign-in screen; the setup calls in onViewCreated decide which parts
        // appear.
        mainView = inflater.inflate(R.layout.fragment_user_accounts, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set up up arrow.
        setupUpArrow();

        // Set up change flow.
        setupChangeFlowLabel(R.string.have_an_account);
        // Switches to sign in, reversing SignInFragment's move to sign up with the slide
        // transitions swapped.
        setupChangeFlowAction(R.string.log_in, v -> {
            // Returns to sign in, the reverse of SignInFragment's USER_ACTION_SIGN_UP, with the
            // transitions swapped.
            onNavigate(UserAccountActivity.USER_ACTION_SIGN_IN,
                    R.transition.slide_top, R.transition.slide_bottom,
                    getString(R.string.event_tapped_i_have_account_from_sign_up));
        });

        // Set up title view.
        setupTitleView(R.string.create_account_screen_main_header_text, R.string.create_free_account);

        // Set up subtitle view.
        setupSubtitleView(R.string.create_account_screen_main_subheader_text);

        // Set up first name input.
        ViewStub firstNameHolder = view.findViewById(R.id.first_name_holder);
        // Inflating replaces the stub in the hierarchy, and a ViewStub can be inflated only once,
        // so this runs once per view creation.
        View firstNameHolderView = firstNameHolder.inflate();
        // Set up label.
        TextView firstNameLabel = firstNameHolderView.findViewById(R.id.label);
        firstNameLabel.setText(R.string.first_name);
        // Set up text input.
        final TextInputLayout firstNameTextInputLayout = firstNameHolderView.findViewById(R.id.text_input_layout);
        ViewStub firstNameInput = firstNameHolderView.findViewById(R.id.text_input);
        // The layout resource must be set before inflate() for the inner stub to become a
        // TextInputEditText.
        firstNameInput.setLayoutResource(R.layout.input_first_name);
        mFirstNameInput = (TextInputEditText) firstNameInput.inflate();
        mFirstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    mFirstNameState = InputFieldState.EMPTY;

                } else {
                    // Accepts one or more letters, whitespace, periods, commas, apostrophes or
                    // hyphens. "Mary-Ann" becomes VALID, "J3" becomes INVALID and "" is caught
                    // above as EMPTY.
                    mFirstNameState = (s.toString().matches("^[A-Za-z\\s.,'-]+$")) ? InputFieldState.VALID : InputFieldState.INVALID;
                }
                // Re-evaluates the continue button on every keystroke, using the new first-name
                // state.
                enableAllButtons(true);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Errors appear only when focus leaves: EMPTY shows the required error and INVALID shows
        // the first-name error. Gaining focus, or leaving with a VALID name, takes the normal
        // focused/unfocused styling.
        mFirstNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && (mFirstNameState == InputFieldState.EMPTY)) {
                setFieldError(firstNameTextInputLayout, mErrorFieldRequired);

            } else if (!hasFocus && (mFirstNameState == InputFieldState.INVALID)) {
                setFieldError(firstNameTextInputLayout, mErrorFirstNameInvalid);

            } else {
                setFieldFocused(firstNameTextInputLayout, mFirstNameInput, hasFocus);
            }
        });

        // Set up email input.
        setupEmailInput();
        // A custom end icon turns the email field's trailing icon into a help button.
        mEmailTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        mEmailTextInputLayout.setEndIconDrawable(R.drawable.ic_help);
        mEmailTextInputLayout.setEndIconOnClickListener(v -> {
            Analytics.trackEvent(getString(R.string.event_tapped_why_share_email));
            // The positive button has no listener, so tapping it just dismisses the dialog.
            new MaterialAlertDialogBuilder(activityContext)
                    .setTitle(R.string.ua_why_share_email)
                    .setMessage(R.string.ua_share_email_rationale)
                    .setPositiveButton(R.string.continue_button, null)
                    .show();
        });

        // Set up password input.
        setupPasswordInput();
        // Helper text stays under the field while typing, telling the user the password length
        // rule before any error appears.
        mPasswordTextInputLayout.setHelperText(getString(R.string.password_8_characters));
        mPasswordInput.setHint(R.string.create_a_password);

        // Set up terms of use.
        setupTermsOfUse();

        // Set up continue button.
        setupContinueButton(R.string.create_account_screen_action_button_text);

        // Set up third party login buttons.
        setupThirdPartyLoginButtons();
    }
}
