package com.qualadex.android.model;

/**
 * Config JSON of a checklist widget: the checklists it may show, first choice first.
 */
public class WidgetChecklistConfig {

    /**
     * First choice at index 0; null when the JSON lacks the key.
     */
    public int[] checklist_id_priority;
}
