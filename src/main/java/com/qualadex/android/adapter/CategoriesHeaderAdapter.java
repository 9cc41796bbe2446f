/*
 * Puts header rows above the inherited category list. The first header is a row of three filter
 * checkboxes bound to the shared FilterState. When a parent category was loaded, a second header
 * opens that whole category. The header count feeds the base class's item count and index offset,
 * so categories start at position 1 or 2. The constructor reads the parent id from the navigation
 * item's extra bundle and loads the parent only when displayParentCategory is false and the id is
 * non-zero. Category rows and the whole-category tap go through the base adapter's binding and
 * openCategory.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Category list headed by the question filters (know / don't know / new). Below a parent
 * category (displayParentCategory false) a second row opens the parent category as a whole.
 */
public class CategoriesHeaderAdapter extends CategoriesItemAdapter {

    /**
     * Distinct from the base class's VIEW_TYPE_CATEGORY value of 0, so each row kind gets its own
     * holders.
     */
    private static final int VIEW_TYPE_FILTERS = 1;
    private static final int VIEW_TYPE_WHOLE_CATEGORY = 2;

    @Nullable
    private final CategoryAsset mParentCategory;

    public CategoriesHeaderAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager,
                                   @NonNull NavigationItemAsset navigationItemAsset,
                                   @Nullable FilterState filterState, boolean displayParentCategory) {
        super(context, navigationItemAsset, filterState);
        // Bundle.getInt returns 0 when the key is absent, and 0 is taken to mean there is no
        // parent.
        int parentId = navigationItemAsset.getExtraBundle().getInt("extra_categories_category_id");
        mParentCategory = (!displayParentCategory && parentId != 0)
                ? AssetHelper.loadCategory(context, parentId, false, false) : null;
    }

    @Override
    protected int getHeaderCount() {
        // The filter row is always present, so five categories give six items, or seven when there
        // is a parent.
        return (mParentCategory != null) ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_FILTERS;
        // Reached only at position 1, because the header count is 2 only when a parent exists.
        if (position < getHeaderCount()) return VIEW_TYPE_WHOLE_CATEGORY;
        return VIEW_TYPE_CATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FILTERS) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.categories_filter_header, parent, false)) { };
        }
        // The whole-category row reuses the base class's category_item layout, which has the name
        // and lock views it needs.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_FILTERS:
                bindFilter(holder.itemView.findViewById(R.id.filter_know), mFilterState.isKnow(), mFilterState::setKnow);
                bindFilter(holder.itemView.findViewById(R.id.filter_dont_know), mFilterState.isDontKnow(), mFilterState::setDontKnow);
                bindFilter(holder.itemView.findViewById(R.id.filter_unanswered), mFilterState.isUnanswered(), mFilterState::setUnanswered);
                break;
            case VIEW_TYPE_WHOLE_CATEGORY:
                ((TextView) holder.itemView.findViewById(R.id.name)).setText(
                        mContext.getString(R.string.categories_all_of, mParentCategory.getName()));
                // The lock stays hidden on this row; openCategory still checks availability and
                // shows the upgrade screen when needed.
                holder.itemView.findViewById(R.id.lock).setVisibility(View.GONE);
                // whole=true makes openCategory open the content of the parent and all its
                // subcategories instead of the next level.
                holder.itemView.setOnClickListener(v -> openCategory(mParentCategory, true));
                break;
            default:
                super.onBindViewHolder(holder, position);
        }
    }

    private interface FilterSetter {
        void set(boolean checked);
    }

    /**
     * Detaching the listener before setChecked keeps this programmatic change, and any recycled
     * holder's old listener, from writing into the filter state. After this, only user taps reach
     * the setter.
     */
    private static void bindFilter(CheckBox checkBox, boolean checked, FilterSetter setter) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener((button, isChecked) -> setter.set(isChecked));
    }
}
