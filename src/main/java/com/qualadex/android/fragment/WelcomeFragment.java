/*
 * Builds the welcome screen of the account flow from product variables: optional background and
 * logo images, a title and subtitle, an optional social-proof blurb, and links to sign-up, log-in
 * and two legal pages. Each setting is read through AssetHelper.loadProductVar with a 0, false or
 * null default, and the default leaves that part of the layout unchanged. Sign-up and log-in go
 * through the inherited onNavigate with an action constant, slide transitions and an analytics
 * event name, while the legal links open in custom tabs.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The welcome introduction fragment.
 */
@SuppressWarnings({"unused"})
public class WelcomeFragment extends BaseUserAccountFragment {

    /**
     * Creates a new fragment instance of this type.
     *
     * @return new fragment instance
     */
    public static WelcomeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        // Only the navigation item is passed; all other content comes from product variables in
        // onViewCreated.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged from onCreate, so it fires again whenever a fragment instance is created,
        // including after recreation.
        Analytics.trackEvent(getString(R.string.event_viewed_welcome_screen));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_welcome, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Background image
        {
            // The product variable holds an attachment id, with 0 meaning none is set; the image
            // loads only when the attachment exists and has a non-empty large content URL,
            // otherwise bg_image keeps its layout content.
            int attachmentId = AssetHelper.loadProductVar(activityContext, getString(R.string.welcome_screen_background_attachment_id), 0);
            if (attachmentId != 0) {

                AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(activityContext, attachmentId);
                if (attachmentAsset != null && !TextUtils.isEmpty(attachmentAsset.getLargeContentUrl())) {
                    ImageView imageView = view.findViewById(R.id.bg_image);
                    Glide.with(activityContext)
                            .load(attachmentAsset.getLargeContentUrl())
                            .into(imageView);
                }
            }
        }
        // Logo
        {
            // Same lookup as the background image, applied to the logo view.
            int attachmentId = AssetHelper.loadProductVar(activityContext, getString(R.string.welcome_screen_logo_attachment_id), 0);
            if (attachmentId != 0) {

                AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(activityContext, attachmentId);
                if (attachmentAsset != null && !TextUtils.isEmpty(attachmentAsset.getLargeContentUrl())) {
                    ImageView imageView = view.findViewById(R.id.logo);
                    Glide.with(activityContext)
                            .load(attachmentAsset.getLargeContentUrl())
                            .into(imageView);
                }
            }
        }

        // Title text
        setupTitleView(R.string.welcome_screen_main_header_text, 0);

        // Subtitle text
        setupSubtitleView(R.string.welcome_screen_main_subheader_text);

        // Social Proof [optional]
        {
            // Defaults to false, so the social-proof group shows unless the variable hides it;
            // when shown, null or empty HTML leaves social_text as laid out, and any other value
            // is parsed in compact HTML mode.
            boolean hideSocialProof = AssetHelper.loadProductVar(activityContext, getString(R.string.welcome_screen_hide_social_proof), false);
            if (hideSocialProof) {
                view.findViewById(R.id.social_group).setVisibility(View.GONE);
            } else {
                String html = AssetHelper.loadProductVar(activityContext, getString(R.string.welcome_screen_social_proof_text), null);
                if (!TextUtils.isEmpty(html)) {
                    TextView socialText = view.findViewById(R.id.social_text);
                    socialText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
                }
            }
        }

        // Sign Up
        view.findViewById(R.id.sign_up).setOnClickListener(v ->
                onNavigate(UserAccountActivity.USER_ACTION_SIGN_UP, R.transition.slide_left, R.transition.slide_right,
                        getString(R.string.event_tapped_sign_up_from_welcome)));

        // Log In
        view.findViewById(R.id.log_in).setOnClickListener(v ->
                onNavigate(UserAccountActivity.USER_ACTION_SIGN_IN, R.transition.slide_left, R.transition.slide_right,
                        getString(R.string.event_tapped_i_have_account_from_welcome)));

        // Privacy Policy
        view.findViewById(R.id.privacy_policy).setOnClickListener(v -> Utils.openUrlInCustomTabs(activityContext,
                "https://www.company.example/privacy", activityContext.getString(R.string.value_user_account)));

        // Terms of Use
        view.findViewById(R.id.terms_of_use).setOnClickListener(v -> Utils.openUrlInCustomTabs(activityContext,
                "https://www.company.example/eula", activityContext.getString(R.string.value_user_account)));
    }
}
