/*
 * Shows a grouping's child groupings as tabs over a ViewPager2 and reports tab views to analytics.
 * onCreate reads the grouping id from the arguments and starts the view model load. onViewCreated
 * builds the adapter, feeds it each LiveData emission, and lets a TabLayoutMediator build one
 * custom tab view per page. The tab-viewed event is sent only while bIsOpened is true, and the
 * host sets that flag through setIsOpened. Tab unselect and reselect events are passed on to the
 * host through the optional UserTabSelectedNotification.
 */
package com.qualadex.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.ui.AssetTrayResizableHolderLayout;
import com.qualadex.android.viewmodel.AssetTrayTabsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetTrayFragment extends BaseFragment {
  /**
   * Read from the "key_id" argument in onCreate; stays 0 when no arguments were set.
   */
  private int mGroupingId;

  private TabLayout mTabLayout;

  /**
   * Set by the host through setTabSelectedNotification; it may still be null, so each use checks
   * it first.
   */
  private AssetTrayResizableHolderLayout.UserTabSelectedNotification mUserTabSelectedNotification;

  private AssetTrayTabsViewModel mAssetTrayTabsViewModel;

  /**
   * Created in onViewCreated, so trackTabViewed and the mediator callback must not run before the
   * view exists.
   */
  private AssetTrayViewPagerAdapter mAssetTrayViewPagerAdapter;

  /**
   * Gates trackTabViewed; it stays false until the host calls setIsOpened(true).
   */
  private boolean bIsOpened;

  public AssetTrayFragment() {
    // Required empty public constructor
  }

  /**
   * The grouping id travels in the fragment arguments, so it is still there when the system
   * recreates the fragment.
   */
  public static AssetTrayFragment newInstance(int groupingId) {
    Debug.v();

    AssetTrayFragment fragment = new AssetTrayFragment();
    Bundle args = new Bundle();
    args.putInt("key_id", groupingId);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Builds the tab-viewed event from the adapter's tab at the given position. For example, with
   * position 1 and mGroupingId 40, the tab name and asset id come from tabs[1], and the parent
   * asset id is "40".
   */
  private void trackTabViewed(int position) {
    Debug.v("Is opened: %s", bIsOpened);

    // getSelectedTabPosition returns -1 when no tab is selected, for example before any data has
    // arrived, so a negative position is ignored.
    if (!bIsOpened || position < 0) return;

    String tabName = mAssetTrayViewPagerAdapter.getTabTitle(position);
    Debug.v("Tab Name: %s", tabName);

    HashMap<String, String> properties = new HashMap<>();
    properties.put(getString(R.string.property_tab_name), tabName);
    properties.put(getString(R.string.property_parent_asset_id), String.valueOf(mGroupingId));
    properties.put(getString(R.string.property_parent_asset_type), "Grouping");
    properties.put(getString(R.string.property_asset_id),
        String.valueOf(mAssetTrayViewPagerAdapter.getTabGroupingId(position)));

    Analytics.trackEvent(getString(R.string.event_viewed_tab_on_asset_tray), properties);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Debug.v();

    Bundle arguments = getArguments();
    if (arguments != null) {
      mGroupingId = arguments.getInt("key_id");
    }

    // Scoped to this fragment, so the view model survives configuration changes. loadData still
    // runs on every onCreate.
    mAssetTrayTabsViewModel = new ViewModelProvider(this).get(AssetTrayTabsViewModel.class);
    mAssetTrayTabsViewModel.loadData(activityContext, mGroupingId);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    Debug.v();

    mainView = inflater.inflate(R.layout.fragment_asset_tray, container, false);

    return mainView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    Debug.v();

    // Setup Live Data changes to refresh adapter
    mAssetTrayViewPagerAdapter = new AssetTrayViewPagerAdapter(this);
    // Observed with the view lifecycle owner, so the observer is removed when the view is
    // destroyed. Each emission replaces the adapter's whole tab list.
    mAssetTrayTabsViewModel.getData().observe(getViewLifecycleOwner(), assetTrayTabsList ->
        mAssetTrayViewPagerAdapter.updateData(assetTrayTabsList));

    ViewPager2 viewPager = view.findViewById(R.id.view_pager);
    // Keeps up to two pages on each side of the current page alive.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(mAssetTrayViewPagerAdapter);

    // OnPageChange event listener specifically NOT added; the TabLayout is handling it already

    mTabLayout = view.findViewById(R.id.tab_layout);
    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      // Rebuilds the typeface from the current family with NORMAL before applying the style, so
      // BOLD and NORMAL swap cleanly. It does nothing on tabs that have no custom view yet.
      private void setTypeFace(TabLayout.Tab tab, int style) {
        View customView = tab.getCustomView();
        if (customView != null) {
          TextView textView = customView.findViewById(R.id.asset_tray_tab_text);
          textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), style);
        }
      }

      /**
       * Fire notification whenever a user selects the same tab.
       *
       * @param tab The current tab that was reselected
       */
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        Debug.v();
        if (mUserTabSelectedNotification != null) {
          mUserTabSelectedNotification.interacted();
        }
      }

      /**
       * Anytime we select a tab (selectTab(t) or user selection), track the asset tray tab viewed
       * analytics event.
       *
       * @param tab The current tab that was selected
       */
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        setTypeFace(tab, Typeface.BOLD);

        // Only reaches analytics while the tray is open; see trackTabViewed.
        trackTabViewed(tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        Debug.v();

        // Together with onTabReselected this notifies the host, but onTabSelected does not. A
        // switch between two tabs therefore gives exactly one interacted() call.
        setTypeFace(tab, Typeface.NORMAL);

        // Notify the holder of the interaction
        if (mUserTabSelectedNotification != null) {
          mUserTabSelectedNotification.interacted();
        }
      }
    });

    // Add custom view to each tab with html string and new content label
    new TabLayoutMediator(mTabLayout, viewPager, (tab, position) -> {
      // The mediator calls this once for each tab when it is attached and again when the adapter
      // reports changed data.
      View tabView = LayoutInflater.from(activityContext).inflate(
          R.layout.asset_tray_tab, tab.view, false);
      TextView textView = tabView.findViewById(R.id.asset_tray_tab_text);
      textView.setText(Html.fromHtml(mAssetTrayViewPagerAdapter.getTabTitle(position),
          Html.FROM_HTML_MODE_COMPACT));
      // The new-content badge is shown only when the tab's display type equals "new_content",
      // ignoring case.
      tabView.findViewById(R.id.asset_tray_tab_new_content).setVisibility(
          mAssetTrayViewPagerAdapter.hasNewContent(position) ? View.VISIBLE : View.GONE);
      tab.setCustomView(tabView);
    }).attach();
  }

  /**
   * Manually track the viewed tab event if asset tray was already opened.
   *
   * @param opened If asset tray is currently opened or closed
   */
  public void setIsOpened(boolean opened) {
    // Opening the tray causes no tab selection, so the selected tab is tracked here directly.
    // mTabLayout must already exist, which means onViewCreated has run.
    bIsOpened = opened;
    if (bIsOpened) {
      trackTabViewed(mTabLayout.getSelectedTabPosition());
    }
  }

  /**
   * Set the implementation for the user manually selecting a tab.
   *
   * @param userTabSelectedNotification The implementation of the tab selected notification
   */
  public void setTabSelectedNotification(
      AssetTrayResizableHolderLayout.UserTabSelectedNotification userTabSelectedNotification) {
    Debug.v();
    mUserTabSelectedNotification = userTabSelectedNotification;
  }

  /**
   * Pager adapter holding one tab per grouping, refreshed through {@link #updateData}.
   */
  public static class AssetTrayViewPagerAdapter extends FragmentStateAdapter {
    /**
     * Starts empty, so getItemCount is 0 until updateData delivers the loaded list.
     */
    private ArrayList<GroupingAsset> tabs;

    public AssetTrayViewPagerAdapter(@NonNull Fragment fragment) {
      super(fragment);
      tabs = new ArrayList<>();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      // Each page receives only the assets of its own grouping.
      return AssetTrayTabFragment.newInstance(tabs.get(position).getAssets());
    }

    @Override
    public int getItemCount() {
      return tabs.size();
    }

    /**
     * The position must be within the current tabs list, or get throws.
     */
    public int getTabGroupingId(int position) {
      return tabs.get(position).getId();
    }

    @Nullable
    public String getTabTitle(int position) {
      return tabs.get(position).getName();
    }

    public boolean hasNewContent(int position) {
      // The literal comes first, so a null display type gives false rather than an exception.
      return "new_content".equalsIgnoreCase(
          tabs.get(position).getAssetAssociationDisplayType());
    }

    public void updateData(@NonNull ArrayList<GroupingAsset> assetTrayTabsList) {
      // Keeps the caller's list reference instead of copying it. notifyDataSetChanged then rebinds
      // all pages and tabs.
      tabs = assetTrayTabsList;
      notifyDataSetChanged();
    }
  }
}
