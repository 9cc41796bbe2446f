/*
 * Drives the upgrade screens through real app entry points under Robolectric, with TestBackend
 * supplying the signed-up user and the backend. Billing never answers, so the tests inject Play
 * objects themselves. product() turns JSON into ProductDetails through a non-public constructor,
 * and purchase() builds Purchase objects that are handed straight to onPurchasesUpdated. screen()
 * and page() idle the main looper and wait before reading the fragment managers, so they can be
 * called right after a click or a launch. Some tests change state before the splash runs, through
 * the content provider, the backend's stored user or a posted receipt, and then launch again to
 * see the effect.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.TestBackend;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.BackendClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The upgrade screens as a signed-up user reaches them: the splash's pop-up, the subscription
 * options and the tiered options. No Play Store answers here, so billing is unavailable; where a
 * test needs Play's product details or a purchase, it builds them itself as Play would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * These results carry only a response code and are handed to onPurchasesUpdated the way the
     * billing callback would pass them.
     */
    private static final BillingResult CANCELED = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
    private static final BillingResult OK = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK).build();

    @Test
    public void subscriptionOptionsShowThePlansWithTheOnboardingPlanPreselected() {
        FragmentActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        // Without setAppPurchaseOrderType, a new sign-up lands on the subscription options. The
        // cast fails the test if another screen opened.
        SubscriptionOptionsFragment screen = (SubscriptionOptionsFragment) screen(main);
        ViewGroup options = main.findViewById(R.id.options_holder);
        Button start = main.findViewById(R.id.start_btn);
        // Billing unavailable: no product details, no rows, nothing to buy.
        assertEquals(0, options.getChildCount());
        assertFalse(start.isEnabled());
        // The privacy and terms links are wired even while no plan can be shown.
        assertTrue(main.findViewById(R.id.privacy_policy).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.terms_conditions).hasOnClickListeners());

        answerProductDetails(screen);
        // Monthly, Yearly and Lifetime; Yearly (the onboarding plan) is preselected.
        assertEquals(3, options.getChildCount());
        // Each row title is the plan name, then the formatted price and its period in words: P1M
        // from answerProductDetails reads as "per month".
        assertEquals("Monthly: $9.99 per month", title(options.getChildAt(0)));
        assertEquals("Yearly: $59.99 per year", title(options.getChildAt(1)));
        // The selected state of status_view marks the chosen row. Yearly, at index 1, starts
        // selected.
        assertTrue(options.getChildAt(1).findViewById(R.id.status_view).isSelected());
        assertEquals("Become a Member", start.getText().toString());
        assertEquals("$59.99 per year, renewed automatically until you cancel in Google Play.",
                ((TextView) main.findViewById(R.id.billing_description)).getText().toString());

        // Choosing Monthly moves the selection. Monthly's details begin with a free P1W phase, so
        // the button and description switch to trial wording, with P1W shown as 7 days.
        options.getChildAt(0).performClick();
        assertFalse(options.getChildAt(1).findViewById(R.id.status_view).isSelected());
        assertEquals("Start Free 7-Day Trial", start.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.billing_description)).getText().toString()
                .startsWith("Free for 7 days, then $9.99 per month"));
        // logged looks for the analytics line written when a plan is selected.
        assertTrue(logged("Selected Subscription Type"));
    }

    @Test
    public void buyingWithoutPlayIsTrackedAndLeavesTheUserUnpaid() {
        FragmentActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        answerProductDetails((SubscriptionOptionsFragment) screen(main));
        // Clicking start tries to launch the purchase flow. Idling runs the work it posts before
        // the logs and state are checked.
        main.findViewById(R.id.start_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("Billing Service Launch Purchase Flow Response"));
        assertTrue(logged("Started Purchase Transaction"));
        // Without billing, the flow only logs its response: the screen stays, no purchased order
        // is stored and an upgrade is still available.
        assertTrue(screen(main) instanceof SubscriptionOptionsFragment);
        assertTrue(PurchaseOrderHelper.getInstance(main).getPurchaseData().purchasedPurchaseOrderAssets.isEmpty());
        assertEquals(UserHelper.UpgradeStatus.Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(main).status);
    }

    @Test
    public void closeLeavesTheUpgradeScreen() {
        FragmentActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        assertTrue(screen(main) instanceof SubscriptionOptionsFragment);
        main.findViewById(R.id.btn_close).performClick();
        // Idling runs the fragment transaction started by the close button.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen(main) instanceof BaseUpgradeFragment);
    }

    @Test
    public void billingResponsesOnlyAValidPurchaseMakesThePlanCurrent() throws Exception {
        FragmentActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        SubscriptionOptionsFragment screen = (SubscriptionOptionsFragment) screen(main);
        // The interested-user flag is stored per user, so its key ends with this id.
        String userId = UserHelper.getActiveUser(main);

        // Cancelled, and Play cannot be asked for recent purchases: the user is marked interested.
        screen.onPurchasesUpdated(CANCELED, null);
        // The default value is false, so this passes only once the cancel path has written true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean("pref_show_preferred_po_interested_user_config_" + userId, false));
        // A pending purchase and a product the app does not sell are not valid.
        screen.onPurchasesUpdated(OK, Collections.singletonList(purchase("subscription_monthly", 4)));
        screen.onPurchasesUpdated(OK, Collections.singletonList(purchase("other_app_product", 0)));
        // Neither purchase is recorded, and the activity result is still RESULT_CANCELED. The
        // valid purchase below changes it to RESULT_OK.
        assertFalse(logged("Recorded Purchase"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());

        // A paid purchase (this test's own) is recorded as a receipt; the app restarts from the
        // splash and the plan is the current one.
        screen.onPurchasesUpdated(OK, Collections.singletonList(purchase("subscription_monthly", 0)));
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The valid purchase restarts the app: the splash started from main is created again with
        // its intent.
        Activity splash = restartedSplash(main);
        FragmentActivity again = TestBackend.next(splash);
        assertEquals(UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(again).status);
        assertFalse(screen(again) instanceof BaseUpgradeFragment);
        PurchaseOrderAsset current = com.qualadex.android.SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(again);
        // The name and token come from the recorded receipt. purchase() builds the token as
        // "token-" plus the product id, so it reads token-subscription_monthly.
        assertEquals("Monthly", current.getName());
        assertEquals("token-subscription_monthly", current.getPurchaseToken());
    }

    @Test
    public void tieredOptionsPageTheTiersAboveTheOwnedOne() throws Exception {
        // This must run before sign-up so that the app row already carries Tiered Pricing when the
        // first screen reads it.
        setAppPurchaseOrderType("Tiered Pricing");
        FragmentActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        UpgradeOptionsPagerFragment pager = (UpgradeOptionsPagerFragment) screen(main);
        ViewPager2 pages = main.findViewById(R.id.pager);
        // The adapter and the first page's view must both exist before pages are counted or
        // buttons read.
        TestBackend.waitFor(() -> pages.getAdapter() != null && page(pager, 0) != null);
        // Nothing owned: Basic and Pro are offered; Play gives no price, so neither can be bought.
        assertEquals(2, pages.getAdapter().getItemCount());
        // Without product details, the buy button shows Not Available and is disabled.
        Button buy = page(pager, 0).mainView.findViewById(R.id.buy_button);
        assertEquals("Not Available", buy.getText().toString());
        assertFalse(buy.isEnabled());
        // With Play's price the tier can be bought.
        UpgradeOptionFragment basic = page(pager, 0);
        // The price is given in micros: 4990000 divided by 1,000,000 is 4.99, matching the
        // formatted $4.99 that the button then shows.
        basic.mPurchaseOrderAssets.get(0).setProductDetails(product("{\"productId\":\"tier_basic\",\"type\":\"inapp\","
                + "\"name\":\"Basic\",\"title\":\"Basic\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$4.99\","
                + "\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}}"));
        // The button text and enabled state are read only after this call has let the page take in
        // the new details.
        basic.onPurchaseInfoReady();
        assertEquals("$4.99", buy.getText().toString());
        assertTrue(buy.isEnabled());

        // Once Basic is owned (this test's own purchase), it comes first as the current version.
        basic.onPurchasesUpdated(OK, Collections.singletonList(purchase("tier_basic", 0)));
        FragmentActivity again = TestBackend.next(restartedSplash(main));
        UpgradeOptionsPagerFragment ownedPager = (UpgradeOptionsPagerFragment) screen(again);
        TestBackend.waitFor(() -> page(ownedPager, 0) != null);
        // Owning Basic still leaves two pages. The first is now the owned tier, so its buy button
        // is hidden.
        assertEquals(2, ((ViewPager2) again.findViewById(R.id.pager)).getAdapter().getItemCount());
        assertEquals(View.GONE, page(ownedPager, 0).mainView.findViewById(R.id.buy_button).getVisibility());
        // nrn_btn on the owned page leaves the pager once the looper runs the transaction.
        page(ownedPager, 0).mainView.findViewById(R.id.nrn_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen(again) instanceof UpgradeOptionsPagerFragment);
    }

    @Test
    public void splashPopUpDecision() throws Exception {
        TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        // A link opens the app: no pop-up, even in the first 24 hours.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qualadex.example/topics/1"),
                RuntimeEnvironment.getApplication(), SplashActivity.class);
        assertFalse(screen(TestBackend.launch(link)) instanceof BaseUpgradeFragment);
        // After the first day it shows on every third session only (this is the first).
        ageServerUser(2);
        assertFalse(screen(TestBackend.launch()) instanceof BaseUpgradeFragment);
        // Two more sessions make the next launch the third, which shows the subscription options.
        Analytics.startSession(RuntimeEnvironment.getApplication());
        Analytics.startSession(RuntimeEnvironment.getApplication());
        assertTrue(screen(TestBackend.launch()) instanceof SubscriptionOptionsFragment);
        // The content can turn it off.
        ContentValues disabled = new ContentValues();
        // A product var named disable_upgrade_screen_popup with the value "true" suppresses the
        // pop-up on the next launch.
        disabled.put("name", "disable_upgrade_screen_popup");
        disabled.put("value", "true");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseContract.ProductVars.CONTENT_URI, disabled);
        assertFalse(screen(TestBackend.launch()) instanceof BaseUpgradeFragment);
    }

    @Test
    public void expiredSubscriptionMarksTheUserInterested() throws Exception {
        TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        String userId = UserHelper.getActiveUser(RuntimeEnvironment.getApplication());
        // The receipt goes straight to the backend under the user's token, for purchase order 2,
        // with expires_at one minute (60000 ms) before now.
        JsonObject receipt = new JsonObject();
        receipt.addProperty("purchase_order_id", 2);
        receipt.addProperty("expires_at", System.currentTimeMillis() - 60000);
        BackendClient.request(RuntimeEnvironment.getApplication(), "POST", "users/" + userId + "/purchase_receipts",
                token(userId), receipt);
        String key = "pref_show_preferred_po_interested_user_config_" + userId;
        // The flag is unset before launch, so the launch itself must set it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false));
        FragmentActivity main = TestBackend.launch();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(key, false));
        // The expired receipt shows up as exactly one expired purchase order asset, and the
        // subscription options open.
        assertEquals(1, PurchaseOrderHelper.getInstance(main).getPurchaseData().expiredPurchaseOrderAssets.size());
        assertTrue(screen(main) instanceof SubscriptionOptionsFragment);
    }

    @Test
    public void privacyAndTermsLinksStayAboveTheBottomNavigation() {
        FragmentActivity main = TestBackend.signUp("Ada", "ada@example.com", "correct horse");
        answerProductDetails((SubscriptionOptionsFragment) screen(main));
        // Idling completes layout, so positions and heights are real.
        TestBackend.idle();
        // getLocationInWindow fills x and then y, so index 1 is the top edge.
        int[] navigation = new int[2];
        main.findViewById(R.id.bottom_navigation).getLocationInWindow(navigation);
        for (int id : new int[] {R.id.privacy_policy, R.id.terms_conditions}) {
            View link = main.findViewById(id);
            int[] at = new int[2];
            link.getLocationInWindow(at);
            // A link passes when it is shown and its bottom edge (top plus height) is at or above
            // the navigation's top. For example, a top of 1800 and a height of 48 need the
            // navigation to start at 1848 or lower.
            assertTrue(link.isShown() && at[1] + link.getHeight() <= navigation[1]);
        }
    }

    @Test
    public void aPaidAddOnOpensTheUpgradeScreenOnItsOwnPlan() {
        // The full app is started through the backend rule rather than signUp, because this test
        // taps its way through tabs.
        backend.start("Ada", "ada@example.com", "correct horse");
        backend.openTab("Practice");
        // Genetics Pack sells Yearly, Cell Biology Pack Monthly: each opens preselected.
        for (String[] pack : new String[][] {{"Genetics Pack", "Yearly: $59.99 per year"}, {"Cell Biology Pack", "Monthly: $9.99 per month"}}) {
            // The view found by its text may be a label inside the tab. Walking up the parents
            // reaches the clickable view that takes the tap.
            View tab = backend.waitForText("Catalog");
            while (!tab.isClickable()) {
                tab = (View) tab.getParent();
            }
            backend.tap(tab);
            View row = backend.waitForText(pack[0]);
            // Climbs from the pack's name to the row that holds its action button.
            while (row.findViewById(R.id.button_action) == null) {
                row = (View) row.getParent();
            }
            backend.tap(row.findViewById(R.id.button_action));
            answerProductDetails((SubscriptionOptionsFragment) backend.screen());
            // Finds the one selected status_view among the options. Its parent row's title names
            // the preselected plan.
            View selected = TestBackend.find(backend.main.findViewById(R.id.options_holder),
                    v -> v.getId() == R.id.status_view && v.isSelected()).get(0);
            assertEquals(pack[1], title((View) selected.getParent()));
            // Going back returns to the catalog for the next pack.
            backend.back();
        }
    }

    // Helpers

    /**
     * The screen in the main screen's container, once the tabs (loaded in the background) and
     * the splash's request opened one.
     */
    private static Fragment screen(FragmentActivity activity) {
        // The first tab and the splash's upgrade screen are committed together: let both land.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the container holds a fragment, then reads it again to return it.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles first so pending pager transactions run. It returns the child tagged "f" plus the
     * index only once that page has a view, and null otherwise, which keeps the callers' waitFor
     * conditions false.
     */
    private static UpgradeOptionFragment page(UpgradeOptionsPagerFragment pager, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment child : pager.getChildFragmentManager().getFragments()) {
            if (child instanceof UpgradeOptionFragment && child.getView() != null && ("f" + index).equals(child.getTag())) {
                return (UpgradeOptionFragment) child;
            }
        }
        return null;
    }

    private static String title(View option) {
        return ((TextView) option.findViewById(R.id.title)).getText().toString();
    }

    /**
     * The trailing space in the prefix stops one event name from matching a longer one. For
     * example, "Started Purchase" would not match a line for "Started Purchase Transaction".
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("event: " + event + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the screen's plans the product details Play would answer with (a monthly plan with a
     * 7-day free trial and a yearly plan), as its product query does.
     */
    private static void answerProductDetails(SubscriptionOptionsFragment screen) {
        // Plans are matched by their Play product id. Any other plan, such as Lifetime, gets no
        // details here.
        for (PurchaseOrderAsset order : screen.mPurchaseOrderAssets) {
            if (order.getGoogleProductId().equals("subscription_monthly")) {
                // The trial string ends with a comma, so it sits ahead of the base phase inside
                // pricingPhases. That gives a free P1W phase with recurrenceMode 2 for one cycle,
                // then the monthly price.
                order.setProductDetails(subscription("subscription_monthly", "Monthly", "$9.99", "P1M",
                        "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\","
                                + "\"billingPeriod\":\"P1W\",\"recurrenceMode\":2,\"billingCycleCount\":1},"));
            } else if (order.getGoogleProductId().equals("subscription_yearly")) {
                // An empty trial string leaves the yearly plan with only its base phase.
                order.setProductDetails(subscription("subscription_yearly", "Yearly", "$59.99", "P1Y", ""));
            }
        }
        // The screen builds its rows from the details set above only after this call; before it,
        // the options holder stays empty.
        screen.onPurchaseInfoReady();
    }

    /**
     * Builds a subs product with one offer on base plan "base" and offer token "offer-" plus the
     * id. Its last phase recurs with recurrenceMode 1 at the given formatted price, while
     * priceAmountMicros is 1000000 for every plan.
     */
    private static ProductDetails subscription(String id, String name, String price, String period, String trialPhase) {
        return product("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"name\":\"" + name + "\",\"title\":\"" + name
                + "\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"base\",\"offerIdToken\":\"offer-" + id + "\","
                + "\"offerTags\":[],\"pricingPhases\":[" + trialPhase + "{\"formattedPrice\":\"" + price + "\","
                + "\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"" + period + "\","
                + "\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}");
    }

    private static ProductDetails product(String json) {
        try {
            // The String constructor is not public, so it is looked up as a declared constructor
            // and made accessible. Any reflective failure becomes an AssertionError that fails the
            // test.
            Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A purchase as Play reports it; state 0 is paid, 4 pending.
     */
    private static Purchase purchase(String productId, int state) throws Exception {
        // purchaseTime is now, the token is "token-" plus the product id, and the purchase is not
        // yet acknowledged. The constructor's checked JSON exception is why the method throws
        // Exception.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.qualadex.android\",\"productIds\":[\""
                + productId + "\"],\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":false}", "signature");
    }

    /**
     * Waits for the verification after a purchase to restart the app from the splash.
     */
    private static Activity restartedSplash(Activity from) {
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes each intent from the queue as it returns it.
        Intent[] started = new Intent[1];
        TestBackend.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), started[0].getComponent().getClassName());
        // Creates and sets up the splash with the captured intent.
        return org.robolectric.Robolectric.buildActivity(SplashActivity.class, started[0]).setup().get();
    }

    private static void setAppPurchaseOrderType(String type) {
        ContentValues values = new ContentValues();
        // The update has no selection, so every app row gets the new type; App.destroy is called
        // after the write.
        values.put("purchase_order_type_name", type);
        RuntimeEnvironment.getApplication().getContentResolver().update(DatabaseContract.Apps.CONTENT_URI, values, null, null);
        App.destroy();
    }

    /**
     * Reads the per-user token saved under pref_authentication_token_ plus the id, or null if none
     * was saved.
     */
    private static String token(String userId) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_authentication_token_" + userId, null);
    }

    /**
     * Makes the backend's copy of the user (the one the splash downloads) as old as the given days.
     */
    @SuppressWarnings("unchecked")
    private void ageServerUser(int days) throws Exception {
        // The server's private users map is reached by reflection, and each user's created_at is
        // rewritten in seconds. For 2 days that is now minus 172800, and the long literal keeps
        // the product in long arithmetic.
        Field users = backend.server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        for (JsonObject user : ((Map<Integer, JsonObject>) users.get(backend.server)).values()) {
            user.addProperty("created_at", System.currentTimeMillis() / 1000 - days * 86400L);
        }
    }
}
