package com.qualadex.android.model;

/**
 * The texts and background of the social proof widget and its detail screen (widget config JSON).
 */
public class WidgetSocialProofConfig extends BaseAsset {

    /**
     * The names are the JSON keys as they stand, bgImageUrl included, so keep them.
     */
    public String bgImageUrl;
    public String social_proof_title;
    public String social_proof_description;
    public String social_proof_share_text;
    public String social_proof_header;
    public String social_proof_share_message;
}
