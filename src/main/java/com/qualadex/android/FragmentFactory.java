/*
 * Turns a navigation item into the screen that shows it and puts that screen in the host activity.
 * setFragment is the usual entry point: it sends case-study destinations to their own activity,
 * and otherwise asks getFragment for a fragment chosen by the item's destination string and hands
 * a non-null result to showFragment. getFragment reads the item's extra bundle to choose between
 * variants and loads assets through AssetHelper. Some branches return no fragment and act on their
 * own, such as opening an attachment in another app. showUpgradeScreen builds an "upgrade" item,
 * fills its extras and sends it down the same path, where getUpgradeFragment reads those extras
 * back.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.model.WidgetSocialProofConfig;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.fragment.UserProfileCatalogFragment;
import com.qualadex.android.fragment.UserProfileFragment;
import com.qualadex.android.fragment.TabbedInnerFragment;
import com.qualadex.android.fragment.SocialProofDetailsFragment;
import com.qualadex.android.fragment.LibraryListFragment;
import com.qualadex.android.fragment.LibraryFragment;
import com.qualadex.android.fragment.DiscussionsListFragment;
import com.qualadex.android.fragment.ContentSourceFragment;
import com.qualadex.android.fragment.CatalogPageFragment;
import com.qualadex.android.fragment.CatalogFragment;
import com.qualadex.android.fragment.AttachmentsListFragment;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.fragment.CategoriesHeaderFragment;
import com.qualadex.android.fragment.SearchResultsFragment;
import com.qualadex.android.fragment.ChecklistFragment;
import com.qualadex.android.fragment.CustomQuizBuilderFragment;
import com.qualadex.android.fragment.CustomQuizListFragment;
import com.qualadex.android.fragment.DashboardFragment;
import com.qualadex.android.activity.InteractiveCaseStudyActivity;
import com.qualadex.android.fragment.AssetPagerFragment;
import com.qualadex.android.fragment.BaseFragment;
import com.qualadex.android.fragment.ExhibitFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.fragment.ModuleSectionFragment;
import com.qualadex.android.fragment.NavigationFragment;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.fragment.UpdatePasswordFragment;
import com.qualadex.android.fragment.WelcomeFragment;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.StudyGoalFragment;
import com.qualadex.android.fragment.SubscriptionOptionsFragment;
import com.qualadex.android.fragment.UpgradeOptionsPagerFragment;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Navigation: builds the screen of a navigation item from its navigation destination and shows it
 * in the host activity's container (view id R.id.fragment_container), keeping the back stack.
 */
public final class FragmentFactory {

    /**
     * Extra holding the questions handed to setFragment with a flashcard list.
     */
    public static final String EXTRA_FLASHCARDS = "extra_flashcards";
    /**
     * Extra of a "module_section" item: whether it shows the section's completion page (a seed
     * row names it as its extra source).
     */
    public static final String EXTRA_COMPLETION_PAGE = "extra_completion_page";
    /**
     * Extras of the upgrade screen item: the purchase order to offer and the preferred order's
     * configuration.
     */
    public static final String EXTRA_PURCHASE_ORDER = "extra_purchase_order";
    /**
     * Read only by getUpgradeFragment, and only when no purchase order came in
     * EXTRA_PURCHASE_ORDER; its purchase_order_id then picks the order to pass on.
     */
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG = "key_extra_preferred_po_config";

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private FragmentFactory() {
    }

    /**
     * The screen of the navigation item, or null (logged) when its destination has no screen.
     */
    @Nullable
    public static Fragment getFragment(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        String destination = navigationItemAsset.getNavigationDestination();
        // This is logged before the null check below, so a missing destination shows as "null"
        // here.
        Debug.v("destination: %s, resourceId: %d", destination, navigationItemAsset.getResourceId());
        // A switch on a null String throws NullPointerException. "" matches no case, so an item
        // without a destination ends in default, is logged and yields null.
        if (destination == null) {
            destination = "";
        }
        switch (destination) {
            // getInt returns 0 when key_user_action is absent, so an item without it takes the
            // default branch.
            case UserAccountActivity.DESTINATION_USER_ACCOUNT:
                // The account screens, by the extra key_user_action: 100 sign in, 101 sign up,
                // 103 forgot password (the password screen); none: the signed-in user's account
                // screen (where the test date is kept), else the welcome screen.
                switch (navigationItemAsset.getExtraBundle().getInt(UserAccountActivity.KEY_USER_ACTION)) {
                    case UserAccountActivity.USER_ACTION_SIGN_IN:
                        return SignInFragment.newInstance(navigationItemAsset);
                    case UserAccountActivity.USER_ACTION_SIGN_UP:
                        return SignUpFragment.newInstance(navigationItemAsset);
                    case UserAccountActivity.USER_ACTION_FORGOT_PASSWORD:
                        return UpdatePasswordFragment.newInstance(navigationItemAsset);
                    default:
                        // A stored user record for the active user counts as signed in; a null
                        // result sends the user to the welcome screen.
                        if (AssetHelper.loadUser(context, UserHelper.getActiveUser(context)) != null) {
                            return UserProfileFragment.newInstance(navigationItemAsset);
                        }
                        return WelcomeFragment.newInstance(navigationItemAsset);
                }
            case "library":
                return LibraryFragment.newInstance(navigationItemAsset);
            case "library_list":
                return LibraryListFragment.newInstance(navigationItemAsset);
            case "catalog":
                return CatalogFragment.newInstance(navigationItemAsset);
            case "catalog_page":
                return CatalogPageFragment.newInstance(navigationItemAsset);
            case "user_profile_catalog":
                // getParcelable returns null when the catalog extra is missing, and that null is
                // passed on as it is. The user is loaded the same way as in the account case.
                return UserProfileCatalogFragment.newInstance(navigationItemAsset,
                        navigationItemAsset.getExtraBundle().getParcelable(UserProfileCatalogFragment.KEY_CATALOG),
                        AssetHelper.loadUser(context, UserHelper.getActiveUser(context)));
            case "social_proof":
                Bundle extras = navigationItemAsset.getExtraBundle();
                // Only the config key is tested. When the caller supplied a config, the data key
                // is left as the caller set it, which may mean absent.
                if (!extras.containsKey(SocialProofDetailsFragment.KEY_SOCIAL_PROOF_CONFIG)) {
                    // Both values are parsed from product variables, with "{}" given as the
                    // fallback text.
                    extras.putParcelable(SocialProofDetailsFragment.KEY_SOCIAL_PROOF_CONFIG, AssetFactory.createAssetFromResponse(
                            WidgetSocialProofConfig.class, AssetHelper.loadProductVar(context, "social_proof_config", "{}")));
                    extras.putParcelable(SocialProofDetailsFragment.KEY_SOCIAL_PROOF_DATA, AssetFactory.createAssetFromResponse(
                            SocialProofAsset.class, AssetHelper.loadProductVar(context, "social_proof_data", "{}")));
                }
                return SocialProofDetailsFragment.newInstance(navigationItemAsset);
            case "flashcard_categories":
            case "quiz_categories":
            case "scenario_categories":
            case "term_categories":
            case "attachment_categories":
                // A category picked in the list (extra_categories_category_id) opens its
                // subcategories under a header naming it.
                if (navigationItemAsset.getExtraBundle().getInt("extra_categories_category_id") != 0) {
                    // The picked category's filter state and the item's name go along. The filter
                    // state is null when its extra is missing.
                    return CategoriesHeaderFragment.newInstance(navigationItemAsset,
                            navigationItemAsset.getExtraBundle().getParcelable(CategoriesFragment.KEY_FILTER_STATE),
                            navigationItemAsset.getName(), false);
                }
                return CategoriesHeaderFragment.newInstance(navigationItemAsset);
            case "progress":
            case "progress_grouping":
                // Unlike the other cases, no newInstance is used here: the fragment is created
                // directly and filled by setupInstance, with null where the category case passes a
                // filter state.
                CategoriesFragment progressFragment = new CategoriesFragment();
                CategoriesFragment.setupInstance(navigationItemAsset, progressFragment, null, navigationItemAsset.getName(), false);
                return progressFragment;
            // Three destinations share the search results screen, and that fragment works out its
            // content from the item it is given.
            case "topic_categories":
            case "topics":
            case "search_results":
                return SearchResultsFragment.newInstance(navigationItemAsset);
            case "attachments":
                return AttachmentsListFragment.newInstance(navigationItemAsset);
            case "attachment":
                // No screen: the attachment opens in the device's player or viewer for its type.
                AttachmentAsset attachmentAsset = navigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
                // An asset carried in the extras wins; the database is asked by resource id only
                // when none was handed in.
                if (attachmentAsset == null) {
                    attachmentAsset = AssetHelper.loadAttachment(context, navigationItemAsset.getResourceId());
                }
                if (attachmentAsset != null) {
                    openAttachment(context, attachmentAsset);
                }
                // This branch always returns null, so setFragment changes nothing on screen, even
                // when no attachment was found and nothing was opened.
                return null;
            case "content_source":
                return ContentSourceFragment.newInstance(navigationItemAsset);
            case "discussions":
                return DiscussionsListFragment.newInstance(navigationItemAsset);
            case "dashboard_group":
                // getInt yields 0 when no preferred dashboard id was given.
                return TabbedInnerFragment.newInstance(navigationItemAsset,
                        navigationItemAsset.getExtraBundle().getInt(TabbedInnerFragment.BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID));
            case "topic":
                return TopicFragment.newInstance(navigationItemAsset);
            case "terminology":
                // The cards given (a deck), else those of the categories picked, else of the item's category.
                ArrayList<FlashcardAsset> terms = navigationItemAsset.getExtraBundle().getParcelableArrayList(EXTRA_FLASHCARDS);
                int[] categoryIds = navigationItemAsset.getExtraBundle().getIntArray("extra_widget_carousel_category_ids");
                // Example: no flashcards but category ids {4, 7} gives the list [4, 7] and the
                // cards of both categories. Flashcards handed in are used even when category ids
                // are present too.
                if (terms == null && categoryIds != null) {
                    // The int[] is copied into a list of boxed Integers for the loader.
                    ArrayList<Integer> ids = new ArrayList<>();
                    for (int categoryId : categoryIds) {
                        ids.add(categoryId);
                    }
                    terms = AssetHelper.loadFlashcardsForCategoryIds(context, ids);
                } else if (terms == null) {
                    terms = AssetHelper.loadCategoryFlashcards(context, navigationItemAsset.getResourceId());
                }
                return AssetPagerFragment.newInstance(navigationItemAsset, terms);
            case "exhibit":
                TopicAsset exhibit = AssetHelper.loadTopicAsset(context, navigationItemAsset.getResourceId());
                // A missing topic gives no screen, and setFragment then shows nothing.
                if (exhibit == null) {
                    Debug.v("No topic for exhibit: %d", navigationItemAsset.getResourceId());
                    return null;
                }
                return ExhibitFragment.newInstance(navigationItemAsset, exhibit);
            case "module_section":
                ModuleSectionAsset moduleSectionAsset = AssetHelper.loadModuleSection(context, navigationItemAsset.getResourceId());
                if (moduleSectionAsset == null) {
                    Debug.v("No module section: %d", navigationItemAsset.getResourceId());
                    return null;
                }
                // getBoolean is false when the extra is absent. Example: an item without the
                // boolean but with extra source "extra_completion_page" still opens the completion
                // page.
                Fragment moduleSection = ModuleSectionFragment.newInstance(moduleSectionAsset, navigationItemAsset.getExtraBundle().getBoolean(EXTRA_COMPLETION_PAGE)
                        || EXTRA_COMPLETION_PAGE.equals(navigationItemAsset.getExtraSource()));
                // The item, for the toolbar title.
                moduleSection.requireArguments().putParcelable(BaseFragment.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
                return moduleSection;
            case "navigation_group":
                // The list of the navigation group the item's resource id names.
                return NavigationFragment.newInstance(navigationItemAsset, navigationItemAsset.getResourceId());
            case "home":
            case "dashboard":
                return DashboardFragment.newInstance(navigationItemAsset);
            case "internal_checklist":
                return ChecklistFragment.newInstance(navigationItemAsset);
            case "custom_quiz":
                return CustomQuizListFragment.newInstance(navigationItemAsset);
            case "internal_study_goal":
                return StudyGoalFragment.newInstance(navigationItemAsset);
            case "internal_custom_quiz_builder":
                return CustomQuizBuilderFragment.newInstance(navigationItemAsset);
            case "bookmarks":
                // The bookmarks list; the questions picked from it (handed in) open as questions.
                if (!navigationItemAsset.getExtraBundle().containsKey(EXTRA_FLASHCARDS)) {
                    // Without the key this branch returns here. With the key there is no break,
                    // and control falls through to the question cases below.
                    return SearchResultsFragment.newInstance(navigationItemAsset);
                }
            // Also reached from "bookmarks" by fall-through when that item carries flashcards.
            case "flashcards":
            case "quiz":
            case "quizzes":
            case "internal_rete_limit_questions":
            case "internal_user_quiz_item_quiz_style":
            case "internal_user_quiz_item_questions_style":
                // The fragment gets only the item. A list handed to the three-argument setFragment
                // reaches it through the item's extras under EXTRA_FLASHCARDS.
                return QuestionContainerFragment.newInstance(navigationItemAsset);
            case "upgrade":
                return getUpgradeFragment(context, navigationItemAsset);
            // Unknown destinations, including the "" that replaces a null one, are logged and
            // return null.
            default:
                Debug.v("No screen for destination: %s", destination);
                return null;
        }
    }

    /**
     * Shows the screen of the navigation item in the activity, on top of the current one.
     */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        // A leaf scenario category ("scenario", its id the resource id) opens as its case study.
        if (InteractiveCaseStudyActivity.DESTINATION_INTERACTIVE_CASE_STUDY.equals(navigationItemAsset.getNavigationDestination())
                || "scenario".equals(navigationItemAsset.getNavigationDestination())) {
            // The case study runs as its own activity, so this returns before getFragment and no
            // fragment or back-stack entry is made.
            InteractiveCaseStudyActivity.start(activity, navigationItemAsset);
            return;
        }
        Fragment fragment = getFragment(activity, navigationItemAsset);
        // The fragment is built even when the activity is not a FragmentActivity, and is then
        // dropped. Side effects of getFragment, such as opening an attachment, still happen.
        if (fragment != null && activity instanceof FragmentActivity) {
            // The destination serves as both the fragment tag and the back-stack entry name, and
            // it may be null.
            showFragment(((FragmentActivity) activity).getSupportFragmentManager(), fragment, navigationItemAsset.getNavigationDestination());
        }
    }

    /**
     * Shows the questions screen of the navigation item with the given questions.
     */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        // The list is stored before routing because getFragment reads questions only from the
        // extras. "bookmarks" also uses the key's presence to choose the questions screen.
        navigationItemAsset.getExtraBundle().putParcelableArrayList(EXTRA_FLASHCARDS, flashcardAssets);
        setFragment(activity, navigationItemAsset);
    }

    /**
     * Replaces the screen in the container with the fragment and keeps the replaced one on the
     * back stack.
     */
    public static void showFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @Nullable String name) {
        // replace removes whatever fragment sits in the container, and addToBackStack lets Back
        // undo this transaction and bring the old screen back. commit schedules the transaction
        // instead of running it at once, and it throws IllegalStateException if called after the
        // activity saved its state.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    /**
     * Passes no purchase order, source or preferred config, so getUpgradeFragment ends up with
     * null as the preferred order in the subscription case.
     */
    public static void showUpgradeScreen(@NonNull Context context) {
        showUpgradeScreen(context, null, null, null, null);
    }

    /**
     * Passes a source for analytics and a preferred order config, but no purchase order or source
     * id.
     */
    public static void showUpgradeScreen(@NonNull Context context, @Nullable String source, @Nullable PreferredPOConfig preferredPOConfig) {
        showUpgradeScreen(context, null, source, null, preferredPOConfig);
    }

    /**
     * Opens the upgrade screen ("upgrade" destination), offering the purchase order when one is
     * given; source and sourceId tell analytics where it was opened from.
     */
    public static void showUpgradeScreen(@NonNull Context context, @Nullable PurchaseOrderAsset purchaseOrderAsset, @Nullable String source,
                                         @Nullable String sourceId, @Nullable PreferredPOConfig preferredPOConfig) {
        Debug.v("source: %s, sourceId: %s", source, sourceId);
        NavigationItemAsset upgradeItem = new NavigationItemAsset();
        // "upgrade" is the destination that getFragment maps to getUpgradeFragment.
        upgradeItem.setNavigationDestination("upgrade");
        upgradeItem.setName(context.getString(R.string.upgrade_screen_title));
        // The keys are read from string resources. A null source, id or order is stored as null
        // and later read back as null.
        upgradeItem.getExtraBundle().putString(context.getString(R.string.property_source_type), source);
        upgradeItem.getExtraBundle().putString(context.getString(R.string.property_source_id), sourceId);
        upgradeItem.getExtraBundle().putParcelable(EXTRA_PURCHASE_ORDER, purchaseOrderAsset);
        upgradeItem.getExtraBundle().putParcelable(KEY_EXTRA_PREFERRED_PO_CONFIG, preferredPOConfig);
        // Application or service contexts have no activity in their chain. In that case nothing is
        // shown and no error is raised.
        Activity activity = findActivity(context);
        if (activity != null) {
            setFragment(activity, upgradeItem);
        }
    }

    /**
     * The upgrade screen for the app's purchase-order type: the tiered screen for "Tiered
     * Pricing", else the subscription options, preselecting the order given in the extras or
     * named by the preferred order's configuration.
     */
    private static Fragment getUpgradeFragment(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        // The tiered screen gets only the item; this branch does not read the purchase order
        // extras.
        if ("Tiered Pricing".equals(App.getInstance(context).getPurchaseOrderTypeName())) {
            return UpgradeOptionsPagerFragment.newInstance(navigationItemAsset);
        }
        PurchaseOrderAsset preferred = navigationItemAsset.getExtraBundle().getParcelable(EXTRA_PURCHASE_ORDER);
        PreferredPOConfig preferredPOConfig = navigationItemAsset.getExtraBundle().getParcelable(KEY_EXTRA_PREFERRED_PO_CONFIG);
        // An order handed in wins, and the config is consulted only when there is none.
        if (preferred == null && preferredPOConfig != null) {
            // Example: a config with purchase_order_id 12 picks the "Subscription" order whose id
            // is 12. The loop does not break, so with duplicates the last match wins; with no
            // match, null is passed on.
            for (PurchaseOrderAsset purchaseOrderAsset : AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), "Subscription")) {
                if (purchaseOrderAsset.getId() == preferredPOConfig.purchase_order_id) {
                    preferred = purchaseOrderAsset;
                }
            }
        }
        return SubscriptionOptionsFragment.newInstance(navigationItemAsset, preferred);
    }

    /**
     * Opens the attachment's content url for its content type (ACTION_VIEW) and tracks it with
     * its source properties.
     */
    private static void openAttachment(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset) {
        // Copying into a new HashMap keeps the two added keys out of the map that
        // getSourceProperties returned.
        HashMap<String, String> properties = new HashMap<>(attachmentAsset.getSourceProperties());
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(attachmentAsset.getId()));
        properties.put(context.getString(R.string.property_asset_title), MediaHelper.getMediaTitle(attachmentAsset));
        // The event is tracked before the intent is started, so it is recorded even when no app
        // can open the file.
        Analytics.trackEvent(context.getString(R.string.event_viewed_attachment), properties);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(attachmentAsset.getLargeContentUrl()), attachmentAsset.getContentContentType());
        // ActivityNotFoundException means no installed app handles this content type. It is
        // logged, and the tap does nothing more.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Debug.v("No app for %s", attachmentAsset.getContentContentType());
        }
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        // Activity is itself a ContextWrapper, so the check runs inside the loop. Example: a
        // ContextThemeWrapper around an activity fails the check once, unwraps to the activity and
        // returns it. A null context, or one that is not a wrapper, ends the loop at once with
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
