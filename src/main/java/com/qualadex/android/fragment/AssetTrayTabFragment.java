/*
 * Shows the assets of one asset-tray tab as embedded child fragments. The asset list is passed in
 * as a parcelable argument and read back in onCreate. In onViewCreated, any child fragments still
 * in the holder are removed. Then, for each TopicAsset, a topic navigation item is built and
 * FragmentFactory is asked for a fragment to add. Other asset types are skipped.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

public class AssetTrayTabFragment extends BaseFragment {
  private static final String KEY_TAB_ASSETS = "key_tab_assets";

  /**
   * Null when there are no arguments; onViewCreated then does nothing.
   */
  private ArrayList<? extends BaseAsset> mAssets;

  public AssetTrayTabFragment() {
    // Required empty public constructor
  }

  public static AssetTrayTabFragment newInstance(ArrayList<? extends BaseAsset> assets) {
    AssetTrayTabFragment assetFragment = new AssetTrayTabFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(KEY_TAB_ASSETS, assets);
    assetFragment.setArguments(args);

    return assetFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    if (arguments != null) {
      mAssets = arguments.getParcelableArrayList(KEY_TAB_ASSETS);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.fragment_asset_tray_tab, container, false);

    return mainView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    if (mAssets == null) return;

    // Clean up previous fragments
    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.assets_holder);
    // Removes the holder's fragments one at a time, for example ones restored after recreation, so
    // they are not duplicated. commitNow is synchronous, so the next lookup sees the removal; an
    // asynchronous commit would leave the loop finding the same fragment again and again.
    while (fragment != null) {
      getChildFragmentManager().beginTransaction()
          .remove(fragment)
          .commitNowAllowingStateLoss();
      fragment = getChildFragmentManager().findFragmentById(R.id.assets_holder);
    }

    // Add a fragment for each topic asset associated to this tab
    for (BaseAsset asset : mAssets) {
      // Reset so that a non-topic asset does not add the fragment from the previous iteration a
      // second time.
      fragment = null;

      if (asset instanceof TopicAsset) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("topic");
        navigationItemAsset.setResourceId(asset.getId());
        // Marks the topic request as embedded through the item's extra bundle.
        navigationItemAsset.getExtraBundle().putBoolean("key_embedded", true);
        fragment = FragmentFactory.getFragment(activityContext, navigationItemAsset);
      }

      // FragmentFactory can return null, and such assets are skipped. Fragments are added to the
      // same holder in list order.
      if (fragment != null) {
        getChildFragmentManager().beginTransaction()
            .add(R.id.assets_holder, fragment)
            .commitAllowingStateLoss();
      }
    }
  }
}
