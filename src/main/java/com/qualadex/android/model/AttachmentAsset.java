package com.qualadex.android.model;

import android.database.Cursor;

import java.util.HashMap;

/**
 * A file of the content (image, audio, video, document) with its URL, content type and, for
 * media, its duration in seconds.
 */
public class AttachmentAsset extends BaseAsset implements AssetAssociable {

    private String name;
    private String contentContentType;
    private String largeContentUrl;
    /**
     * Duration in seconds; 0 when the column is absent or NULL.
     */
    private int duration;
    /**
     * readCursor never fills this map; it starts empty.
     */
    private HashMap<String, String> sourceProperties = new HashMap<>();

    public AttachmentAsset() {
        // Set before readCursor runs, so a type column overrides it. A NULL type column leaves it
        // null.
        type = "Attachment";
    }

    public AttachmentAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public String getContentContentType() {
        return contentContentType;
    }

    public String getLargeContentUrl() {
        return largeContentUrl;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Analytics properties telling where the attachment was opened from.
     */
    public HashMap<String, String> getSourceProperties() {
        return sourceProperties;
    }
}
