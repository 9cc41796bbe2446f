/*
 * Lists category assets in a RecyclerView. Its settings come from the arguments, read in onCreate:
 * filter state, toolbar title, header flag and parent-category flag. A CategoriesViewModel loads
 * CategoryInfo entries; the observer keeps only their category assets and passes them to the
 * adapter. Each onResume sets the title and reloads the data, either in the progress form used by
 * the performance widget or in the default form.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import java.util.ArrayList;

/**
 * Lists the categories of a navigation item's category type, one level at a time, or (progress)
 * those of a performance widget.
 */
public class CategoriesFragment extends BaseFragment {

    public static final String KEY_FILTER_STATE = "key_filter_state";
    public static final String KEY_NAVIGATION_TITLE = "key_navigation_title";
    public static final String KEY_DISPLAY_HEADER = "key_display_header";
    public static final String KEY_DISPLAY_PARENT_CATEGORY = "key_display_parent_category";

    @Nullable
    protected FilterState mFilterState;
    protected boolean mDisplayParentCategory;
    protected boolean mDisplayHeader;
    protected String mNavigationTitle;

    private CategoriesViewModel mCategoriesViewModel;
    private CategoriesItemAdapter mAdapter;

    /**
     * Fills the arguments of a fragment the caller already created, so subclasses can use it too;
     * it sets no parent-category flag, which then reads as false.
     */
    public static void setupInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CategoriesFragment fragment,
                                     @Nullable FilterState filterState, String navigationTitle, boolean displayHeader) {
        Bundle args = new Bundle();
        // This literal must equal BaseFragment.KEY_NAVIGATION_ITEM_ASSET so that super.onCreate
        // finds the navigation item.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(KEY_FILTER_STATE, filterState);
        args.putString(KEY_NAVIGATION_TITLE, navigationTitle);
        args.putBoolean(KEY_DISPLAY_HEADER, displayHeader);
        fragment.setArguments(args);
    }

    /**
     * Can be overridden; onCreate calls it after mFilterState is set, so the filter it receives is
     * never null.
     */
    public CategoriesItemAdapter setupAdapter() {
        return new CategoriesItemAdapter(activityContext, navigationItemAsset, mFilterState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Throws if the fragment was created without arguments.
        Bundle args = requireArguments();
        mFilterState = args.getParcelable(KEY_FILTER_STATE);
        if (mFilterState == null) {
            mFilterState = new FilterState();
        }
        mNavigationTitle = args.getString(KEY_NAVIGATION_TITLE);
        mDisplayHeader = args.getBoolean(KEY_DISPLAY_HEADER);
        mDisplayParentCategory = args.getBoolean(KEY_DISPLAY_PARENT_CATEGORY);

        // The adapter is created with the fragment, not the view, so a recreated view is attached
        // to the same adapter and its data.
        mAdapter = setupAdapter();
        mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        mCategoriesViewModel.setNavigationItemAsset(navigationItemAsset);
        // The fragment itself is the lifecycle owner, so updates arrive while the fragment is
        // started, even between views.
        mCategoriesViewModel.getData().observe(this, categoryInfoHolder -> {
            ArrayList<CategoryAsset> categories = new ArrayList<>();
            for (CategoryInfo categoryInfo : categoryInfoHolder.categoryInfoList) {
                categories.add(categoryInfo.categoryAsset);
            }
            // Category order is the same as in the loaded info list.
            mAdapter.updateData(categories);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_categories, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        recyclerView.setAdapter(mAdapter);

        // The header names the category whose subcategories are listed.
        TextView headerTitle = view.findViewById(R.id.header_title);
        // Without this extra, getInt returns 0.
        int categoryId = navigationItemAsset.getExtraBundle().getInt("extra_categories_category_id");
        // The category is loaded only when a header is wanted; otherwise it stays null and the
        // header is hidden.
        CategoryAsset categoryAsset = mDisplayHeader ? AssetHelper.loadCategory(activityContext, categoryId, false, false) : null;
        headerTitle.setText(categoryAsset != null ? categoryAsset.getName() : null);
        headerTitle.setVisibility(categoryAsset != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and data are set again each time the screen comes
        // back into view.
        setToolbarTitle(mNavigationTitle);
        if (NavigationDestination.isProgress(navigationItemAsset.getNavigationDestination())) {
            // The progress screen: all the categories a performance widget shows the first few of.
            mCategoriesViewModel.loadData(activityContext, navigationItemAsset, false, WidgetPerformanceCategory.PROGRESS_DESTINATIONS);
        } else {
            // The default load uses the navigation item set through setNavigationItemAsset in
            // onCreate.
            mCategoriesViewModel.loadData(activityContext);
        }
    }
}
