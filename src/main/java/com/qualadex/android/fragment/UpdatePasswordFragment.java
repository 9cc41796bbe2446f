/*
 * Turns the shared user-account layout into a change-password screen: onViewCreated hides the flow
 * switch, subtitle and terms, then sets up the title, one password field and the continue button
 * through the base class. The button is enabled only when the base class allows it and the
 * password field is not empty. Continue hands the password to the host activity only when it is
 * valid, and otherwise shows the invalid-password error.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.NavigationItemAsset;

public class UpdatePasswordFragment extends BaseUserAccountFragment {
    public static UpdatePasswordFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        UpdatePasswordFragment fragment = new UpdatePasswordFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_user_accounts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupUpArrow();

        // Remove unused screen elements
        view.findViewById(R.id.change_flow_group).setVisibility(View.GONE);
        view.findViewById(R.id.subtitle).setVisibility(View.GONE);
        view.findViewById(R.id.terms_of_use).setVisibility(View.GONE);
        setupTitleView(R.string.update_password_screen_main_header_text, R.string.change_password);

        setupPasswordInput();
        mPasswordInput.setHint(R.string.create_new_password);

        setupContinueButton(R.string.update_password_action_button_text);
    }

    @Override
    public void enableAllButtons(boolean enabled) {
        super.enableAllButtons(enabled);
        // A non-empty but invalid password still enables the button, so the user gets the error on
        // click instead of a dead button.
        setContinueButtonEnabled(enabled && (mPasswordState != InputFieldState.EMPTY));
    }

    @Override
    public void onContinueButtonClick() {
        // The base click handling runs only for a valid password, before the password is handed to
        // the host, which must be a UserAccountActivity.
        if (mPasswordState == InputFieldState.VALID) {
            super.onContinueButtonClick();
            String password = getFieldText(mPasswordInput);
            ((UserAccountActivity) activityContext).updatePassword(password);
        } else {
            setFieldError(mPasswordTextInputLayout, mErrorPasswordInvalid);
        }
    }
}
