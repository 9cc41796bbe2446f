package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A comment on an asset. path is the comment's id for a top level comment and "<top level id>.<id>"
 * for a reply to one;
 * createdAt in epoch seconds.
 */
public class DiscussionAsset extends BaseAsset {

    private String path;
    private String text;
    private String userName;
    /**
     * In seconds, so multiply by 1000 for a millisecond time. For example, 60 is one minute after
     * the epoch.
     */
    private long createdAt;
    private int sortOrder;
    private int parentId;
    private boolean topLevel;
    /**
     * View state only, changed through setExpanded.
     */
    private boolean expanded;
    private ArrayList<DiscussionAsset> replies = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ArrayList<DiscussionAsset> getReplies() {
        // JSON with an explicit null can leave this field null. Re-creating the list here means
        // callers never get null.
        if (replies == null) {
            replies = new ArrayList<>();
        }
        return replies;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }
}
