/*
 * Shows a row of tabs over a ViewPager2, with one page per inner dashboard kept as a parcelable
 * list in the extra bundle of the inherited navigationItemAsset. newInstance packs the navigation
 * item and a preferred dashboard id into the arguments, and onCreate reads the id back.
 * onViewCreated builds the adapter from the list and links the tabs to the pages with a
 * TabLayoutMediator. On a fresh start it then scrolls to the first page that
 * Utils.isPreferredDashboard accepts.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class TabbedInnerFragment extends TabbedFragment {

    /**
     * Gives the pager one page per asset, in list order, and supplies the tab titles that the
     * mediator reads for the same positions.
     */
    public class AddOnAdapter extends FragmentStateAdapter {

        private final ArrayList<NavigationItemAsset> mNavigationItemAssets;

        public AddOnAdapter(@NonNull Fragment fragment, @NonNull ArrayList<NavigationItemAsset> navigationItemAssets) {
            super(fragment);

            Debug.v();

            mNavigationItemAssets = navigationItemAssets;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = FragmentFactory.getFragment(activityContext, mNavigationItemAssets.get(position));
            // When FragmentFactory returns no fragment for an asset, a blank Fragment fills the
            // page. This keeps the non-null contract of createFragment and keeps the page count
            // equal to the asset count.
            return (fragment == null ? new Fragment() : fragment);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero pages instead of throwing. createFragment and getTabTitle
            // are only asked for positions below this count.
            return (mNavigationItemAssets == null ? 0 : mNavigationItemAssets.size());
        }

        @Nullable
        public String getTabTitle(int position) {
            return mNavigationItemAssets.get(position).getName();
        }
    }

    public static final String BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID = "bundle_extra_preferred_dashboard_id";
    public static final String BUNDLE_EXTRA_INNER_DASHBOARDS = "bundle_extra_inner_dashboards";

    private int mPreferredDashboardId;
    private AddOnAdapter mAddOnAdapter;

    /**
     * Returns the index of the first matching asset, or 0 when none matches or the list is empty,
     * so the pager always gets a usable page. For example, with three assets where only the second
     * matches, the result is 1.
     */
    private int getPreferredIndex(@NonNull ArrayList<NavigationItemAsset> assets) {
        Debug.v();
        for (int index = 0; index < assets.size(); index++) {
            if (Utils.isPreferredDashboard(assets.get(index), mPreferredDashboardId)) {
                return index;
            }
        }
        return 0;
    }

    public static TabbedInnerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, int preferredDashboardId) {
        Debug.v("navigationItemAsset: %s, preferredDashboardId: %d", navigationItemAsset, preferredDashboardId);

        TabbedInnerFragment tabbedInnerFragment = new TabbedInnerFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putInt(BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID, preferredDashboardId);
        tabbedInnerFragment.setArguments(args);
        return tabbedInnerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, or without the key, the id stays 0, because getInt also returns 0
            // for a missing key.
            mPreferredDashboardId = arguments.getInt(BUNDLE_EXTRA_PREFERRED_DASHBOARD_ID);
        }
        Debug.v("navigationItem: %s, preferredDashboardId: %d", navigationItemAsset, mPreferredDashboardId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_tabbed_addon_container, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v("savedInstanceState: %s", savedInstanceState);

        // The pager and tabs are wired for every new view; only the jump to the preferred tab waits
        // for a fresh start, since a restored pager keeps its own page.
        ArrayList<NavigationItemAsset> assets = navigationItemAsset.getExtraBundle().getParcelableArrayList(BUNDLE_EXTRA_INNER_DASHBOARDS);
        Debug.v("assets: %s", assets);

        // A new adapter is built for every new view, so it always belongs to the pager in the
        // current layout.
        mAddOnAdapter = new AddOnAdapter(this, assets);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mAddOnAdapter);

        // attach requires the pager to already have an adapter, so this must follow setAdapter.
        // Each tab's text is the asset name at that position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(mAddOnAdapter.getTabTitle(position))).attach();

        int preferredIndex = getPreferredIndex(assets);
        Debug.v("preferredIndex: %d", preferredIndex);
        // Posting defers the jump to a later message on the pager's queue, after the adapter and
        // the tabs have been set up.
        if (savedInstanceState == null) viewPager.post(() -> viewPager.setCurrentItem(preferredIndex));
    }
}
