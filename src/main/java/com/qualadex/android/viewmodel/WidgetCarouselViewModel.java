/*
 * Turns each navigation item returned by the parent view model into a carousel. doWork dispatches
 * on the item's destination string to one builder. The builder loads assets through AssetHelper,
 * wraps each in a child NavigationItemAsset card, and stores the card list in the item's extra
 * bundle. Cards for assets that are neither free nor premium-purchased point to the "upgrade"
 * screen, with a source-type extra naming the asset. Builders count available and paid items and
 * pass the counts to setupItemData, which writes a localized description and, when asked, the
 * purchase flags. Category counts come from batched count(*) queries on the content provider.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Leaves item loading to WidgetViewModel.doWork and only changes the returned items in place,
 * adding cards, descriptions and purchase flags. The inherited mNavigationItemAsset is read only
 * to copy its dashboard name extra onto cards in some builders.
 */
public class WidgetCarouselViewModel extends WidgetViewModel {

    /**
     * Bundle key for an int array of category ids on flashcard and terminology cards. The array
     * has one slot per loaded category, and the slots of paid categories stay 0.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS = "extra_widget_carousel_category_ids";
    /**
     * Bundle key under which every builder stores its ArrayList of cards on the parent item.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_CARDS = "extra_widget_carousel_cards";
    /**
     * Bundle key for the subtitle string of a card or parent item. The value may be null, for
     * example for attachments that are not audio or video, or when there is nothing to count.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_DESCRIPTION = "extra_widget_carousel_description";
    /**
     * Bundle key for a boolean set on custom quiz items and their cards. It is true only when the
     * active user's classification id matches the tiered subscription classification id.
     */
    public static final String EXTRA_WIDGET_CAROUSEL_IS_TIERED_SUBS = "extra_widget_carousel_is_tiered_subs";

    /**
     * Builds one card per attachment of the category type named by the parent's resource id.
     * Supported attachments open the attachment when free or purchased, and the upgrade screen
     * otherwise. Example: 3 supported attachments with 2 free give 2 available and 1 paid, so the
     * parent gets the partial-free description with 2 and 3.
     */
    private void createAttachmentCards(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        int totalPaidCount = 0;
        int totalAvailableCount = 0;

        ArrayList<NavigationItemAsset> carouselItems = new ArrayList<>();
        // The parent's resource id is used as a category type id. A null result produces no cards,
        // but the empty list is still stored at the end.
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(), navigationItemAsset.getResourceId());

        Debug.v("categoryType: %s", categoryTypeAsset);

        if (categoryTypeAsset != null) {
            ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadAttachmentsForCategoryTypeId(context, categoryTypeAsset.getId());
            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                boolean addCarouselItem = false;
                NavigationItemAsset carouselItem = null;
                // Unsupported content types leave addCarouselItem false, so they get no card and
                // are not counted. carouselItem is only used below when it was created here.
                if (MediaHelper.isSupportedMediaType(attachmentAsset.getContentContentType())) {
                    carouselItem = new NavigationItemAsset();
                    carouselItem.setPurchaseOrderFree(attachmentAsset.isPurchaseOrderFree(context));
                    carouselItem.setPurchaseOrderPremiumPurchased(attachmentAsset.isPurchaseOrderPremiumPurchased());

                    // The card opens the attachment itself: the asset is parcelled under
                    // "key_extra_bundle_asset" and its id becomes the card's resource id.
                    if (attachmentAsset.isPurchaseOrderFree(context) ||
                            attachmentAsset.isPurchaseOrderPremiumPurchased()) {
                        carouselItem.setNavigationDestination("attachment");
                        carouselItem.getExtraBundle().putParcelable("key_extra_bundle_asset", attachmentAsset);
                        carouselItem.setResourceId(attachmentAsset.getId());
                        addCarouselItem = true;
                        totalAvailableCount++;
                    } else {
                        carouselItem = new NavigationItemAsset();
                        carouselItem.setNavigationDestination("upgrade");
                        // The source-type extra is a resource string formatted with this
                        // attachment's id.
                        carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                                context.getString(R.string.property_upgrade_screen_source_home_screen_attachment_x, attachmentAsset.getId()));
                        addCarouselItem = true;
                        totalPaidCount++;
                    }
                }
                if (addCarouselItem) {
                    String title = MediaHelper.getMediaTitle(attachmentAsset);
                    String description = null;
                    // Only audio and video attachments get a duration subtitle. For other types a
                    // null description is still put into the card's bundle.
                    if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                        description = Utils.getAttachmentDurationString(attachmentAsset.getDuration());
                    }
                    carouselItem.setName(title);
                    carouselItem.getExtraBundle().putString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION, description);
                    carouselItems.add(carouselItem);
                }
            }

            Debug.v("totalAvailableCount: %d, totalPaidCount: %d", totalAvailableCount, totalPaidCount);

            // The parent gets a description only when at least one supported attachment was found.
            // The description is not bold, and the parent's purchase flags are left unchanged.
            int itemCount = totalAvailableCount + totalPaidCount;
            if (itemCount > 0) {
                // Set the item description.
                setupItemData(context, navigationItemAsset, navigationItemAsset, categoryTypeAsset,
                        itemCount, totalAvailableCount, totalPaidCount, true, false, false);
            }
        }
        // Always stored, even as an empty list when the category type was not found.
        navigationItemAsset.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, carouselItems);
    }

    /**
     * Builds one card per category (or per quiz, for "quizzes") of the category type named by the
     * parent's resource id. For each one it gathers the category and, where needed, all its
     * subcategories, and splits them into available and paid. It then derives counts suited to the
     * destination and picks the card's target screen. Afterwards the parent gets a description
     * from the totals, and cards are reordered so free ones come first.
     */
    private void createCategoriesCards(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        // Start time used only by the elapsed-time debug logs. It does not affect the result.
        long timeStart = System.currentTimeMillis();

        ArrayList<NavigationItemAsset> carouselItems = new ArrayList<>();
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(), navigationItemAsset.getResourceId());

        Debug.v("categoryType: %s", categoryTypeAsset);

        if (categoryTypeAsset != null) {
            Debug.v("Setup time: %s", System.currentTimeMillis() - timeStart);

            Debug.v("Purchase orders time: %s", System.currentTimeMillis() - timeStart);

            ArrayList<CategoryAsset> categoryAssets = new ArrayList<>();

            String destination = navigationItemAsset.getNavigationDestination();
            boolean loadSubcategories = false;
            boolean loadCounts = false;
            // Only the listed destinations load anything. Any other destination leaves
            // categoryAssets empty, so no cards are made and the parent gets no description.
            // loadCounts later decides whether setupItemData writes descriptions.
            switch (destination) {
                case "scenario_categories":
                case "flashcards":
                case "flashcard_categories":
                case "term_categories":
                case "attachment_categories":
                case "topic_categories":
                    // The double-brace HashSet is an anonymous subclass holding only this category
                    // type id.
                    categoryAssets.addAll(AssetHelper.loadCategories(context, new HashSet<Integer>() {{ add(categoryTypeAsset.getId()); }}, "0",
                            null, false, false, false));
                    loadSubcategories = true;
                    loadCounts = true;
                    break;
                // Quizzes replace the list outright and skip subcategories. Because loadCounts is
                // false, neither the quiz cards nor the parent get a description from
                // setupItemData.
                case "quizzes":
                    categoryAssets = AssetHelper.loadQuizzes(context.getContentResolver(), categoryTypeAsset);
                    loadSubcategories = false;
                    loadCounts = false;
                    break;
                case "quiz_categories":
                    categoryAssets.addAll(AssetHelper.loadCategories(context, new HashSet<Integer>() {{ add(categoryTypeAsset.getId()); }}, "0",
                            null, false, false, false));
                    loadSubcategories = true;
                    loadCounts = true;
                    break;
            }

            int totalPaidCount = 0;
            int totalAvailableCount = 0;

            for (CategoryAsset categoryAsset : categoryAssets) {

                Debug.v("Category: %s", categoryAsset.getName());

                // Index 0 always holds the category itself, and subcategories follow. The later
                // subcategory test depends on this: it checks for more than one entry.
                ArrayList<CategoryAsset> categoriesAll = new ArrayList<>();
                categoriesAll.add(categoryAsset);

                if (loadSubcategories) {
                    // Quiz and scenario categories recurse through a CategoryInfo wrapper with a
                    // true flag. The other destinations recurse by category id.
                    if ("quiz_categories".equals(navigationItemAsset.getNavigationDestination()) ||
                            "scenario_categories".equals(navigationItemAsset.getNavigationDestination())) {
                        categoriesAll.addAll(AssetHelper.loadCategorySubcategoriesRecursive(context, new CategoryInfo(categoryAsset), true));
                    } else {
                        categoriesAll.addAll(AssetHelper.loadCategorySubcategoriesRecursive(context, categoryAsset.getId()));
                    }
                }

                ArrayList<CategoryAsset> categoryAssetsAvailable = new ArrayList<>();
                ArrayList<CategoryAsset> categoryAssetsPaid = new ArrayList<>();
                // Slots for paid categories keep Java's default 0. The array therefore matches
                // categoriesAll in length and order, with zeros where categories are paid.
                int[] categoryIds = new int[categoriesAll.size()];
                RateLimitHelper.checkRateLimit(navigationItemAsset.getNavigationDestination(), categoriesAll);
                for (int i = 0; i < categoryIds.length; i++) {
                    CategoryAsset currentCategory = categoriesAll.get(i);
                    // A category counts as paid only when it is neither free nor
                    // premium-purchased. Every other category is available.
                    if (!currentCategory.isPurchaseOrderFree(context) &&
                            !currentCategory.isPurchaseOrderPremiumPurchased()) {
                        categoryAssetsPaid.add(currentCategory);
                    } else {
                        categoryAssetsAvailable.add(currentCategory);
                        categoryIds[i] = currentCategory.getId();
                    }
                }

                int categoriesAvailableCount = 0;
                int categoriesPaidCount = 0;
                switch (navigationItemAsset.getNavigationDestination()) {
                    // Each quiz stands alone in categoriesAll, so its card counts exactly one
                    // item, either available or paid, and adds one to the matching total.
                    case "quizzes":
                        int availableCount = 0;
                        int paidCount = 0;
                        if (categoryAssetsAvailable.contains(categoryAsset)) {
                            availableCount++;
                            totalAvailableCount++;
                        } else if (categoryAssetsPaid.contains(categoryAsset)) {
                            paidCount++;
                            totalPaidCount++;
                        }
                        categoriesAvailableCount = availableCount;
                        categoriesPaidCount = paidCount;
                        break;
                    case "scenario_categories":
                    case "quiz_categories":
                        // The header category is subtracted, so these counts cover subcategories
                        // only. Example: an available header with 3 available and 2 paid
                        // subcategories gives 3 available and 2 paid, and adds 3 and 2 to the
                        // totals.
                        boolean includeHeaderCategory = categoryAssetsAvailable.contains(categoryAsset);
                        int categoriesAvailableCountTemp = categoryAssetsAvailable.size() + (includeHeaderCategory ? -1 : 0);
                        totalAvailableCount += categoriesAvailableCountTemp;
                        categoriesAvailableCount = categoriesAvailableCountTemp;
                        boolean includeHeaderCategoryPaid = categoryAssetsPaid.contains(categoryAsset);
                        int categoriesPaidCountTemp = categoryAssetsPaid.size() + (includeHeaderCategoryPaid ? -1 : 0);
                        totalPaidCount += categoriesPaidCountTemp;
                        categoriesPaidCount = categoriesPaidCountTemp;
                        // A category without subcategories only counts toward the totals.
                        if (includeHeaderCategory && categoriesAvailableCount == 0 && categoriesPaidCount == 0) {
                            totalAvailableCount++;
                        }
                        // For a header with no subcategories, at most one of these two branches
                        // runs, because the header sits in only one of the two lists. Example: a
                        // lone paid header adds 1 to totalPaidCount while both card counts stay 0.
                        if (includeHeaderCategoryPaid && categoriesPaidCount == 0 && categoriesAvailableCount == 0) {
                            totalPaidCount++;
                        }
                        break;
                    case "flashcards":
                    case "flashcard_categories":
                    case "term_categories":
                        // For these destinations the counts are numbers of content rows across the
                        // available categories and across the paid ones, header included. They are
                        // not numbers of categories.
                        int count = getCategoryFlashcardCounts(context, navigationItemAsset, categoryAssetsAvailable);
                        int countPaid = getCategoryFlashcardCounts(context, navigationItemAsset, categoryAssetsPaid);
                        totalPaidCount += countPaid;
                        totalAvailableCount += count;
                        categoriesAvailableCount = count;
                        categoriesPaidCount = countPaid;
                        break;
                    case "topic_categories":
                    case "attachment_categories":
                        // Same query path as above. getCategoryFlashcardCounts and
                        // getFlashcardCount choose the topic or attachment column and URI from the
                        // parent's destination. count and countPaid are reused from the earlier
                        // case because a switch body is one scope.
                        count = getCategoryFlashcardCounts(context, navigationItemAsset, categoryAssetsAvailable);
                        countPaid = getCategoryFlashcardCounts(context, navigationItemAsset, categoryAssetsPaid);
                        totalPaidCount += countPaid;
                        totalAvailableCount += count;
                        categoriesAvailableCount = count;
                        categoriesPaidCount = countPaid;
                        break;
                }

                int itemCount = categoriesAvailableCount + categoriesPaidCount;

                NavigationItemAsset carouselItem = new NavigationItemAsset();
                // The card takes the parent's id, not the category's. The category itself travels
                // in the bundle under "key_extra_bundle_asset".
                carouselItem.setId(navigationItemAsset.getId());
                carouselItem.setName(categoryAsset.getName());
                carouselItem.getExtraBundle().putParcelable("key_extra_bundle_asset", categoryAsset);

                switch (navigationItemAsset.getNavigationDestination()) {
                    case "flashcards":
                        // Categories with no counted rows get no card. setupItemData returns true
                        // when any available row exists and copies that value onto both of the
                        // card's purchase flags, which decides the free-first ordering below.
                        // Example: 12 available and 8 paid rows give the bold partial-free
                        // description with 12 and 20.
                        if (itemCount > 0) {
                            // Set the item description.
                            boolean itemPurchaseOrderFree = setupItemData(context, carouselItem, navigationItemAsset, categoryTypeAsset,
                                    itemCount, categoriesAvailableCount, categoriesPaidCount, loadCounts, true, true);

                            if (itemPurchaseOrderFree) {
                                carouselItem.setNavigationDestination("flashcards");
                                // Flashcard cards keep the parent's category type id as resource
                                // id. They pass the category id array, with zeros for paid
                                // categories, to the flashcards screen.
                                carouselItem.setResourceId(navigationItemAsset.getResourceId());
                                carouselItem.getExtraBundle().putIntArray(WidgetCarouselViewModel.EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, categoryIds);
                            } else {
                                carouselItem.setNavigationDestination("upgrade");
                                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, categoryAsset.getId()));
                            }

                            // Hide the Category item from the widget if there's no flashcards, terms, topics or attachments supported by the software under the category.
                            carouselItems.add(carouselItem);
                        }
                        break;
                    case "quizzes":
                        if (itemCount > 0) {
                            // Set the item description.
                            boolean itemPurchaseOrderFree = setupItemData(context, carouselItem, navigationItemAsset, categoryTypeAsset,
                                    itemCount, categoriesAvailableCount, categoriesPaidCount, loadCounts, true, true);

                            if (itemPurchaseOrderFree) {
                                // A free quiz card opens the quiz screen with this entry's own id
                                // as resource id.
                                carouselItem.setNavigationDestination("quiz");
                                carouselItem.setResourceId(categoryAsset.getId());
                            } else {
                                carouselItem.setNavigationDestination("upgrade");
                                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, categoryAsset.getId()));
                            }

                            carouselItems.add(carouselItem);
                        }
                        break;
                    case "scenario_categories":
                    case "quiz_categories":
                        // hasSubcategories is true when any subcategory was loaded. Unlike the
                        // other destinations, these cards are added even when itemCount is 0.
                        boolean hasSubcategories = (categoryIds.length - 1) > 0;

                        if (hasSubcategories) {
                            // The card reopens the same category screen, scoped by
                            // "extra_categories_category_id". The description and purchase flags
                            // are set only when itemCount is above 0.
                            carouselItem.setNavigationDestination(navigationItemAsset.getNavigationDestination());
                            carouselItem.setResourceId(navigationItemAsset.getResourceId());
                            carouselItem.getExtraBundle().putInt("extra_categories_category_id", categoryAsset.getId());

                            // Set the item description.
                            setupItemData(context, carouselItem, navigationItemAsset, categoryTypeAsset, itemCount, categoriesAvailableCount, categoriesPaidCount,
                                    (loadCounts && itemCount > 0), true, true);
                        } else {
                            carouselItem.setResourceId(categoryAsset.getId());

                            // For a lone category the call passes a count of 1, with 1 or 0
                            // available, so the purchase flags and the return value follow the
                            // header's own status. The description flag uses the local itemCount,
                            // which is 0 when there are no subcategories, so no description is
                            // written here.
                            boolean itemPurchaseOrderFree = setupItemData(context, carouselItem, navigationItemAsset, categoryTypeAsset,
                                    1, (categoryAssetsAvailable.contains(categoryAsset)) ? 1 : 0,
                                    0, (loadCounts && itemCount > 0), true, true);

                            if (itemPurchaseOrderFree) {
                                // Free lone categories open the scenario or quiz screen with the
                                // category id as resource id.
                                carouselItem.setNavigationDestination("scenario_categories".equals(navigationItemAsset.getNavigationDestination()) ?
                                        "scenario" : "quiz");
                            } else {
                                carouselItem.setNavigationDestination("upgrade");
                                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, categoryAsset.getId()));
                            }
                        }

                        carouselItems.add(carouselItem);
                        break;
                    case "flashcard_categories":
                    case "term_categories":
                    case "topic_categories":
                    case "attachment_categories":
                        // Categories with no counted rows get no card. All cards added in this
                        // group have their purchase flags set from the available count.
                        if (itemCount > 0) {
                            boolean itemPurchaseOrderFree = setupItemData(context, carouselItem, navigationItemAsset, categoryTypeAsset,
                                    itemCount, categoriesAvailableCount, categoriesPaidCount, loadCounts, true, true);

                            // With subcategories, the card reopens the same category list screen
                            // whatever its purchase state. Topic lists take the category id under
                            // the search key; the others use "extra_categories_category_id".
                            hasSubcategories = (categoryIds.length - 1) > 0;
                            if (hasSubcategories) {
                                carouselItem.setNavigationDestination(navigationItemAsset.getNavigationDestination());
                                carouselItem.setResourceId(navigationItemAsset.getResourceId());
                                carouselItem.getExtraBundle().putInt("topic_categories".equals(navigationItemAsset.getNavigationDestination()) ?
                                        "extra_search_category_id" : "extra_categories_category_id", categoryAsset.getId());
                            } else if (itemPurchaseOrderFree ||
                                    "topic_categories".equalsIgnoreCase(navigationItemAsset.getNavigationDestination())) {
                                // Topic categories reach this switch even when nothing in them is
                                // available. Their locked single-row case becomes an upgrade card
                                // below.
                                switch (navigationItemAsset.getNavigationDestination()) {
                                    case "flashcard_categories":
                                        carouselItem.setNavigationDestination("flashcards");
                                        carouselItem.getExtraBundle().putIntArray(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, categoryIds);
                                        break;
                                    case "term_categories":
                                        carouselItem.setNavigationDestination("terminology");
                                        carouselItem.getExtraBundle().putIntArray(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, categoryIds);
                                        break;
                                    case "topic_categories":
                                        carouselItem.setNavigationDestination("topics");
                                        carouselItem.getExtraBundle().putInt("extra_search_category_id", categoryAsset.getId());

                                        // With exactly one topic row: if that row is available and
                                        // the category holds one topic that is free or purchased,
                                        // the card skips the list and opens that topic, tagged
                                        // with this category id. If that one row is paid, the card
                                        // goes to upgrade. In every other case the card opens the
                                        // topic list.
                                        if (itemCount == 1) {
                                            if (categoriesAvailableCount == 1) {
                                                ArrayList<TopicAsset> topicAssets = AssetHelper.loadTopicsForCategoryId(context, categoryAsset.getId());
                                                if (topicAssets.size() == 1) {
                                                    TopicAsset topicAsset = topicAssets.get(0);
                                                    if (topicAsset.isPurchaseOrderFree(context) ||
                                                            topicAsset.isPurchaseOrderPremiumPurchased()) {
                                                        topicAsset.setCategoryId(categoryAsset.getId());

                                                        carouselItem.setNavigationDestination("topic");
                                                        carouselItem.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
                                                    }
                                                }
                                            } else {
                                                carouselItem.setNavigationDestination("upgrade");
                                                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, categoryAsset.getId()));
                                            }
                                        }
                                        break;
                                    case "attachment_categories":
                                        carouselItem.setNavigationDestination("attachments");
                                        // Attachment lists receive the category id array under
                                        // their own key.
                                        carouselItem.getExtraBundle().putIntArray("extra_attachments_category_ids", categoryIds);
                                        break;
                                }
                            } else {
                                // Locked categories go to upgrade. The bundle carries the original
                                // destination and the item count alongside the source type.
                                carouselItem.setNavigationDestination("upgrade");
                                carouselItem.getExtraBundle().putString(context.getString(R.string.property_destination_type),
                                        navigationItemAsset.getNavigationDestination());
                                carouselItem.getExtraBundle().putInt(context.getString(R.string.property_item_count),
                                        itemCount);
                                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, categoryAsset.getId()));
                            }

                            // Hide the Category item from the widget if there's no flashcards, terms, topics or attachments supported by the software under the category.
                            carouselItems.add(carouselItem);
                        }
                        break;
                }
            }

            // The totals give the parent its description, without bold text and without changing
            // its purchase flags. For quizzes loadCounts is false, so this call writes nothing.
            int itemCount = totalAvailableCount + totalPaidCount;
            if (itemCount > 0) {
                // Set the item description.
                setupItemData(context, navigationItemAsset, navigationItemAsset, categoryTypeAsset,
                        itemCount, totalAvailableCount, totalPaidCount, loadCounts,
                        false, false);
            }
        }

        // Sort the items so that the free items are on top and the other items below.
        ArrayList<NavigationItemAsset> carouselItemsFree = new ArrayList<>();
        ArrayList<NavigationItemAsset> carouselItemsPaid = new ArrayList<>();
        for (NavigationItemAsset carouselItem : carouselItems) {
            // Copies the dashboard name extra from this view model's own item onto each card. The
            // split keeps each group's order, so free cards come before paid ones in their
            // original sequence.
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, carouselItem);

            if (carouselItem.isPurchaseOrderFree(context) ||
                    carouselItem.isPurchaseOrderPremiumPurchased()) {
                carouselItemsFree.add(carouselItem);
            } else {
                carouselItemsPaid.add(carouselItem);
            }
        }
        carouselItems.clear();
        carouselItems.addAll(carouselItemsFree);
        carouselItems.addAll(carouselItemsPaid);

        // Stored even when no category type was found, in which case the list is empty.
        navigationItemAsset.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, carouselItems);

        Debug.v("Loading time: %dms", System.currentTimeMillis() - timeStart);
    }

    /**
     * Builds cards for the user's saved quizzes. All cards share the same free and purchased
     * flags. These come from the parent unless the active user is a tiered subscriber; then they
     * come from the purchased features.
     */
    private void createCustomQuizCards(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        ArrayList<NavigationItemAsset> carouselItems = new ArrayList<>();

        boolean purchaseOrderFree = navigationItemAsset.isPurchaseOrderFree(context);
        boolean purchaseOrderPremiumPurchased = navigationItemAsset.isPurchaseOrderPremiumPurchased();
        boolean isTieredSubs = false;

        final String activeProductUserEmail = UserHelper.getActiveUser(context);
        // If no user record is found for the active user, the parent's own flags stay in force.
        final UserAsset currentUser = AssetHelper.loadUser(context, activeProductUserEmail);

        if (currentUser != null) {
            // A tiered classification id of 0 or less skips the tiered check, even when the user's
            // classification id is also 0.
            int tieredSubsId = AssetHelper.loadProductVar(context,
                    context.getString(R.string.tiered_subscription_classification_id), 0);
            if (tieredSubsId > 0 && currentUser.getClassificationId() == tieredSubsId) {
                Debug.v("Check for custom quiz feature ownership");
                isTieredSubs = true;
                // For tiered users, both flags become whether "Custom Quizzes" is among the
                // purchased features. They are written back to the parent so that its state
                // matches its cards.
                purchaseOrderFree = PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures.contains("Custom Quizzes");
                purchaseOrderPremiumPurchased = purchaseOrderFree;
                navigationItemAsset.setPurchaseOrderFree(purchaseOrderFree);
                navigationItemAsset.setPurchaseOrderPremiumPurchased(purchaseOrderPremiumPurchased);
                navigationItemAsset.getExtraBundle().putBoolean(EXTRA_WIDGET_CAROUSEL_IS_TIERED_SUBS, true);
            }
        }

        Debug.v("isTieredSubs: %b", isTieredSubs);

        ArrayList<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, false);
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            NavigationItemAsset carouselItem = new NavigationItemAsset();
            carouselItem.setId(userQuizAsset.getId());
            carouselItem.setName(userQuizAsset.getQuizName());
            carouselItem.setPurchaseOrderFree(purchaseOrderFree);
            carouselItem.setPurchaseOrderPremiumPurchased(purchaseOrderPremiumPurchased);
            carouselItem.getExtraBundle().putBoolean(EXTRA_WIDGET_CAROUSEL_IS_TIERED_SUBS, isTieredSubs);

            if (purchaseOrderFree || purchaseOrderPremiumPurchased) {
                // Owned cards pick a screen by isReviewAfterFinish and carry the quiz's category
                // id as resource id.
                String destination = userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" :
                        "internal_user_quiz_item_questions_style";
                carouselItem.setNavigationDestination(destination);
                carouselItem.setResourceId(userQuizAsset.getCategoryId());
            } else {
                carouselItem.setNavigationDestination("upgrade");
                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                        context.getString(R.string.property_upgrade_screen_source_home_screen_user_quiz_x, carouselItem.getId()));
            }
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, carouselItem);
            carouselItems.add(carouselItem);
        }

        // With no quizzes, all counts are 0 and setupItemData puts a null description. A fresh
        // CategoryTypeAsset is passed, so unless it carries display names, the labels come from
        // the "custom_quiz" fallback.
        int itemCount = userQuizAssets.size();
        // Counts are all-or-nothing. Example: 4 quizzes without ownership give 0 available and 4
        // paid, so the description uses the plain status format with 4 and the plural quiz label.
        int totalAvailableCount = purchaseOrderFree || purchaseOrderPremiumPurchased ? itemCount : 0;
        int totalPaidCount = purchaseOrderFree || purchaseOrderPremiumPurchased ? 0 : itemCount;

        // Set the item description.
        setupItemData(context, navigationItemAsset, navigationItemAsset, new CategoryTypeAsset(),
                itemCount, totalAvailableCount, totalPaidCount, true, false, false);

        navigationItemAsset.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, carouselItems);
    }

    /**
     * Uses the navigation items of the group named by the parent's resource id directly as cards;
     * the hidden id list for tiered users is passed to the loader. Items that are neither free nor
     * purchased are retargeted to upgrade, with the item id in the source string. Owned items keep
     * their own destination. No counts or description are set on the parent.
     */
    private void createNavigationGroupCards(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        List<Integer> hiddenNavigationItemIdsTieredUsers = Utils.getHiddenNavItemIdsTieredUsers(context);
        ArrayList<NavigationItemAsset> carouselItems = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, navigationItemAsset.getResourceId(), hiddenNavigationItemIdsTieredUsers);

        for (NavigationItemAsset carouselItem : carouselItems) {
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, carouselItem);

            if (!carouselItem.isPurchaseOrderFree(context) &&
                    !carouselItem.isPurchaseOrderPremiumPurchased()) {
                carouselItem.setNavigationDestination("upgrade");
                carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                        context.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, carouselItem.getId()));
            }
        }

        navigationItemAsset.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, carouselItems);
    }

    /**
     * Builds a card per topic of the category type. Unlike attachments, every topic gets a card.
     * Each card carries the topic's own purchase flags and opens the topic when free or purchased,
     * or upgrade otherwise. The counts give the parent its description.
     */
    private void createTopicsCards(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        int totalPaidCount = 0;
        int totalAvailableCount = 0;

        ArrayList<NavigationItemAsset> carouselItems = new ArrayList<>();
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(), navigationItemAsset.getResourceId());

        Debug.v("categoryType: %s", categoryTypeAsset);

        if (categoryTypeAsset != null) {
            ArrayList<TopicAsset> topicAssets = AssetHelper.loadTopicsForCategoryTypeId(context, categoryTypeAsset.getId());
            for (TopicAsset topicAsset : topicAssets) {
                NavigationItemAsset carouselItem = new NavigationItemAsset();
                carouselItem.setPurchaseOrderFree(topicAsset.isPurchaseOrderFree(context));
                carouselItem.setPurchaseOrderPremiumPurchased(topicAsset.isPurchaseOrderPremiumPurchased());

                if (topicAsset.isPurchaseOrderFree(context) ||
                        topicAsset.isPurchaseOrderPremiumPurchased()) {
                    carouselItem.setNavigationDestination("topic");
                    carouselItem.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);
                    totalAvailableCount++;
                } else {
                    carouselItem.setNavigationDestination("upgrade");
                    carouselItem.getExtraBundle().putString(context.getString(R.string.property_source_type),
                            context.getString(R.string.property_upgrade_screen_source_home_screen_topic_x, topicAsset.getId()));
                    totalPaidCount++;
                }
                carouselItem.setName(topicAsset.getTitle());
                carouselItems.add(carouselItem);
            }

            int itemCount = totalAvailableCount + totalPaidCount;
            if (itemCount > 0) {
                // Set the item description.
                setupItemData(context, navigationItemAsset, navigationItemAsset, categoryTypeAsset,
                        itemCount, totalAvailableCount, totalPaidCount, true, false, false);
            }
        }
        // Stored even when the category type is missing, as an empty list.
        navigationItemAsset.getExtraBundle().putParcelableArrayList(EXTRA_WIDGET_CAROUSEL_CARDS, carouselItems);
    }

    /**
     * Counts content rows for a set of categories, with one query per batch from
     * Utils.split(assets, MAX_ARGUMENTS), and adds up the results. Attachment and topic rows are
     * matched on "category_id". Flashcards, terms and any other destination use "categories.id".
     */
    private int getCategoryFlashcardCounts(@NonNull Context context, NavigationItemAsset navigationItemAsset, ArrayList<CategoryAsset> assets) {
        int count = 0;
        final int MAX_ARGUMENTS = 50;
        String columnName;
        switch (navigationItemAsset.getNavigationDestination()) {
            case "attachment_categories":
            case "topic_categories":
                columnName = "category_id";
                break;
            case "flashcard_categories":
            case "term_categories":
            default:
                columnName = "categories.id";
                break;
        }
        List<List<CategoryAsset>> lists = Utils.split(assets, MAX_ARGUMENTS);
        for (List<CategoryAsset> categoryAssets : lists) {
            int argsSize = categoryAssets.size();
            String[] selectionArgs = new String[argsSize];
            // Example: ids 4, 9 and 12 build "categories.id IN(?,?,?)" with arguments "4", "9" and
            // "12". The ids are bound as arguments rather than written into the SQL text.
            StringBuilder selection = new StringBuilder(columnName + " IN(");
            for (int i = 0; i < argsSize; i++) {
                CategoryAsset categoryAsset = categoryAssets.get(i);
                selectionArgs[i] = String.valueOf(categoryAsset.getId());
                selection.append((i == 0) ? "?" : ",?");
            }
            selection.append(")");
            // Each batch's count is added, so the result is the total over all categories given.
            count += getFlashcardCount(context, navigationItemAsset, selection.toString(), selectionArgs);
        }

        Debug.v("count: %d", count);

        return count;
    }

    /**
     * Runs one count(*) query against the content resolver. The flashcards URI is the default,
     * used for every destination not listed. Attachments use their URI plus MediaHelper's
     * supported-type filter, and topics use their own URI. Returns 0 when the query returns a null
     * cursor or no row.
     */
    private int getFlashcardCount(@NonNull Context context, NavigationItemAsset navigationItemAsset, String selection, String[] selectionArgs) {
        int count = 0;
        Uri uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
        switch (navigationItemAsset.getNavigationDestination()) {
            case "attachment_categories":
                uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                // The filter is joined with AND, so it applies to every id in the IN list.
                selection += " AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
                break;
            case "topic_categories":
                uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS;
                break;
        }
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[] {"count(*) AS count"},
                selection,
                selectionArgs,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // count(*) yields one row, and its single column is read by index 0.
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Writes the description and purchase flags onto navigationItemAsset.
     * navigationItemAssetParent only supplies the destination used to choose fallback labels. The
     * category type's display names are used unless either is empty. Otherwise a singular and
     * plural pair is chosen by the parent's destination, with the generic item strings as the
     * default.
     */
    private boolean setupItemData(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull NavigationItemAsset navigationItemAssetParent,
                               @NonNull CategoryTypeAsset categoryTypeAsset, int itemCount, int categoriesAvailableCount,
                               int categoriesPaidCount, boolean updateDescription, boolean boldDescription, boolean updatePurchaseOrders) {
        String description = null;

        String subtextSingular = categoryTypeAsset.getDisplayNameSingular();
        String subtextPlural = categoryTypeAsset.getDisplayNamePlural();
        if (TextUtils.isEmpty(subtextSingular) || TextUtils.isEmpty(subtextPlural)) {
            switch (navigationItemAssetParent.getNavigationDestination()) {
                case "flashcards":
                case "flashcard_categories":
                case "term_categories":
                    subtextSingular = context.getString(R.string.question);
                    subtextPlural = context.getString(R.string.questions);
                    break;
                case "quiz_categories":
                case "quizzes":
                case "custom_quiz":
                    subtextSingular = context.getString(R.string.quiz);
                    subtextPlural = context.getString(R.string.quizzes);
                    break;
                case "scenario_categories":
                    subtextSingular = context.getString(R.string.scenario);
                    subtextPlural = context.getString(R.string.scenarios);
                    break;
                default:
                    subtextSingular = context.getString(R.string.item);
                    subtextPlural = context.getString(R.string.items);
                    break;
            }
        }

        // Computed regardless of updateDescription, so the return value holds whichever flags the
        // caller passes.
        boolean purchaseOrderFree = categoriesAvailableCount > 0;
        if (updateDescription) {
            // Cases: 0 available of 5 gives the status format with 5 and the plural label. 3
            // available with 0 paid gives it with 3. 2 available of 5 gives the partial-free
            // format with 2 and 5. All zero leaves the description null, and null is still put.
            // The bold flag switches to each format's "_bold" variant.
            if (categoriesAvailableCount == 0 && itemCount > 0) {
                description = context.getString(
                        ((boldDescription) ? R.string.category_status_bold : R.string.category_status),
                        itemCount,
                        (itemCount == 1) ? subtextSingular : subtextPlural);
            } else if (categoriesPaidCount == 0 && categoriesAvailableCount > 0) {
                description = context.getString(
                        ((boldDescription) ? R.string.category_status_bold : R.string.category_status),
                        categoriesAvailableCount,
                        (categoriesAvailableCount == 1) ? subtextSingular : subtextPlural);
            } else {
                if (itemCount > 0) {
                    description = context.getString(
                            ((boldDescription) ? R.string.category_status_partial_free_bold : R.string.category_status_partial_free),
                            categoriesAvailableCount,
                            itemCount,
                            (itemCount == 1) ? subtextSingular : subtextPlural);
                }
            }
            navigationItemAsset.getExtraBundle().putString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION, description);
        }
        // Both flags get the same value, so an item with any available entry is marked both free
        // and purchased. When itemCount is 0 the flags stay as they were.
        if (updatePurchaseOrders && itemCount > 0) {
            navigationItemAsset.setPurchaseOrderFree(purchaseOrderFree);
            navigationItemAsset.setPurchaseOrderPremiumPurchased(purchaseOrderFree);
        }
        Debug.v("subtext: %s", navigationItemAsset.getExtraBundle().getString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION));
        return purchaseOrderFree;
    }

    @Override
    public ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        // Loads the items through the parent class, then fills each one in place according to its
        // destination. Destinations not listed get no cards, and a null list is returned
        // unchanged.
        ArrayList<NavigationItemAsset> navigationItems = super.doWork(context);
        if (navigationItems != null) {
            for (NavigationItemAsset navigationItem : navigationItems) {
                // The destination must be non-null, since switching on a null String throws
                // NullPointerException.
                switch (navigationItem.getNavigationDestination()) {
                    case "custom_quiz":
                        createCustomQuizCards(context, navigationItem);
                        break;
                    case "quizzes":
                    case "flashcards":
                    case "scenario_categories":
                    case "flashcard_categories":
                    case "quiz_categories":
                    case "topic_categories":
                    case "term_categories":
                    case "attachment_categories":
                        createCategoriesCards(context, navigationItem);
                        break;
                    case "navigation_group":
                        createNavigationGroupCards(context, navigationItem);
                        break;
                    case "topics":
                        createTopicsCards(context, navigationItem);
                        break;
                    case "attachments":
                        createAttachmentCards(context, navigationItem);
                        break;
                }
            }
        }
        return navigationItems;
    }

}
