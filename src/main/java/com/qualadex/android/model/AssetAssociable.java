package com.qualadex.android.model;

/**
 * An asset that can be associated with another (e.g. a topic's primary topic or attachment).
 */
public interface AssetAssociable {
}
