/*
 * Hosts one tab per primary tag, each backed by a LibraryAssetsFragment page in a ViewPager2.
 * onCreate starts loading the tags on a fragment-scoped view model. onViewCreated builds the pager
 * adapter and feeds it the tag list through a view-lifecycle observer. It then links tabs to pages
 * with TabLayoutMediator, which reads the titles from the same adapter. Resuming and selecting a
 * tab each send an analytics event, and the floating button opens search.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.LibraryPrimaryTagsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("ConstantConditions")
public class LibraryFragment extends BaseFragment implements
        CustomCoordinatorLayout.ViewActions,
        TabLayout.OnTabSelectedListener {

    private LibraryPrimaryTagsViewModel mLibraryPrimaryTagsViewModel;
    private LibraryViewPagerAdapter mLibraryViewPagerAdapter;

    /**
     * The navigation item goes under the same argument key that the other fragments in this
     * package use.
     */
    public static LibraryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);

        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLibraryPrimaryTagsViewModel = new ViewModelProvider(this).get(LibraryPrimaryTagsViewModel.class);
        // Loading starts once per fragment instance, whereas each child page reloads on every
        // resume.
        mLibraryPrimaryTagsViewModel.loadData(activityContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_library, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        HashMap<String, String> attributes = new HashMap<>();
        // Uses the inherited navigationItemAsset. The event is sent on every resume, including
        // returns from other screens.
        attributes.put(getString(R.string.property_nav_item_name), navigationItemAsset.getName());
        Analytics.trackEvent(getString(R.string.event_viewed_dashboard), attributes);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A new adapter is made for each view. Built from this fragment, the FragmentStateAdapter
        // manages its pages through this fragment's child fragment manager and lifecycle.
        mLibraryViewPagerAdapter = new LibraryViewPagerAdapter(this);
        // Observing with the view lifecycle owner ties the subscription to this view, so a
        // recreated view does not keep feeding an older adapter.
        mLibraryPrimaryTagsViewModel.getData().observe(getViewLifecycleOwner(), data -> {
            mLibraryViewPagerAdapter.updateData(data);
        });

        ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        // Keeps one page on each side of the visible page created.
        viewPager.setOffscreenPageLimit(1);
        // Swiping is off, so pages change only by tapping tabs.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(mLibraryViewPagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(this);

        // TabLayoutMediator uses auto-refresh by default, so the tabs are rebuilt whenever
        // updateData calls notifyDataSetChanged. This lambda then runs once per position to set
        // each title.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(mLibraryViewPagerAdapter.getTabTitle(position));
        }).attach();

        CustomCoordinatorLayout customCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);
        // The menu view is looked up by id and may be absent from the layout; in that case no
        // floating button is set up.
        if (customCoordinatorLayout != null) {
            // Set Default Buttons
            customCoordinatorLayout.setupMenu(1, null, this);

            // Set custom FAB
            customCoordinatorLayout.setFabIcon(R.drawable.icon_search, Utils.getSearchWidgetColor(activityContext));
        }
    }

    /**
     * Left empty, so no menu analytics are sent from this screen.
     */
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
     * Left empty, so the secondary button has no effect here.
     */
    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable asset) {
    }

    @Override
    public void onButtonAssetTrayClick() {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Analytics
        HashMap<String, String> attributes = new HashMap<>();
        // The tab text was set from the String returned by getTabTitle, so the cast holds. A null
        // title gives a null attribute value.
        attributes.put(activityContext.getString(R.string.property_parent_tag), (String) tab.getText());
        Analytics.trackEvent(activityContext.getString(R.string.event_selected_parent_tag), attributes);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Creates a LibraryAssetsFragment for each primary tag.
     */
    public static class LibraryViewPagerAdapter extends FragmentStateAdapter {

        /**
         * Starts empty, so getItemCount is 0 and no pages or tabs exist until the first update.
         */
        private ArrayList<TagAsset> mPrimaryTagAssets = new ArrayList<>();

        public LibraryViewPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The position indexes the current list directly; for example, page 0 gets a
            // LibraryAssetsFragment for the first tag.
            return LibraryAssetsFragment.newInstance(mPrimaryTagAssets.get(position));
        }

        @Override
        public int getItemCount() {
            return mPrimaryTagAssets.size();
        }

        public void updateData(@NonNull ArrayList<TagAsset> primaryTagAssets) {
            // The list is kept by reference, not copied. notifyDataSetChanged makes ViewPager2 and
            // the mediator query the count, pages and titles again.
            mPrimaryTagAssets = primaryTagAssets;
            notifyDataSetChanged();
        }

        @Nullable
        public String getTabTitle(int position) {
            // Uses the same index as createFragment, so tab n and page n always show the same tag.
            return mPrimaryTagAssets.get(position).getName();
        }
    }
}
