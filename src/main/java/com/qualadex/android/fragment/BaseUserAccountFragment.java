package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.transition.TransitionInflater;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CustomClickableSpan;

/**
 * Base fragment for the user account screens.
 */
public abstract class BaseUserAccountFragment extends BaseFragment {

    /**
     * Bundle key shared by onNavigate, which writes it for the next screen, and onCreate, which
     * reads it; both must use this same constant.
     */
    private static final String KEY_ENTER_TRANSITION = "key_enter_transition";//$NON-NLS-1$

    /**
     * Enumerated type defining the possible input field states.
     */
    public enum InputFieldState {
        /**
         * The input field is empty.
         */
        EMPTY,

        /**
         * The input field has text which is invalid.
         */
        INVALID,

        /**
         * The input field has text which is valid.
         */
        VALID
    }

    /**
     * The continue {@link android.widget.Button} widget.
     */
    Button mContinueButton;

    /**
     * The {@link TextInputEditText} associated with the email field.
     */
    TextInputEditText mEmailInput;

    /**
     * The {@link TextInputLayout} associated with the email field.
     */
    TextInputLayout mEmailTextInputLayout;

    /**
     * Message displayed when a required field is empty.
     */
    String mErrorFieldRequired;

    /**
     * The bottom margin applied to a field to accommodate displaying the error text.
     */
    int mErrorFieldBottomMargin;

    /**
     * Message displayed when a password does not contain the minimum required characters.
     */
    String mErrorPasswordInvalid;

    /**
     * Message displayed when the email address is invalid.
     */
    String mErrorEmailInvalid;

    /**
     * Message displayed when the first name contains invalid characters.
     */
    String mErrorFirstNameInvalid;

    /**
     * The Facebook login {@link android.widget.Button} widget.
     */
    View mFacebookButton;

    /**
     * The Google login {@link android.widget.Button} widget.
     */
    View mGoogleButton;

    /**
     * Current state of the email field.
     */
    InputFieldState mEmailState = InputFieldState.EMPTY;

    /**
     * Current state of the password field.
     */
    InputFieldState mPasswordState = InputFieldState.EMPTY;

    /**
     * The {@link TextInputEditText} associated with the password field.
     */
    TextInputEditText mPasswordInput;

    /**
     * The {@link TextInputLayout} associated with the password field.
     */
    TextInputLayout mPasswordTextInputLayout;

    /**
     * Sets the text from a product variable when one resolves to non-empty text, rendered as
     * compact HTML; otherwise the layout's existing text is left untouched. A fallback of 0 means
     * no fallback string is passed.
     */
    private void setupTextViewWithPvar(@NonNull TextView textView, @StringRes int key,
                                       @StringRes int fallback) {
        String value = AssetHelper.loadProductVar(activityContext, getString(key),
                (fallback != 0) ? getString(fallback) : null);

        // An empty or null product value keeps whatever text the view already had rather than
        // blanking it.
        if (!TextUtils.isEmpty(value)) {
            textView.setText(Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT));
        }
    }

    /**
     * Enables or disables all the buttons for this screen.
     *
     * @param enabled true to enable all buttons; false to disable all buttons.
     */
    public void enableAllButtons(boolean enabled) {
        // The Facebook button is only looked up when Facebook login is enabled, so it can still be
        // null here.
        if (mFacebookButton != null) {
            mFacebookButton.setEnabled(enabled);
        }

        // Null until setupThirdPartyLoginButtons runs; screens that never call it have no Google
        // button.
        if (mGoogleButton != null) {
            mGoogleButton.setEnabled(enabled);
        }
    }

    /**
     * Returns the text for the provided {@link TextInputEditText} widget.
     *
     * @param textInputEditText the {@link TextInputEditText} widget to get the
     *                          text for.
     * @return the text for the provided {@link TextInputEditText} widget; or an
     * empty string.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public String getFieldText(@NonNull TextInputEditText textInputEditText) {
        // Retrieve the field text.
        Editable editable = textInputEditText.getText();
        // A null Editable is treated as empty text so callers never receive null.
        String fieldText = (editable != null) ?
                editable.toString() :
                "";

        // Perform trim logic.
        if (textInputEditText.equals(mEmailInput)) {
            fieldText = fieldText.toLowerCase().trim();
        }

        // Returns an empty string, never null, when the field has no text.
        return fieldText;
    }

    /**
     * Continue button clicked.
     */
    public void onContinueButtonClick() {
        // Hide the keyboard.
        Utils.hideKeyboard(activityContext, mContinueButton);

        // Disable all buttons on the screen.
        enableAllButtons(false);
    }

    /**
     * The error strings and margin are loaded here, before any view setup, because the focus and
     * text listeners read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // navigationItemAsset and activityContext are used below, so the base class must
        // initialise first.
        super.onCreate(savedInstanceState);

        // Load the error messages.
        mErrorFieldRequired = getString(R.string.ua_required);
        // Resource name aside, this is the message shown for invalid first-name characters.
        mErrorFirstNameInvalid = getString(R.string.ua_invalid_characters_found);
        mErrorEmailInvalid = getString(R.string.ua_email_invalid);
        // Must stay in step with the 8-character threshold in the password text watcher.
        mErrorPasswordInvalid = getString(R.string.ua_must_be_at_least_8_characters);
        // The margin added under a field while an error shows, so the error text does not overlap
        // the next view.
        mErrorFieldBottomMargin = getResources().getDimensionPixelSize(R.dimen.global_padding_medium);

        // Set the enter transition.
        int enterTransition = navigationItemAsset.getExtraBundle().getInt(KEY_ENTER_TRANSITION);
        // 0 means no transition was supplied, as on the first screen, which is not reached through
        // onNavigate.
        if (enterTransition != 0) {
            // Inflates the resource id that the previous screen passed through onNavigate.
            setEnterTransition(TransitionInflater.from(activityContext).inflateTransition(enterTransition));
        }
    }

    /**
     * Email input field focus changed.
     *
     * @param hasFocus true if the {@link TextInputEditText} has focus; false otherwise.
     */
    public void onEmailInputFocusChanged(boolean hasFocus) {
        // Errors are only shown once focus leaves the field; while the user is typing the error is
        // cleared instead.
        if (!hasFocus && (mEmailState == InputFieldState.EMPTY)) {
            setFieldError(mEmailTextInputLayout, mErrorFieldRequired);
        } else if (!hasFocus && (mEmailState == InputFieldState.INVALID)) {
            setFieldError(mEmailTextInputLayout, mErrorEmailInvalid);
        } else {
            // Reached whenever the field gains focus or is VALID; this clears any error.
            setFieldFocused(mEmailTextInputLayout, mEmailInput, hasFocus);
        }
    }

    /**
     * Switches to the user account fragment for the given user action.
     *
     * @param userAction      the user action for the next fragment.
     * @param exitTransition  the transition resource used when leaving this fragment.
     * @param enterTransition the transition resource used when entering the next fragment.
     * @param eventAction     the event action associated with the navigation
     *                        action.
     */
    public void onNavigate(int userAction, int exitTransition, int enterTransition, String eventAction) {
        // Switch fragments.
        setExitTransition(TransitionInflater.from(activityContext).inflateTransition(exitTransition));
        // The next asset is built from the current one, so its extras, including any prefilled
        // email, carry over to the next screen.
        NavigationItemAsset nextAsset = new NavigationItemAsset(activityContext, navigationItemAsset);
        // The next screen reads this key to decide which user action it performs.
        nextAsset.getExtraBundle().putInt("key_user_action", userAction);
        // Read back in the next fragment's onCreate to set its enter transition.
        nextAsset.getExtraBundle().putInt(KEY_ENTER_TRANSITION, enterTransition);
        // The email entered so far goes with it: the next screen prefills it, the password screen
        // sends it.
        if (mEmailInput != null) {
            nextAsset.getExtraBundle().putString("key_email", getFieldText(mEmailInput));
        }
        // The exit transition must be set before switching so that it applies to this fragment as
        // it leaves.
        setFragment(nextAsset);

        // Track event.
        Analytics.trackEvent(eventAction);
    }

    /**
     * Password input field focus changed.
     *
     * @param hasFocus true if the {@link TextInputEditText} has focus; false otherwise.
     */
    public void onPasswordInputFocusChanged(boolean hasFocus) {
        // Same focus-loss rule as the email field, with the password-length message.
        if (!hasFocus && (mPasswordState == InputFieldState.EMPTY)) {
            setFieldError(mPasswordTextInputLayout, mErrorFieldRequired);
        } else if (!hasFocus && (mPasswordState == InputFieldState.INVALID)) {
            setFieldError(mPasswordTextInputLayout, mErrorPasswordInvalid);
        } else {
            setFieldFocused(mPasswordTextInputLayout, mPasswordInput, hasFocus);
        }
    }

    /**
     * Enables or disables the continue button for this screen.
     *
     * @param enabled true to enable the button; false to disable the button.
     */
    public void setContinueButtonEnabled(boolean enabled) {
        // Null until setupContinueButton has been called.
        if (mContinueButton != null) {
            mContinueButton.setEnabled(enabled);
        }
    }

    /**
     * Display error message for unresolvable field issue.
     *
     * @param textInputLayout field TextInputLayout view.
     * @param errorMessage    error message displayed to user.
     */
    public void setFieldError(@NonNull TextInputLayout textInputLayout, @NonNull String errorMessage) {
        // The extra bottom margin is skipped when helper text is present, since the layout already
        // reserves space beneath the field.
        textInputLayout.setError(errorMessage);
        // Only add the bottom margin when no helper text already occupies the space below the
        // field.
        if (TextUtils.isEmpty(textInputLayout.getHelperText())) {
            ((ViewGroup.MarginLayoutParams) textInputLayout.getLayoutParams()).bottomMargin =
                    mErrorFieldBottomMargin;
        }
    }

    /**
     * Clears the existing error message and displays the keyboard if focused.
     *
     * @param textInputLayout  field TextInputLayout view.
     * @param textInputEditText field TextInputEditText view.
     * @param focused          true if the field is focused; false otherwise.
     */
    public void setFieldFocused(@NonNull TextInputLayout textInputLayout, @NonNull TextInputEditText textInputEditText,
                                boolean focused) {
        // Resets the margin to 0 unconditionally; this undoes the margin that setFieldError adds.
        textInputLayout.setError(null);
        ((ViewGroup.MarginLayoutParams) textInputLayout.getLayoutParams()).bottomMargin = 0;

        // The keyboard is only shown, never hidden, here; onContinueButtonClick hides it.
        if (focused) {
            Utils.showKeyboard(activityContext, textInputEditText);
        }
    }

    /**
     * Setups the change flow action {@link TextView} widget for this screen.
     *
     * @param changeFlowAction           value for the change flow action {@link
     *                                   TextView} widget.
     * @param onClickChangeFlowButtonTap {@link View.OnClickListener}
     *                                   associated with this screen.
     */
    public void setupChangeFlowAction(@StringRes int changeFlowAction,
                                      View.OnClickListener onClickChangeFlowButtonTap) {
        // Retrieve the widget.
        TextView tvChangeFlowAction = mainView.findViewById(R.id.change_flow_action);

        // Setup the widget.
        tvChangeFlowAction.setText(changeFlowAction);
        // A null listener leaves the label text with no click action.
        tvChangeFlowAction.setOnClickListener(onClickChangeFlowButtonTap);
    }

    /**
     * Setups the change flow label {@link TextView} widget for this screen.
     *
     * @param changeFlowLabel value for the change flow label {@link TextView} widget.
     */
    public void setupChangeFlowLabel(@StringRes int changeFlowLabel) {
        // Retrieve the widget.
        TextView tvChangeFlowLabel = mainView.findViewById(R.id.change_flow_label);

        // Setup the widget.
        tvChangeFlowLabel.setText(changeFlowLabel);
    }

    /**
     * Setups the continue {@link android.widget.Button} widget for this screen.
     *
     * @param continueButton value for the continue {@link android.widget.Button}
     *                       widget.
     */
    public void setupContinueButton(@StringRes int continueButton) {
        // Retrieve the widget.
        mContinueButton = mainView.findViewById(R.id.continue_button);

        // Setup the widget.
        mContinueButton.setOnClickListener(view -> onContinueButtonClick());
        // Passing 0 means no fallback, so the text set in the layout stays when the product
        // variable is empty.
        setupTextViewWithPvar(mContinueButton, continueButton, 0);
    }

    /**
     * Setups the email {@link TextInputEditText} widget for this screen.
     */
    public void setupEmailInput() {
        // Inflate the view stub.
        ViewStub viewStub = mainView.findViewById(R.id.email_holder);
        // A ViewStub can only be inflated once, so this method must run only once per view.
        View view = viewStub.inflate();

        // Retrieve the widgets.
        TextView tvLabel = view.findViewById(R.id.label);

        // Setup the label widget.
        tvLabel.setText(R.string.email_address);

        // Setup the input widget
        mEmailTextInputLayout = view.findViewById(R.id.text_input_layout);
        // The shared field layout holds a nested stub that is filled with the email-specific input
        // layout.
        ViewStub emailInputViewStub = view.findViewById(R.id.text_input);
        emailInputViewStub.setLayoutResource(R.layout.input_email);
        // The inflated layout's root must be a TextInputEditText, or this cast fails.
        mEmailInput = (TextInputEditText) emailInputViewStub.inflate();
        // Routes focus changes to the state-based error display.
        mEmailInput.setOnFocusChangeListener((v, hasFocus) -> onEmailInputFocusChanged(hasFocus));
        // The state is updated on every edit, but errors are only shown when focus is lost.
        mEmailInput.addTextChangedListener(new TextWatcher() {
            // Only the change notification is needed; beforeTextChanged does nothing.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Not implemented.
            }

            // Recomputes the state from the full current text, not from the changed range.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty → EMPTY; any text matching the Android email pattern → VALID; any other
                // text → INVALID.
                mEmailState = TextUtils.isEmpty(charSequence) ? InputFieldState.EMPTY : Patterns.EMAIL_ADDRESS.matcher(charSequence)
                        .matches() ? InputFieldState.VALID : InputFieldState.INVALID;

                // Any edit re-enables the buttons that onContinueButtonClick disabled.
                enableAllButtons(true);
            }

            // The state is already updated in onTextChanged, so nothing is done after the change.
            @Override
            public void afterTextChanged(Editable editable) {
                // Not implemented.
            }
        });

        // Prepopulate the email address if one was provided.
        String email = navigationItemAsset.getExtraBundle().getString("key_email");

        // Prefill only when the previous screen supplied a non-empty email.
        if (!TextUtils.isEmpty(email)) {
            // Posted to the field's queue, so the text watcher sets mEmailState after this call
            // returns.
            setEmailInputValue(email);
        }
    }

    /**
     * Setups the password {@link TextInputEditText} widget for this screen.
     */
    public void setupPasswordInput() {
        // Inflate the view stub.
        ViewStub viewStub = mainView.findViewById(R.id.password_holder);
        // Same single-inflation rule as the email stub.
        View view = viewStub.inflate();

        // Retrieve the widgets.
        TextView tvLabel = view.findViewById(R.id.label);

        // Setup the label widget.
        tvLabel.setText(R.string.password);

        // Setup the input widget
        mPasswordTextInputLayout = view.findViewById(R.id.text_input_layout);
        // The toggle mode must be set before the custom drawable, because setting the mode
        // replaces the end icon.
        mPasswordTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // Replaces the toggle's default icon; it keeps its show/hide behaviour.
        mPasswordTextInputLayout.setEndIconDrawable(R.drawable.ic_eye);
        // Same nested stub as the email field, filled with the password input layout.
        ViewStub passwordInputViewStub = view.findViewById(R.id.text_input);
        // The password input layout resource must be set before inflate is called.
        passwordInputViewStub.setLayoutResource(R.layout.input_password);
        // Cast requires the layout root to be a TextInputEditText.
        mPasswordInput = (TextInputEditText) passwordInputViewStub.inflate();
        // Routes focus changes to the password error display.
        mPasswordInput.setOnFocusChangeListener((v, hasFocus) -> onPasswordInputFocusChanged(hasFocus));
        // Tracks the password state on every edit, with an immediate clear once the length rule is
        // met.
        mPasswordInput.addTextChangedListener(new TextWatcher() {
            // Unused; the state is computed in onTextChanged.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Not implemented.
            }

            // The state is derived from the full current text on every change.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Saved so the error is cleared only on the transition into VALID, not on every
                // keystroke.
                InputFieldState previousState = mPasswordState;

                // Length rule: 0 characters → EMPTY, 1–7 → INVALID, 8 or more → VALID, e.g. "abc"
                // is INVALID.
                mPasswordState = TextUtils.isEmpty(charSequence) ? InputFieldState.EMPTY : (charSequence.length() <
                        8) ? InputFieldState.INVALID : InputFieldState.VALID;

                // Once the password becomes valid, clear the error shown for the field.
                if (mPasswordState == InputFieldState.VALID && previousState != mPasswordState) {
                    // Passing the current focus means the keyboard is only re-shown if the field
                    // is focused.
                    setFieldFocused(mPasswordTextInputLayout, mPasswordInput, mPasswordInput.hasFocus());
                }

                // Any edit re-enables the buttons after a disabled attempt.
                enableAllButtons(true);
            }

            // Unused; nothing needs doing after the change.
            @Override
            public void afterTextChanged(Editable editable) {
                // Not implemented.
            }
        });
        // Any editor action, such as the keyboard's done key, acts as a continue click.
        mPasswordInput.setOnEditorActionListener((v, actionId, event) -> {
            // Any editor action on the password field triggers continue, whatever the action id.
            onContinueButtonClick();
            // Returning true marks the action as consumed, so the default IME handling does not
            // run.
            return true;
        });
    }

    /**
     * Setups the subtitle {@link TextView} widget for this screen.
     *
     * @param subtitle value for the subtitle {@link TextView} widget.
     */
    public void setupSubtitleView(@StringRes int subtitle) {
        // Retrieve the widget.
        TextView tvSubtitle = mainView.findViewById(R.id.subtitle);
        // 0 fallback: the layout's subtitle is kept if the product variable is empty.
        setupTextViewWithPvar(tvSubtitle, subtitle, 0);
    }

    /**
     * Displays the terms and conditions and privacy policy links.
     */
    public void setupTermsOfUse() {
        // Logs method entry.
        Debug.v();

        // Retrieve terms of use text asset fields.
        String termsAndConditions = getString(R.string.terms_and_conditions);
        // The template joins the pieces with no separators, so any spacing must be inside the
        // string resources.
        String privacyPolicy = getString(R.string.privacy_policy);
        // Example: "By continuing you agree to the " + "Terms" + " and " + "Privacy" puts "Terms"
        // at index 30.
        String template = getString(R.string.by_continuing_you_agree_to_the) + termsAndConditions + getString(R.string.and) + privacyPolicy;

        // Build the text holding the links.
        SpannableString spannableString = new SpannableString(template);

        // Attach the clickable links.
        CustomClickableSpan termsAndConditionsSpan = new CustomClickableSpan(activityContext, R.color.mastery_blue_500, view -> {
            // Opens the terms page in a Custom Tab, passing the user-account source value.
            Utils.openUrlInCustomTabs(activityContext, "https://app.example/eula", activityContext.getString(R.string.value_user_account));
        });
        // indexOf finds the first occurrence, so the link lands on the wrong text if the lead-in
        // string already contains the link text.
        int termsAndConditionsStart = template.indexOf(termsAndConditions);
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at its edges.
        spannableString.setSpan(termsAndConditionsSpan, termsAndConditionsStart, termsAndConditionsStart + termsAndConditions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same handling as the terms link, opening the privacy page.
        CustomClickableSpan privacyPolicySpan = new CustomClickableSpan(activityContext, R.color.mastery_blue_500, view -> {
            // Same Custom Tab handling as the terms link, for the privacy page.
            Utils.openUrlInCustomTabs(activityContext, "https://app.example/privacy", activityContext.getString(R.string.value_user_account));
        });
        // First-occurrence lookup again; the privacy text must not appear earlier in the template.
        int privacyPolicyStart = template.indexOf(privacyPolicy);
        // Spans exactly the privacy-policy text.
        spannableString.setSpan(privacyPolicySpan, privacyPolicyStart, privacyPolicyStart + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Retrieve the widgets.
        TextView tvTermsOfUse = mainView.findViewById(R.id.terms_of_use);

        // Setup for click event.
        tvTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());

        // Setup the text view.
        tvTermsOfUse.setText(spannableString);
    }

    /**
     * Setups the Facebook and Google {@link android.widget.Button} widgets for this
     * screen.
     */
    public void setupThirdPartyLoginButtons() {
        // Logs method entry.
        Debug.v();

        // A one-time stub: calling this method twice fails.
        ViewStub viewStub = mainView.findViewById(R.id.third_party_login_holder);
        // Inflating adds the third-party buttons to mainView, where they are looked up below.
        viewStub.inflate();

        // Setup the Facebook and Google buttons.
        if (((UserAccountActivity) activityContext).isFacebookLoginEnabled()) {
            // Looked up only when Facebook login is enabled, so mFacebookButton stays null
            // otherwise.
            mFacebookButton = mainView.findViewById(R.id.facebook_button);
            // The Facebook button becomes visible only here, meaning the layout keeps it hidden by
            // default.
            mFacebookButton.setVisibility(View.VISIBLE);
            // Assumes the hosting activity is a UserAccountActivity; the cast fails otherwise.
            mFacebookButton.setOnClickListener(view -> {
                // Start the Facebook login process.
                ((UserAccountActivity) activityContext).startFacebookLogin();
            });
        }

        // Unlike Facebook, the Google button is always wired, whatever the configuration.
        mGoogleButton = mainView.findViewById(R.id.google_button);
        // Clicks go to the hosting UserAccountActivity to run the Google login.
        mGoogleButton.setOnClickListener(view ->
                // Start the Google login process.
                ((UserAccountActivity) activityContext).startGoogleLogin());
    }

    /**
     * Setups the title {@link TextView} widget for this screen.
     *
     * @param key      product variable holding the title.
     * @param fallback value for the title {@link TextView} widget when the variable is empty.
     */
    public void setupTitleView(@StringRes int key, @StringRes int fallback) {
        // Retrieve the widget.
        TextView tvTitle = mainView.findViewById(R.id.title);
        setupTextViewWithPvar(tvTitle, key, fallback);
    }

    /**
     * Setups the up arrow
     */
    public void setupUpArrow() {
        // Routes through the back dispatcher so that registered back callbacks run, as they would
        // for a system back.
        mainView.findViewById(R.id.up_arrow).setOnClickListener(view -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
    }

    /**
     * Sets the email field's text asynchronously; requires setupEmailInput to have run first.
     */
    public void setEmailInputValue(@NonNull String value) {
        // Posted, so the text is applied after pending layout work and the text watcher updates
        // mEmailState at that point.
        mEmailInput.post(() -> mEmailInput.setText(value));
    }
}
