package com.qualadex.android.model;

/**
 * The filter the user chose on a category list.
 */
public class FilterState extends BaseAsset {
}
