/*
 * Decides by content-type prefix which attachments the app handles, and turns the same prefix
 * table into an SQL condition so database queries and in-code checks agree.
 */
package com.qualadex.android;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.AttachmentAsset;

/**
 * Which attachment media the app plays or shows, and how they are named.
 */
public class MediaHelper {

    /**
     * Matching is by case-sensitive startsWith, so "application/pdf" is the only non-media type
     * accepted, and any type beginning with one of these prefixes passes.
     */
    private static final String[] SUPPORTED_MEDIA_TYPE_PREFIXES = {"audio/", "video/", "image/", "application/pdf"};

    public static boolean isSupportedMediaType(@Nullable String contentType) {
        if (contentType == null) return false;
        for (String prefix : SUPPORTED_MEDIA_TYPE_PREFIXES) {
            if (contentType.startsWith(prefix)) return true;
        }
        return false;
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@NonNull AttachmentAsset attachmentAsset) {
        String contentType = attachmentAsset.getContentContentType();
        // A null content type counts as neither audio nor video.
        return contentType != null && (contentType.startsWith("audio/") || contentType.startsWith("video/"));
    }

    /**
     * The attachment's name ("" when it has none).
     */
    @NonNull
    public static String getMediaTitle(@NonNull AttachmentAsset attachmentAsset) {
        return TextUtils.isEmpty(attachmentAsset.getName()) ? "" : attachmentAsset.getName();
    }

    /**
     * SQL condition keeping only supported attachments (no values: the prefixes are constants).
     */
    @NonNull
    public static String getCategoriesSupportedAttachmentsQuerySelection() {
        StringBuilder selection = new StringBuilder("(");
        // Example: the four prefixes give (attachments.content_content_type LIKE 'audio/%' OR …
        // LIKE 'application/pdf%'). The i > 0 check puts OR only between terms.
        for (int i = 0; i < SUPPORTED_MEDIA_TYPE_PREFIXES.length; i++) {
            if (i > 0) selection.append(" OR ");
            selection.append("attachments.content_content_type LIKE '").append(SUPPORTED_MEDIA_TYPE_PREFIXES[i]).append("%'");
        }
        return selection.append(")").toString();
    }
}
