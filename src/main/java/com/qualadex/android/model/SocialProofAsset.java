package com.qualadex.android.model;

/**
 * How many people use the app and answer questions (server JSON).
 */
public class SocialProofAsset extends BaseAsset {

    /**
     * Field names are the JSON keys, so renaming one stops it from parsing.
     */
    public long total_active_users_1h;
    public long total_active_users;
    public long total_questions_answered_24h;
    public long total_questions_answered;
}
