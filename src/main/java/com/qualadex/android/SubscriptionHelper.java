package com.qualadex.android;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subscription plans: the active user's current plan, and the texts of a plan's Play pricing
 * (billing periods are ISO 8601 durations such as P1W, P1M, P1Y).
 */
public final class SubscriptionHelper {

    /**
     * Groups 1 to 4 are years, months, weeks and days, in that order. "P1M" fills only group 2,
     * and a time part such as "PT1H" does not match.
     */
    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private SubscriptionHelper() {
    }

    /**
     * The pricing of a subscription product: the offer bought (the first offer with a free trial,
     * else the base plan's), its recurring base phase and its free trial phase, if any. All stay
     * null for missing details or a one-time product.
     */
    public static class Details {
        @Nullable
        public final ProductDetails productDetails;
        @Nullable
        public String offerToken;
        @Nullable
        public ProductDetails.PricingPhase basePlanPricingPhase;
        @Nullable
        public ProductDetails.PricingPhase trialPricingPhase;

        public Details(@Nullable ProductDetails productDetails) {
            this.productDetails = productDetails;
            // Null details, or a product with no subscription offers, leave every field but
            // productDetails null.
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
            if (offers == null || offers.isEmpty()) {
                return;
            }
            // The first offer is the fallback when no offer has a trial and none lacks an offer
            // id.
            ProductDetails.SubscriptionOfferDetails chosen = offers.get(0);
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                // The first offer with a free phase wins and ends the loop.
                ProductDetails.PricingPhase trial = findTrial(offer);
                if (trial != null) {
                    chosen = offer;
                    trialPricingPhase = trial;
                    break;
                }
                // An offer with no offer id is the base plan. It is chosen unless a later offer
                // has a trial.
                if (offer.getOfferId() == null) {
                    chosen = offer;
                }
            }
            offerToken = chosen.getOfferToken();
            List<ProductDetails.PricingPhase> phases = chosen.getPricingPhases().getPricingPhaseList();
            // The last phase is taken as the recurring one, after any trial or intro phases.
            basePlanPricingPhase = phases.isEmpty() ? null : phases.get(phases.size() - 1);
        }

        @Nullable
        private static ProductDetails.PricingPhase findTrial(ProductDetails.SubscriptionOfferDetails offer) {
            for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                // Only a price of 0 micros counts as a trial, so a discounted intro phase does
                // not.
                if (phase.getPriceAmountMicros() == 0) {
                    return phase;
                }
            }
            return null;
        }
    }

    /**
     * The "Subscription" purchase order the active user holds an unexpired receipt of, carrying
     * the token of that purchase; null when the user has no subscription.
     */
    @Nullable
    public static PurchaseOrderAsset getCurrentlySubscribedPurchaseOrder(Context context) {
        // Returns the first "Subscription" order only. The data is as fresh as the last
        // recreateNow.
        for (PurchaseOrderAsset purchaseOrderAsset : PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedPurchaseOrderAssets) {
            if ("Subscription".equals(purchaseOrderAsset.getPurchaseOrderTypeName())) {
                PurchaseReceiptAsset receipt = AssetHelper.loadPurchaseReceiptCatalog(context, purchaseOrderAsset.getId(), true);
                if (receipt != null) {
                    // The token is set on the object held in the purchase data, so other readers
                    // of that list see it too.
                    purchaseOrderAsset.setPurchaseToken(receipt.getPurchaseToken());
                }
                // Returned even when no receipt is found; it then carries no token.
                return purchaseOrderAsset;
            }
        }
        return null;
    }

    /**
     * True when the plan does not renew by itself: a one-time product (no base plan) or a
     * prepaid plan.
     */
    public static boolean isNonRenewingSubscription(@Nullable ProductDetails.PricingPhase basePlan) {
        return basePlan == null || basePlan.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING;
    }

    /**
     * The length of the free trial in days (months count 30 days, years 365).
     */
    public static int getTrialDays(ProductDetails.PricingPhase trialPricingPhase) {
        // The billing period times the cycle count, with the count at least 1. For example, P1W
        // over 2 cycles is 14 days and P1M is 30. An unparsable period gives 0.
        return getDays(trialPricingPhase.getBillingPeriod()) * Math.max(1, trialPricingPhase.getBillingCycleCount());
    }

    /**
     * The plan's row title: its name and price per period (e.g. "Yearly: $59.99 per year"); the
     * one-time price for a one-time product; empty without product details.
     */
    public static String getSubscriptionPeriodText(Context context, Details details) {
        ProductDetails productDetails = details.productDetails;
        if (productDetails == null) {
            return "";
        }
        String price;
        if (details.basePlanPricingPhase != null) {
            ProductDetails.PricingPhase basePlan = details.basePlanPricingPhase;
            // A non-renewing plan reads "for" a period and a renewing one "per" period.
            price = context.getString(isNonRenewingSubscription(basePlan) ? R.string.subscription_price_for_period
                    : R.string.subscription_price_per_period, basePlan.getFormattedPrice(), getPeriodText(context, basePlan.getBillingPeriod()));
        } else if (productDetails.getOneTimePurchaseOfferDetails() != null) {
            price = context.getString(R.string.subscription_price_one_time, productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        } else {
            // Reached when there is no base phase and no one-time offer: only the name is shown.
            return productDetails.getName();
        }
        return context.getString(R.string.subscription_period_text, productDetails.getName(), price);
    }

    /**
     * Tells under the start button what an auto-renewing plan costs and when it is charged.
     */
    public static void setRenewingBillingDescription(Context context, TextView textView, Details details) {
        ProductDetails.PricingPhase basePlan = details.basePlanPricingPhase;
        // Clears the text so no description from an earlier plan stays.
        if (basePlan == null) {
            textView.setText(null);
            return;
        }
        String price = context.getString(R.string.subscription_price_per_period, basePlan.getFormattedPrice(),
                getPeriodText(context, basePlan.getBillingPeriod()));
        if (details.trialPricingPhase != null) {
            textView.setText(context.getString(R.string.subscription_renewing_trial_description, getTrialDays(details.trialPricingPhase), price));
        } else {
            textView.setText(context.getString(R.string.subscription_renewing_description, price));
        }
    }

    /**
     * "month", "3 months", "year"... for an ISO 8601 billing period.
     */
    private static String getPeriodText(Context context, String billingPeriod) {
        // A null or unparsable period is returned as it stands.
        Matcher matcher = PERIOD.matcher(billingPeriod != null ? billingPeriod : "");
        if (matcher.matches()) {
            int[] units = {R.plurals.subscription_period_years, R.plurals.subscription_period_months,
                    R.plurals.subscription_period_weeks, R.plurals.subscription_period_days};
            for (int i = 0; i < units.length; i++) {
                // Only the first unit present is used, so "P1Y6M" reads as one year.
                if (matcher.group(i + 1) != null) {
                    int count = Integer.parseInt(matcher.group(i + 1));
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument.
                    return context.getResources().getQuantityString(units[i], count, count);
                }
            }
        }
        return billingPeriod;
    }

    private static int getDays(String billingPeriod) {
        Matcher matcher = PERIOD.matcher(billingPeriod != null ? billingPeriod : "");
        if (!matcher.matches()) {
            return 0;
        }
        // Approximate days per unit. For example, "P1Y2W" gives 365 + 14 = 379.
        int[] days = {365, 30, 7, 1};
        int total = 0;
        for (int i = 0; i < days.length; i++) {
            if (matcher.group(i + 1) != null) {
                total += Integer.parseInt(matcher.group(i + 1)) * days[i];
            }
        }
        return total;
    }
}
