package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A source the content is based on (e.g. a book), shown on its detail screen.
 */
public class ContentSourceAsset extends BaseAsset {

    private String name;
    /**
     * HTML text, filled from the description_html column.
     */
    private String descriptionHtml;
    private String featuredAttachmentUrl;
    private String previewAttachmentUrl;

    public ContentSourceAsset() {
    }

    /**
     * Each column fills the field of the same name in camel case.
     */
    public ContentSourceAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getFeaturedAttachmentUrl() {
        return featuredAttachmentUrl;
    }

    public String getPreviewAttachmentUrl() {
        return previewAttachmentUrl;
    }
}
