package com.qualadex.android.model;

/**
 * What the question screen shows about a set of flashcards (counts and progress).
 */
public class FlashcardMetaDataAsset extends BaseAsset {
}
