package com.qualadex.android.model;

/**
 * Config JSON of an activity tracker widget. The transient fields are loaded from the ids
 * (ActivityTrackerViewModel).
 */
public class ActivityTrackerConfig {

    public int[] today_suggested_goals;
    /**
     * The questions the progress card starts (JSON quick_start_nav_item).
     */
    public NavigationItemAsset quickStartNavItem;
    public String rate_limit_questions_remaining_text;
    public String rate_limit_resume_button_text;
    public String rate_limit_unlock_button_text;
    /**
     * The categories the rate limit card starts questions from, one picked at random.
     */
    public int[] rate_limit_category_type_ids;
    /**
     * Resolved into rateLimitPurchaseOrderAsset; 0 when the JSON leaves it out.
     */
    public int rate_limit_purchase_order_id;
    public int rate_limit_background_attachment_id;

    /**
     * Transient: not part of the JSON; filled from the ids above.
     */
    public transient PurchaseOrderAsset rateLimitPurchaseOrderAsset;
    public transient AttachmentAsset rateLimitBackgroundAttachmentAsset;
    /**
     * True for a user without premium: the rate limit card replaces the progress card.
     */
    public transient boolean rateLimitVisible;
}
