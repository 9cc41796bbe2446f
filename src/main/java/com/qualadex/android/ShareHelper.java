/*
 * Shares the social proof message as plain text through the system chooser.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.qualadex.android.model.WidgetSocialProofConfig;

/**
 * Opens the system share sheet with a message.
 */
public class ShareHelper {

    public static void showSocialProofShareMessage(@NonNull Activity activity, @NonNull WidgetSocialProofConfig config) {
        Debug.v();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, config.social_proof_share_message);
        // The config's share message is the shared text and its share text is the chooser's title.
        activity.startActivity(Intent.createChooser(intent, config.social_proof_share_text));
    }
}
