/*
 * Shows a detail screen of usage figures: a background image, title, description, four count rows
 * and a share button. The figures (SocialProofAsset) and the texts and image URL
 * (WidgetSocialProofConfig) are read in onCreate from the navigation asset's extra bundle under
 * the two public keys. Callers must put both there, because onCreateView and onResume read them
 * directly. Each count row is filled by setupDetailHolder, and the toolbar title is taken from the
 * config on every resume.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;

import java.text.NumberFormat;

public class SocialProofDetailsFragment extends BaseFragment {

    // Intent bundle keys.
    public static final String KEY_SOCIAL_PROOF_DATA = "key_social_proof_data";
    /**
     * Callers put the config and data parcelables into the navigation asset's extra bundle under
     * these keys, and onCreate reads them back.
     */
    public static final String KEY_SOCIAL_PROOF_CONFIG = "key_social_proof_config";

    private WidgetSocialProofConfig mSocialProofConfig;
    private SocialProofAsset mSocialProofData;


    /**
     * Factory method to create a new instance of this fragment using the given parameters.
     *
     * @param navigationItemAsset the navigation item asset model.
     * @return new {@link SocialProofDetailsFragment} instance.
     */
    public static SocialProofDetailsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        SocialProofDetailsFragment fragment = new SocialProofDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills one count row inside detailHolderView. The value is formatted for the default locale,
     * so 1234567 shows as "1,234,567" in US English. The divider is looked up on mainView, not on
     * the row, so mainView must already be inflated. Only the first row passes isTopItem as true.
     */
    private void setupDetailHolder(@NonNull View detailHolderView, @StringRes int labelResId, long value, boolean isTopItem) {
        // Set up label.
        TextView detailHolderLabel = detailHolderView.findViewById(R.id.label);
        detailHolderLabel.setText(labelResId);
        // Set up value.
        TextView detailHolderValue = detailHolderView.findViewById(R.id.value);
        detailHolderValue.setText(NumberFormat.getNumberInstance().format(value));
        // Set up divider.
        if (isTopItem) {
            mainView.findViewById(R.id.upper_divider).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, where the inherited navigationItemAsset is already
        // available. Both objects are kept in fields for onCreateView and onResume.
        Bundle extraBundle = navigationItemAsset.getExtraBundle();
        mSocialProofData = extraBundle.getParcelable(KEY_SOCIAL_PROOF_DATA);
        mSocialProofConfig = extraBundle.getParcelable(KEY_SOCIAL_PROOF_CONFIG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        mainView = inflater.inflate(R.layout.fragment_social_proof_details, container, false);

        // Background image.
        ImageView bgImage = mainView.findViewById(R.id.bg_image);
        // Glide loads the image asynchronously, so the view is returned before the picture
        // appears.
        Glide.with(activityContext).load(mSocialProofConfig.bgImageUrl).into(bgImage);

        // Title.
        TextView title = mainView.findViewById(R.id.title);
        title.setText(mSocialProofConfig.social_proof_title);

        // Description.
        TextView description = mainView.findViewById(R.id.description);
        description.setText(mSocialProofConfig.social_proof_description);

        // Members studying.
        setupDetailHolder(mainView.findViewById(R.id.members_studying),
                R.string.social_proof_members_studying_now,
                mSocialProofData.total_active_users_1h, true);

        // Total members.
        setupDetailHolder(mainView.findViewById(R.id.total_members),
                R.string.social_proof_total_members,
                mSocialProofData.total_active_users, false);

        // Questions answered today.
        setupDetailHolder(mainView.findViewById(R.id.answers_today),
                R.string.social_proof_questions_answered_today,
                mSocialProofData.total_questions_answered_24h, false);

        // Total questions answered.
        setupDetailHolder(mainView.findViewById(R.id.total_answers),
                R.string.social_proof_total_questions_answered,
                mSocialProofData.total_questions_answered, false);

        // Share message text.
        TextView shareButtonText = mainView.findViewById(R.id.share_button_text);
        // The share label comes from the config. The click handler on the following lines casts
        // activityContext to Activity for ShareHelper, so the host context must be an Activity.
        shareButtonText.setText(mSocialProofConfig.social_proof_share_text);

        // Share message button.
        mainView.findViewById(R.id.share_button).setOnClickListener(v ->
            ShareHelper.showSocialProofShareMessage((Activity) activityContext, mSocialProofConfig));

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume rather than once in onCreateView, so it is reapplied
        // whenever this fragment becomes active again.
        setToolbarTitle(mSocialProofConfig.social_proof_header);
    }
}
