package com.qualadex.android.model;

/**
 * Config JSON of a start widget: where its questions come from.
 */
public class WidgetStartConfig {

    /**
     * A key missing from the JSON leaves its field 0.
     */
    public int start_category_id;
    public int grouping_id;
}
