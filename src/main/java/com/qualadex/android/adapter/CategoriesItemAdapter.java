/*
 * Backs the category list screens. Each row shows a category's name, with a lock when the category
 * is neither free nor premium-purchased. Subclasses add header rows by overriding getHeaderCount,
 * which offsets both the item count and the index into the category list. A tap goes through
 * openCategory, which loads all subcategories recursively and maps a progress destination onto its
 * category type's chapter list. It then either opens the next level of the same list or builds a
 * content destination whose extras carry category ids. The filter state goes into every opened
 * item's extra bundle.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * One row per category. A category with subcategories opens the next level of the same list; a
 * leaf opens its content (questions, terms, topics, media, a quiz or a scenario). Locked
 * categories open the upgrade screen.
 */
public class CategoriesItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int VIEW_TYPE_CATEGORY = 0;
    /**
     * The category ids a question or term list opens (the key the home carousel's cards use).
     */
    private static final String EXTRA_CATEGORY_IDS = "extra_widget_carousel_category_ids";

    protected final Context mContext;
    protected final NavigationItemAsset mNavigationItemAsset;
    @Nullable
    protected final FilterState mFilterState;
    /**
     * Replaced by updateData; it starts empty, so the count is just the header count.
     */
    protected ArrayList<CategoryAsset> mCategoryAssets = new ArrayList<>();

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View lock;

        CategoryHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            lock = itemView.findViewById(R.id.lock);
        }
    }

    public CategoriesItemAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset,
                                 @Nullable FilterState filterState) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mFilterState = filterState;
    }

    public void updateData(@NonNull ArrayList<CategoryAsset> categoryAssets) {
        mCategoryAssets = categoryAssets;
        notifyDataSetChanged();
    }

    /**
     * Rows shown above the categories.
     */
    protected int getHeaderCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + mCategoryAssets.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_CATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(mContext).inflate(R.layout.category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Subtracting the header count maps list positions onto categories; with two headers,
        // position 2 is the first category.
        CategoryAsset categoryAsset = mCategoryAssets.get(position - getHeaderCount());
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        categoryHolder.name.setText(categoryAsset.getName());
        // The lock only marks the row. The click still calls openCategory, which checks
        // availability again at tap time.
        boolean available = isAvailable(categoryAsset);
        categoryHolder.lock.setVisibility(available ? View.GONE : View.VISIBLE);
        categoryHolder.itemView.setOnClickListener(v -> openCategory(categoryAsset, false));
    }

    private boolean isAvailable(@NonNull CategoryAsset categoryAsset) {
        return categoryAsset.isPurchaseOrderFree(mContext) || categoryAsset.isPurchaseOrderPremiumPurchased();
    }

    /**
     * Opens a category: its subcategories, or (leaf, or whole=true) its content.
     */
    protected void openCategory(@NonNull CategoryAsset categoryAsset, boolean whole) {
        Debug.v("category: %s, whole: %b", categoryAsset.getName(), whole);
        // Locked categories stop here, before any subcategories are loaded.
        if (!isAvailable(categoryAsset)) {
            FragmentFactory.showUpgradeScreen(mContext);
            return;
        }

        // Copied into an ArrayList that is indexed and sized below. An empty result makes this
        // category a leaf.
        ArrayList<CategoryAsset> subcategories = new ArrayList<>(AssetHelper.loadCategorySubcategoriesRecursive(mContext, categoryAsset.getId()));
        String destination = mNavigationItemAsset.getNavigationDestination();
        // For list destinations the resource id is the category type id, and it is carried on to
        // the next screen.
        int categoryTypeId = mNavigationItemAsset.getResourceId();
        if (NavigationDestination.isProgress(destination)) {
            // A progress row opens as the same row in the chapters list of its category type.
            destination = "flashcard_categories";
            categoryTypeId = categoryAsset.getCategoryTypeId();
        }
        NavigationItemAsset item = new NavigationItemAsset();
        item.setName(categoryAsset.getName());
        // May be null. The opened screen receives this list's filter state, so the user's filter
        // choices carry to the next level.
        item.getExtraBundle().putParcelable(CategoriesFragment.KEY_FILTER_STATE, mFilterState);

        // whole forces content even when subcategories exist; a leaf always gets content.
        if (!whole && !subcategories.isEmpty()) {
            // Next level of the same list.
            item.setNavigationDestination(destination);
            item.setResourceId(categoryTypeId);
            // The next level reads this id as its parent, and CategoriesHeaderAdapter uses it for
            // the whole-category row.
            item.getExtraBundle().putInt("extra_categories_category_id", categoryAsset.getId());
        } else {
            // The category with all its subcategories; a locked one stays 0, as in the home carousel.
            int[] categoryIds = new int[subcategories.size() + 1];
            // For example, category 7 with subcategories 8 (free) and 9 (locked) gives {7, 8, 0}.
            // The tapped category itself already passed the availability check above.
            categoryIds[0] = categoryAsset.getId();
            for (int i = 0; i < subcategories.size(); i++) {
                categoryIds[i + 1] = isAvailable(subcategories.get(i)) ? subcategories.get(i).getId() : 0;
            }
            // This is the default resource id; only quiz and scenario overwrite it, with the
            // category id.
            item.setResourceId(categoryTypeId);
            switch (destination) {
                case "quiz_categories":
                    item.setNavigationDestination("quiz");
                    item.setResourceId(categoryAsset.getId());
                    break;
                case "scenario_categories":
                    item.setNavigationDestination("scenario");
                    item.setResourceId(categoryAsset.getId());
                    break;
                case "attachment_categories":
                    item.setNavigationDestination("attachments");
                    // Attachments get the id array under their own key, while topics below get
                    // only the single category id.
                    item.getExtraBundle().putIntArray("extra_attachments_category_ids", categoryIds);
                    break;
                case "topic_categories":
                    item.setNavigationDestination("topics");
                    item.getExtraBundle().putInt("extra_search_category_id", categoryAsset.getId());
                    break;
                case "term_categories":
                    item.setNavigationDestination("terminology");
                    item.getExtraBundle().putIntArray(EXTRA_CATEGORY_IDS, categoryIds);
                    break;
                // Any other destination, including flashcard_categories from the progress mapping,
                // opens questions.
                default:
                    item.setNavigationDestination("flashcards");
                    item.getExtraBundle().putIntArray(EXTRA_CATEGORY_IDS, categoryIds);
                    break;
            }
        }
        FragmentFactory.setFragment((Activity) mContext, item);
    }
}
