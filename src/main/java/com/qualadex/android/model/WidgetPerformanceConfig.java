package com.qualadex.android.model;

/**
 * Config JSON of a performance widget: the grouping or category type it reports on.
 */
public class WidgetPerformanceConfig {

    /**
     * A key missing from the JSON leaves its field 0.
     */
    public int grouping_id;
    public int category_type_id;
}
