/*
 * Holds a signed-up user's profile, role flags and sign-in tokens, read from a users row by the
 * inherited readCursor. All fields are read-only from outside, since there are no setters.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A signed-up user. createdAt is in epoch seconds.
 */
public class UserAsset extends BaseAsset {

    private String email;
    private String firstName;
    private String classification;
    private int classificationId;
    private boolean tester;
    private boolean previewer;
    /**
     * Read through isABTestOptOut, whose capitalisation differs from the field name.
     */
    private boolean abTestOptOut;
    private long createdAt;
    private String facebookAuthenticationToken;
    private String googleAuthenticationToken;
    /**
     * The day of the user's test, in epoch seconds; 0 when not set.
     */
    private long testDate;

    /**
     * Leaves every number at 0, every boolean false and every string null, so testDate reads 0,
     * meaning not set, until a cursor fills it.
     */
    public UserAsset() {
    }

    public UserAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getClassification() {
        return classification;
    }

    public int getClassificationId() {
        return classificationId;
    }

    public boolean isTester() {
        return tester;
    }

    public boolean isPreviewer() {
        return previewer;
    }

    public boolean isABTestOptOut() {
        return abTestOptOut;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getFacebookAuthenticationToken() {
        return facebookAuthenticationToken;
    }

    public String getGoogleAuthenticationToken() {
        return googleAuthenticationToken;
    }

    public long getTestDate() {
        return testDate;
    }
}
