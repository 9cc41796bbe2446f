/*
 * Shows the library list for a pair of primary and secondary tags as tabbed, swipeable pages.
 * onCreate takes both tags from the inherited navigation item's extra bundle and gives them to a
 * fragment-scoped view model. The pager adapter observes that view model's data. onResume reloads
 * and builds the toolbar title from the two tag names, and onViewCreated wires up the pager, the
 * tabs and the floating search button.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.LibraryListViewPagerAdapter;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.LibraryListViewModel;

public class LibraryListFragment extends BaseFragment implements CustomCoordinatorLayout.ViewActions {

    /**
     * These keys are public, so other code can fill the navigation item's extra bundle under the
     * same names.
     */
    public static final String ARGS_PRIMARY_TAG = "args_primary_tag";
    public static final String ARGS_SECONDARY_TAG = "args_secondary_tag";

    private TagAsset mPrimaryTagAsset;
    private TagAsset mSecondaryTagAsset;
    private LibraryListViewModel mLibraryListViewModel;
    private LibraryListViewPagerAdapter mLibraryListViewPagerAdapter;

    /**
     * Only the navigation item is stored here; both tags must already be inside its extra bundle.
     */
    public static LibraryListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);

        LibraryListFragment fragment = new LibraryListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Data for Tabs
        Bundle extraBundle = navigationItemAsset.getExtraBundle();
        // Both tags are read in onCreate, before onResume needs their names for the title.
        mPrimaryTagAsset = extraBundle.getParcelable(ARGS_PRIMARY_TAG);
        mSecondaryTagAsset = extraBundle.getParcelable(ARGS_SECONDARY_TAG);
        // The adapter is built in onCreate, so it survives view recreation and is reattached in
        // onViewCreated.
        mLibraryListViewPagerAdapter = new LibraryListViewPagerAdapter(activityContext);

        mLibraryListViewModel = new ViewModelProvider(this).get(LibraryListViewModel.class);
        // The arguments are set before observing and before the loadData call in onResume, so the
        // first load already uses both tags.
        mLibraryListViewModel.setArguments(mPrimaryTagAsset, mSecondaryTagAsset);
        // The fragment itself is the owner, matching the adapter's lifetime.
        mLibraryListViewModel.getData().observe(this, data -> {
            mLibraryListViewPagerAdapter.updateData(data);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_library_list, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, and the results reach the adapter through the observer from
        // onCreate.
        mLibraryListViewModel.loadData(activityContext);
        // The two names fill library_list_title in order: primary first, then secondary.
        setToolbarTitle(getString(R.string.library_list_title, mPrimaryTagAsset.getName(),
                mSecondaryTagAsset.getName()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        // Keeps one neighbouring page created on each side.
        viewPager.setOffscreenPageLimit(1);
        // Unlike the pager in LibraryFragment, swiping stays enabled here.
        viewPager.setAdapter(mLibraryListViewPagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Titles come from the adapter by position, so they match the page order.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(mLibraryListViewPagerAdapter.getTabTitle(position));
        }).attach();

        CustomCoordinatorLayout customCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);
        // Floating menu setup runs only when the layout contains this view.
        if (customCoordinatorLayout != null) {
            // Set Default Buttons
            customCoordinatorLayout.setupMenu(1, null, this);

            // Set custom FAB
            customCoordinatorLayout.setFabIcon(R.drawable.icon_search, Utils.getSearchWidgetColor(activityContext));
        }
    }

    @Override
    public void sendMenuAnalytics(int eventId) {
    }

    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset item) {
    }

    @Override
    public void onButtonPrimaryClick() {
        // The primary floating button opens search.
        Utils.openSearchViaWidget(activityContext);
    }

    /**
     * Left empty, so the secondary button has no effect on this screen.
     */
    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable myListAsset) {
    }

    @Override
    public void onButtonAssetTrayClick() {
    }
}
