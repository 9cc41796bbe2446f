/*
 * Runs the startup work behind the splash screen and returns a SplashResults that records which
 * screens to show next. loadData stores the launch arguments and intent Uri in fields before
 * starting the load, and doOperations reads those fields. doOperations rebuilds app singletons,
 * preloads welcome images, syncs state for a loaded user, acknowledges owned Play Billing
 * purchases through a connected client, and then sets the upgrade and onboarding flags. Billing
 * callbacks are bridged into the coroutine by billingClientAsyncOperation and attemptResume, which
 * resume a cancellable continuation at most once.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.preference.PreferenceManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.apptimize.Apptimize
import com.bumptech.glide.Glide
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.PurchaseHelper
import com.qualadex.android.PurchaseOrderHelper
import com.qualadex.android.QuestionnaireHelper
import com.qualadex.android.R
import com.qualadex.android.SplashResults
import com.qualadex.android.StudyGoalHelper
import com.qualadex.android.TodoListHelper
import com.qualadex.android.UserHelper
import com.qualadex.android.UserUtils
import com.qualadex.android.Utils
import com.qualadex.android.activity.UserAccountActivity
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.App
import com.qualadex.android.model.FlashcardStatus
import com.qualadex.android.model.PreferredPOConfig
import com.qualadex.android.model.UserAsset
import com.qualadex.android.sync.SyncUtils

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The dispatcher defaults to Dispatchers.IO and is passed to BaseViewModel, so a caller can supply
 * a different one.
 */
class SplashActivityViewModel(
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<SplashResults>(dispatcher) {
    /**
     * Launch arguments kept from loadData for doOperations, which reads the result code and the
     * reviews A/B flag from them; a null Bundle gives result code 0 and no extra delay.
     */
    private var args: Bundle? = null
    /**
     * Used only to decide whether the launch came from a deep link, which suppresses the upgrade
     * popup.
     */
    private var intentData: Uri? = null

    /**
     * Both fields are assigned before onLoadData so the work sees this launch's values; a later
     * call overwrites them, and leaving out intentData sets it back to null.
     */
    fun loadData(context: Context, args: Bundle?, intentData: Uri? = null) {
        this.args = args
        this.intentData = intentData
        onLoadData(context)
    }

    /**
     * Steps run in a fixed order: reset singletons, rebuild purchase orders, preload images, then
     * sync and billing for a loaded user, then upgrade decisions, then the optional delay. Flags
     * never set keep their SplashResults defaults.
     */
    override suspend fun doOperations(context: Context): SplashResults? {
        Debug.v()
        val startTime = System.currentTimeMillis()

        // Create results
        val results = SplashResults()

        // Destroying before getInstance makes the singleton rebuild from this context instead of
        // reusing an instance from an earlier launch.
        App.destroy()
        App.getInstance(context)

        // Same destroy-then-rebuild reset as for App above.
        FlashcardStatus.destroy()
        FlashcardStatus.getInstance(context)

        // Load user
        val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))

        // Setup sync account
        SyncUtils.setupSyncAccount(context)

        // Recreate purchase order data
        val preferredPOHelper = PurchaseOrderHelper.getInstance(context)
        // The same helper is fetched again in the upgrade checks to read expired purchase orders,
        // so rebuilding happens first.
        preferredPOHelper.recreateNow()

        // Restore the user for an app reset
        UserUtils.restoreUserForAppReset(context)

        // Check for background image in production vars - load if present
        val backgroundAttachmentId = AssetHelper.loadProductVar(
            context, context.getString(R.string.welcome_screen_background_attachment_id), 0
        )
        // The product var defaults to 0, which is treated as unset. submit() without a target only
        // starts a Glide load and does not wait for it, so the image is fetched ahead of the
        // welcome screen without blocking this work.
        if (backgroundAttachmentId != 0) {
            val backgroundAsset = AssetHelper.loadAttachment(context, backgroundAttachmentId)
            backgroundAsset?.largeContentUrl?.takeIf { it.isNotEmpty() }?.let {
                Glide.with(context).load(it).submit()
            }
        }

        // Check for logo in production vars - load if present
        val logoAttachmentId = AssetHelper.loadProductVar(
            context, context.getString(R.string.welcome_screen_logo_attachment_id), 0
        )
        // Same preload as the background image, for the logo attachment; a null asset or an empty
        // URL skips it.
        if (logoAttachmentId != 0) {
            val logoAsset = AssetHelper.loadAttachment(context, logoAttachmentId)
            logoAsset?.largeContentUrl?.takeIf { it.isNotEmpty() }?.let {
                Glide.with(context).load(it).submit()
            }
        }

        // Stays null when no active user can be loaded, and in that case the whole upgrade and
        // onboarding block below is skipped.
        var loadedUser: UserAsset? = null
        if (user != null) {
            // Only testers and previewers trigger a content sync; all loaded users get the state
            // upload and download.
            val shouldSyncOnStartup = (user.isTester || user.isPreviewer)
            Debug.v("shouldSyncOnStartup: %b", shouldSyncOnStartup)
            if (shouldSyncOnStartup) {
                // Sync content for testers and previewers on startup
                Debug.v("Starting sync")
                SyncUtils.syncContent()
            }

            // Upload states
            Debug.v("States upload started")
            // Upload runs before download, and both run before updateSyncLogic; the user is
            // reloaded afterwards because these steps may change the stored account.
            SyncUtils.uploadStatesNetworkRequest(context, user)
            Debug.v("States upload completed")

            // Download states
            Debug.v("States download started")
            SyncUtils.downloadStatesNetworkRequest(context, user)
            Debug.v("States download completed")

            // Update sync logic for future syncs
            SyncUtils.updateSyncLogic(context, user)

            // Reload user in case something changed
            val currentUser = UserHelper.getActiveUser(context)
            // Later steps read this reloaded asset, not the user loaded at the start.
            loadedUser = AssetHelper.loadUser(context, currentUser)
            if (loadedUser != null) {
                val resultCodeName = context.getString(R.string.property_result_code)
                // A null Bundle or a missing key gives 0, since Bundle.getInt returns 0 for an
                // absent key.
                val resultCode = args?.getInt(resultCodeName) ?: 0
                results.userAccountResultCode = resultCode
                val values = HashMap<String, String>()
                values[resultCodeName] = resultCode.toString()
                // Analytics receives the result code as a string plus the first name.
                values[context.getString(R.string.first_name)] = loadedUser.firstName

                // Tag user with result code and first name
                Analytics.identify(context, values)

                // Opt user out if opted out of AB Testing
                if (loadedUser.isABTestOptOut) {
                    // Only disables; nothing on this path turns A/B testing back on for users who
                    // have not opted out.
                    Apptimize.disable()
                }

                // Ensure user has valid study goal
                val userStudyGoal = StudyGoalHelper.getUserStudyGoal(context)
                // A goal of zero or below is replaced with 10.
                if (userStudyGoal <= 0) {
                    StudyGoalHelper.setUserStudyGoal(context, 10 /* Default */, false)
                }

                // Try to schedule study goal reminder notification
                StudyGoalHelper.schedulePushNotification(context)

                // The same three account results are checked again later to decide
                // showOnboardingUpgrade.
                if (results.userAccountResultCode == UserAccountActivity.RESULT_CODE_SIGNED_UP ||
                    results.userAccountResultCode == UserAccountActivity.RESULT_CODE_GOOGLE ||
                    results.userAccountResultCode == UserAccountActivity.RESULT_CODE_FACEBOOK) {
                    // Refresh the onboarding list for these account results
                    TodoListHelper.generateTodoList(context, "main", true)
                }

                Debug.v("Checking onboarding questionnaire")
                // Set only when the reloaded user is non-null.
                results.questionnaireNavigationItem = QuestionnaireHelper.getQuestionnaireNavigationItem(context, loadedUser)
            }

            // Acknowledge owned purchases
            val appType = App.getInstance(context).purchaseOrderTypeName
            Debug.v("appType: %s", appType)
            // A null client means the connection failed, and both acknowledgement steps are
            // skipped. Subscriptions are queried only when the app type is exactly "Subscription";
            // in-app purchases are queried for every app type.
            val billingClient = setupBillingClient(context)
            billingClient?.let {
                if (appType == "Subscription") {
                    // Suspends until the query callback resumes the continuation, so subscriptions
                    // finish before in-app purchases start.
                    acknowledgeSubscriptions(context, it)
                }
                acknowledgeInAppPurchases(context, it)
            }
        }

        if (loadedUser != null) {
            // Check for upgrade status
            val upgradeStatus = UserHelper.getUpgradeStatus(context)
            Debug.v("upgradeStatus: %s", upgradeStatus.status)
            // The two listed statuses skip all popup checks; any other status goes through the
            // first-day, session-interval and lapsed-subscription checks.
            when (upgradeStatus.status) {
                UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE,
                UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP -> {
                    // Do nothing
                }
                else -> {
                    Debug.v("User is free, checking for upgrade pop up requirements")
                    // Determine if first 24 hours -- show upgrade
                    val oneDay = TimeUnit.HOURS.toMillis(24)
                    // createdAt is in seconds. Example: created at 1,000,000 s gives 1,000,000,000
                    // ms; adding 86,400,000 ms ends the first-day window at 1,086,400,000 ms.
                    val accountCreated = loadedUser.createdAt * 1000 // convert to ms
                    val oneDayPeriod = accountCreated + oneDay
                    if (oneDayPeriod > System.currentTimeMillis()) {
                        Debug.v("User is in the first 24 hour period. Display upgrade screen")
                        results.showUpgrade = true
                    } else {
                        // Maybe show in every x number of sessions
                        val displayUpgradeSessionInterval = AssetHelper.loadProductVar(
                            context,
                            context.getString(R.string.display_upgrade_session_interval),
                            3
                        )
                        Debug.v("displayUpgradeSessionInterval: %d", displayUpgradeSessionInterval)
                        // Defaults to 3; a value of 0 or below turns off the session-interval
                        // popup.
                        if (displayUpgradeSessionInterval > 0) {
                            val sessionCountString = Analytics.getLocalyticsDimension(9)
                            Debug.v("sessionCountString: %s", sessionCountString)

                            // An empty or missing dimension counts as session 0.
                            val sessionCount = if (sessionCountString.isNullOrEmpty()) {
                                0
                            } else {
                                sessionCountString.toInt()
                            }
                            // With interval 3, session counts 0, 3 and 6 show the upgrade and 4
                            // does not; session 0 always shows it.
                            if (sessionCount % displayUpgradeSessionInterval == 0) {
                                Debug.v("Display upgrade screen")
                                results.showUpgrade = true
                            }
                        }
                    }

                    Debug.v("checking for lapsed trial/subscription")
                    val preferredPOHelper = PurchaseOrderHelper.getInstance(context)
                    // Only the first expired order whose type is "Subscription" matters; the flag
                    // is keyed by user id, so each user has their own preference, and apply()
                    // writes it asynchronously.
                    val expiredPurchaseOrders = preferredPOHelper.purchaseData.expiredPurchaseOrderAssets
                    for (expiredPurchaseOrderAsset in expiredPurchaseOrders) {
                        if (expiredPurchaseOrderAsset.purchaseOrderTypeName == "Subscription") {
                            // Set user config value on expired subscription
                            PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putBoolean(
                                    String.format(
                                        "pref_show_preferred_po_interested_user_config_%1\$s",
                                        loadedUser.id
                                    ),
                                    true
                                )
                                .apply()
                            // One expired subscription is enough to set the flag.
                            break
                        }
                    }

                    (context.applicationContext as com.qualadex.android.App).checkTimedUpgradePopupTest()
                }
            }

            Debug.v("checking for user sign up onboarding flow")
            // Runs for a loaded user whatever the upgrade status is.
            if (results.userAccountResultCode == UserAccountActivity.RESULT_CODE_SIGNED_UP ||
                results.userAccountResultCode == UserAccountActivity.RESULT_CODE_GOOGLE ||
                results.userAccountResultCode == UserAccountActivity.RESULT_CODE_FACEBOOK) {
                // Check for bypass setting
                Debug.v("checking for onboarding flow config")
                // Defaults to an empty string, which Gson parses to null.
                val onboardingPO = AssetHelper.loadProductVar(
                    context, context.getString(R.string.onboarding_upgrade_screen), ""
                )

                // Convert json to PreferredPOConfig
                val preferredPOConfig = Gson().fromJson<PreferredPOConfig>(onboardingPO, object : TypeToken<PreferredPOConfig>() {}.type)
                // showOnboardingUpgrade becomes false only when a config was parsed and its
                // purchase_order_id is 0; a missing or empty config leaves it true.
                Debug.v("preferredPOConfig: %s", preferredPOConfig)

                // If purchaseOrderId == 0, skip the upgrade screen
                results.showOnboardingUpgrade = !((preferredPOConfig != null) && (preferredPOConfig.purchase_order_id == 0))
            }
        }

        Debug.v("Checking for upgrade screen disabled flag")
        // Clears only showUpgrade, not showOnboardingUpgrade, and applies even when no user was
        // loaded.
        if (UserHelper.isUpgradeScreenPopupDisabled(context) || Utils.isDeeplinkUri(intentData)) {
            results.showUpgrade = false
        }

        Debug.v("showUpgrade: %b, showOnboardingUpgrade: %b", results.showUpgrade, results.showOnboardingUpgrade)

        // Wait before showing the main screen when the reviews A/B test is active
        val abTestReviews = args?.getBoolean("args_ab_test_reviews") ?: false
        // The delay applies only when the Bundle has args_ab_test_reviews set to true.
        val abTestReviewsStartDelay = if (abTestReviews) AB_TEST_REVIEWS_START_DELAY else 0L
        if (abTestReviewsStartDelay > 0) {
            // The delay is measured from startTime, so it pads the splash to 4000 ms in total.
            // Example: work took 1,500 ms, so it waits 2,500 ms; if the work took 4,000 ms or
            // more, delay gets zero or less and returns at once.
            val delayTime = abTestReviewsStartDelay - (System.currentTimeMillis() - startTime)
            delay(delayTime)
        }

        Debug.v("time: %dms", (System.currentTimeMillis() - startTime))
        return results
    }

    /**
     * Builds a client with pending purchases enabled and a purchase listener that does nothing,
     * then suspends until the connection reports a result. Returns the client only when setup
     * finished with response code OK, otherwise null.
     */
    private suspend fun setupBillingClient(context: Context): BillingClient? {
        Debug.v("Starting billing client")

        val billingClient: BillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener { _, _ -> }
            .build()

        // The lambda only starts the connection; the coroutine resumes when one of the listener
        // callbacks below calls attemptResume.
        val success = billingClientAsyncOperation { continuation: CancellableContinuation<Boolean> ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Any response code other than OK resumes with false.
                    attemptResume(continuation, billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnect after a successful setup finds the continuation already
                    // resumed, so attemptResume ignores it.
                    attemptResume(continuation, false)
                }
            })
        }

        return if (success) {
            billingClient
        } else {
            null
        }
    }

    /**
     * Wraps a callback-based billing call in a suspension. Only exceptions thrown while the
     * runnable itself runs are caught and turned into false; the runnable must call attemptResume
     * later or the coroutine stays suspended until cancelled.
     */
    private suspend fun billingClientAsyncOperation(runnable: (CancellableContinuation<Boolean>) -> Unit): Boolean
            = suspendCancellableCoroutine { continuation ->
        try {
            runnable.invoke(continuation)
        } catch (e: Exception) {
            Debug.v("BillingClient Error: %s", e)
            attemptResume(continuation, false)
        }
    }

    /**
     * The isActive check stops a second resume, or a resume after cancellation, which would
     * otherwise throw IllegalStateException.
     */
    fun attemptResume(continuation: CancellableContinuation<Boolean>, success: Boolean) {
        if (continuation.isActive) {
            continuation.resume(success)
        }
    }

    /**
     * Resumes with true after the query whatever the response code is, and the caller ignores the
     * Boolean; a failed query just processes no purchases.
     */
    private suspend fun acknowledgeSubscriptions(context: Context, billingClient: BillingClient) {
        billingClientAsyncOperation { continuation: CancellableContinuation<Boolean> ->
            Debug.v("Acknowledge owned subscriptions")
            val queryPurchasesParams = PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.SUBS)
            billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResultPurchaseQuery: BillingResult, purchases: List<Purchase?> ->
                if (billingResultPurchaseQuery.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        PurchaseHelper.processPurchase(context, billingClient, purchase, null, true)
                    }

                    // If subscriptions exist, update the free trial todo item states
                    if (!purchases.isEmpty()) {
                        // Runs when the OK query returned at least one subscription, whatever
                        // processPurchase did with it.
                        TodoListHelper.updateTodoListItemStatesForTodoItemType(context, "start_free_trial")
                    }
                }

                // All done querying purchases!
                attemptResume(continuation, true)
            }
        }
    }

    private suspend fun acknowledgeInAppPurchases(context: Context, billingClient: BillingClient) {
        billingClientAsyncOperation { continuation: CancellableContinuation<Boolean> ->
            Debug.v("Acknowledge owned in-app purchases")
            val queryPurchasesParams = PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.INAPP)
            billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResultPurchaseQuery: BillingResult, purchases: List<Purchase?> ->
                if (billingResultPurchaseQuery.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        PurchaseHelper.processPurchase(context, billingClient, purchase, null, true)
                    }
                }

                // All done querying purchases!
                attemptResume(continuation, true)
            }
        }
    }

    companion object {
        /**
         * Total minimum splash time in milliseconds when the reviews A/B test flag is set.
         */
        private const val AB_TEST_REVIEWS_START_DELAY = 4000L // 4 seconds
    }
}
