/*
 * A dashboard widget read by column name; widget_type picks the widget and config keeps its JSON
 * as raw text for the caller to parse.
 */
package com.qualadex.android.model;

import android.database.Cursor;

/**
 * A widget of a dashboard; {@link #getConfig()} holds the widget type's JSON configuration.
 */
public class DashboardWidgetAsset extends BaseAsset {

    private String name;
    private String widgetType;
    private int navigationGroupId;
    private int dashboardId;
    /**
     * dashboardId and sortOrder can be filled from the cursor but have no getters here.
     */
    private int sortOrder;
    private String config;

    public DashboardWidgetAsset() {
    }

    public DashboardWidgetAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public int getNavigationGroupId() {
        return navigationGroupId;
    }

    public String getConfig() {
        return config;
    }
}
