/*
 * A deck read by column name; readCursor sets no list field, so cards starts empty and stays so
 * unless the returned list is added to or the deck comes from JSON.
 */
package com.qualadex.android.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A deck of cards shown by the deck widget.
 */
public class DeckAsset extends BaseAsset {

    private String title;
    private String deckType;
    private int categoryId;
    private ArrayList<FlashcardAsset> cards = new ArrayList<>();

    public DeckAsset() {
    }

    public DeckAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getTitle() {
        return title;
    }

    public String getDeckType() {
        return deckType;
    }

    public ArrayList<FlashcardAsset> getCards() {
        return cards;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
