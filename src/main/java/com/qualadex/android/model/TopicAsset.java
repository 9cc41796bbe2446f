/*
 * Models a topic read from a row, plus state the screens keep on it: whether it is expanded, its
 * loaded subtopics and a resolved primary associated asset. The static getPathAsList splits the
 * dotted path string into ids.
 */
package com.qualadex.android.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic (reading content). path lists the ids from the root topic down to this one, joined by
 * dots (e.g. "3.7.12").
 */
public class TopicAsset extends BaseAsset implements AssetAssociable {

    private String title;
    private String content;
    private int parentId;
    private String path;
    private String topicType;
    private int categoryId;
    private String categoryName;
    private String subTopicPath;
    private boolean expanded;
    private ArrayList<TopicAsset> subTopics = new ArrayList<>();
    /**
     * Transient, so Java serialization and Gson's default settings skip it. It stays null until
     * setAssetAssociablePrimary is called.
     */
    private transient AssetAssociable assetAssociablePrimary;
    /**
     * The primary associated asset, by type ("Topic", "Attachment") and id.
     */
    private String assetAssociationType;
    private int assetAssociationId;

    public TopicAsset() {
        // Set here so that a topic built by either constructor starts with type "Topic" before any
        // cursor is read.
        type = "Topic";
    }

    public TopicAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public static ArrayList<Integer> getPathAsList(String path) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(path)) {
            // split takes a regular expression, so the dot is escaped. "3.7.12" gives [3, 7, 12],
            // and null or "" gives an empty list. A segment like "3a" throws
            // NumberFormatException.
            for (String id : path.split("\\.")) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getParentId() {
        return parentId;
    }

    public String getPath() {
        return path;
    }

    public String getTopicType() {
        return topicType;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSubTopicPath() {
        return subTopicPath;
    }

    public void setSubTopicPath(String subTopicPath) {
        this.subTopicPath = subTopicPath;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Returns the live list, so callers add subtopics to this topic directly.
     */
    public List<TopicAsset> getSubTopics() {
        return subTopics;
    }

    public AssetAssociable getAssetAssociablePrimary() {
        return assetAssociablePrimary;
    }

    public String getAssetAssociationType() {
        return assetAssociationType;
    }

    public int getAssetAssociationId() {
        return assetAssociationId;
    }

    public void setAssetAssociablePrimary(AssetAssociable assetAssociablePrimary) {
        this.assetAssociablePrimary = assetAssociablePrimary;
    }
}
