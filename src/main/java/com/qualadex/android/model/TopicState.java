/*
 * Holds one topic state with a settable topic id, status and creation time, so a caller can fill
 * in a new state before passing it on. Unlike the cursor-backed assets it has only the default
 * constructor.
 */
package com.qualadex.android.model;

/**
 * The active user's status of a topic (e.g. "viewed"), saved by AssetHelper.saveState.
 */
public class TopicState extends BaseAsset {

    private int topicId;
    private String status;
    private long mobileCreatedAt;

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getMobileCreatedAt() {
        return mobileCreatedAt;
    }

    public void setMobileCreatedAt(long mobileCreatedAt) {
        this.mobileCreatedAt = mobileCreatedAt;
    }
}
