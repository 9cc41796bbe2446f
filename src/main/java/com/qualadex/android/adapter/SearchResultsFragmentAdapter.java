/*
 * Lists the rows of one navigation item's results screen. loadAssets picks the asset list by the
 * item's destination. The RecyclerView callbacks map positions onto that list, plus one trailing
 * suggest card for topic lists, and onBindViewHolder fills each row by the asset's runtime class.
 * Taps build a new NavigationItemAsset and pass it to FragmentFactory: categories lead to deeper
 * category or topic screens, topics to their own screen, and flashcards to a one-card bookmarks
 * screen. The list lives in mAssets, which the constructor fills and a data observer refills
 * whenever notifyDataSetChanged is called.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;


import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows of a search-results screen, by destination: "topic_categories" the topic categories under
 * extra "extra_search_category_id" (0: top level), "topics" the topics of that category (else of
 * the category type, the resource id),
 * "search_results" the topics matching extra "key_search_query", "bookmarks" the bookmarked questions.
 * Topic lists end with a card to suggest a topic (root id suggest_topic_holder). The rows are
 * read again whenever the adapter is notified of a change.
 */
public class SearchResultsFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows bound from mAssets use VIEW_TYPE_ROW, and the single card after them uses
     * VIEW_TYPE_SUGGEST_TOPIC.
     */
    private static final int VIEW_TYPE_ROW = 0;
    private static final int VIEW_TYPE_SUGGEST_TOPIC = 1;

    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    /**
     * loadAssets replaces this list as a whole and never edits it in place; the wildcard lets each
     * destination store its own asset list type.
     */
    private ArrayList<? extends BaseAsset> mAssets = new ArrayList<>();

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View lock;

        RowHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            lock = itemView.findViewById(R.id.lock);
        }
    }

    public SearchResultsFragmentAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        loadAssets();
        // Only onChanged is overridden, so notifyDataSetChanged reloads the rows from AssetHelper,
        // while the item-range notifications leave mAssets as it is.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loadAssets();
            }
        });
    }

    private void loadAssets() {
        // A missing extra reads as 0, which is the top level.
        int categoryId = mNavigationItemAsset.getExtraBundle().getInt("extra_search_category_id");
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "topic_categories":
                // For topic_categories the resource id names a category type; if none loads,
                // typeIds stays empty and the list is empty without querying categories.
                CategoryTypeAsset categoryType = AssetHelper.loadCategoryType(mContext.getContentResolver(), mNavigationItemAsset.getResourceId());
                HashSet<Integer> typeIds = new HashSet<>();
                if (categoryType != null) typeIds.add(categoryType.getId());
                // The parent category id goes to loadCategories as a string, so the top level is
                // passed as "0".
                mAssets = typeIds.isEmpty() ? new ArrayList<CategoryAsset>()
                        : new ArrayList<>(AssetHelper.loadCategories(mContext, typeIds, String.valueOf(categoryId), null, false, false, false));
                break;
            case "topics":
                // A nonzero category id lists that category's topics; 0, for example when the
                // extra was never set, falls back to all topics of the category type in the
                // resource id.
                mAssets = categoryId != 0 ? AssetHelper.loadTopicsForCategoryId(mContext, categoryId)
                        : AssetHelper.loadTopicsForCategoryTypeId(mContext, mNavigationItemAsset.getResourceId());
                break;
            case "search_results":
                // A missing query is searched as an empty string rather than null.
                mAssets = AssetHelper.searchTopics(mContext, mNavigationItemAsset.getExtraBundle().getString("key_search_query", ""));
                break;
            case "bookmarks":
                // Bookmarked flashcards come first, then bookmarked topics, so positions 0 to the
                // flashcard count minus 1 are flashcards.
                ArrayList<BaseAsset> bookmarks = new ArrayList<>(AssetHelper.loadBookmarkedFlashcards(mContext));
                bookmarks.addAll(AssetHelper.loadBookmarkedTopics(mContext));
                mAssets = bookmarks;
                break;
            default:
                // Any other destination gets an empty list and, through hasSuggestTopic, no
                // suggest card either.
                mAssets = new ArrayList<BaseAsset>();
        }
    }

    /**
     * Only topics and search_results end with the suggest card; topic_categories and bookmarks
     * show rows only.
     */
    private boolean hasSuggestTopic() {
        String destination = mNavigationItemAsset.getNavigationDestination();
        return "topics".equals(destination) || "search_results".equals(destination);
    }

    @Override
    public int getItemCount() {
        // For example, 3 topics under topics give 4 items with position 3 as the suggest card,
        // while 3 bookmarks give 3 items.
        return mAssets.size() + (hasSuggestTopic() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last asset is the suggest card, and getItemCount allows at most
        // one such position.
        return position < mAssets.size() ? VIEW_TYPE_ROW : VIEW_TYPE_SUGGEST_TOPIC;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_TYPE_SUGGEST_TOPIC) {
            // RecyclerView.ViewHolder is abstract, so the suggest card gets an empty anonymous
            // subclass; it needs no view references because only its click listener is set.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.search_suggest_topic_item, parent, false)) { };
        }
        return new RowHolder(inflater.inflate(R.layout.asset_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_SUGGEST_TOPIC) {
            // The builder and every FragmentFactory call here cast mContext to Activity, so this
            // adapter must be created with an Activity context. The mail subject is formatted with
            // the app's product name.
            holder.itemView.setOnClickListener(v -> new Utils.SupportEmailIntentBuilder((Activity) mContext)
                    .setSubject(mContext.getString(R.string.suggest_topic_subject, App.getInstance(mContext).getProductName()))
                    .startIntent());
            return;
        }
        RowHolder rowHolder = (RowHolder) holder;
        BaseAsset asset = mAssets.get(position);
        if (asset instanceof CategoryAsset) {
            CategoryAsset categoryAsset = (CategoryAsset) asset;
            rowHolder.title.setText(categoryAsset.getName());
            rowHolder.lock.setVisibility(View.GONE);
            rowHolder.itemView.setOnClickListener(v -> openCategory(categoryAsset));
        } else if (asset instanceof FlashcardAsset) {
            FlashcardAsset flashcardAsset = (FlashcardAsset) asset;
            // The question is HTML. toString drops the styling, the U+FFFC placeholders that
            // fromHtml leaves for embedded objects such as images are removed, and trim cuts the
            // whitespace left around them. A null question shows as empty.
            rowHolder.title.setText(Html.fromHtml(flashcardAsset.getQuestion() == null ? "" : flashcardAsset.getQuestion(), Html.FROM_HTML_MODE_COMPACT).toString().replace("\uFFFC", "").trim());
            rowHolder.lock.setVisibility(View.GONE);
            rowHolder.itemView.setOnClickListener(v -> {
                ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
                flashcardAssets.add(flashcardAsset);
                // Opens a bookmarks screen holding only this flashcard, under the current screen's
                // name.
                NavigationItemAsset item = new NavigationItemAsset();
                item.setNavigationDestination("bookmarks");
                item.setName(mNavigationItemAsset.getName());
                FragmentFactory.setFragment((Activity) mContext, item, flashcardAssets);
            });
        } else if (asset instanceof TopicAsset) {
            TopicAsset topicAsset = (TopicAsset) asset;
            // A topic is open when it is free or its premium purchase was made; otherwise the lock
            // shows and a tap goes to the upgrade screen instead of the topic.
            boolean available = topicAsset.isPurchaseOrderFree(mContext) || topicAsset.isPurchaseOrderPremiumPurchased();
            // Unlike flashcard questions, the topic title keeps its HTML styling as a Spanned.
            rowHolder.title.setText(Html.fromHtml(topicAsset.getTitle() == null ? "" : topicAsset.getTitle(), Html.FROM_HTML_MODE_COMPACT));
            rowHolder.lock.setVisibility(available ? View.GONE : View.VISIBLE);
            rowHolder.itemView.setOnClickListener(v -> {
                if (!available) {
                    FragmentFactory.showUpgradeScreen(mContext);
                    return;
                }
                NavigationItemAsset item = new NavigationItemAsset();
                item.setNavigationDestination("topic");
                item.setName(topicAsset.getTitle());
                item.setResourceId(topicAsset.getId());
                FragmentFactory.setFragment((Activity) mContext, item);
            });
        }
    }

    private void openCategory(@NonNull CategoryAsset categoryAsset) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setName(categoryAsset.getName());
        // The new screen keeps this screen's resource id, the category type that its own
        // loadAssets reads.
        item.setResourceId(mNavigationItemAsset.getResourceId());
        // A category with subcategories opens another topic_categories level whose parent is this
        // category, and a leaf category opens its topics. Either way its id becomes
        // extra_search_category_id for the next loadAssets.
        boolean hasSubcategories = !AssetHelper.loadCategorySubcategoriesRecursive(mContext, categoryAsset.getId()).isEmpty();
        item.setNavigationDestination(hasSubcategories ? "topic_categories" : "topics");
        item.getExtraBundle().putInt("extra_search_category_id", categoryAsset.getId());
        FragmentFactory.setFragment((Activity) mContext, item);
    }
}
