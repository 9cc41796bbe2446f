package com.qualadex.android.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.ui.AssetTrayResizableHolderLayout;

import java.util.HashMap;

/**
 * Shared flashcard screen logic: previous and next navigation, auto-scrolling to inserted items,
 * and hosting the asset tray.
 */
abstract public class BaseFlashcardFragment extends SuperFlashcardFragment {
  public static final String KEY_FLASHCARD_META_DATA = "key_flashcard_meta_data";

  protected FlashcardAdapter mFlashcardAdapter;
  protected RecyclerView mRecyclerView;
  protected LinearLayoutManager mLinearLayoutManager;
  protected int mIndex;
  protected int mSize;

  private RecyclerView.AdapterDataObserver mAdapterObserver;

  public BaseFlashcardFragment() {
  }

  @Override
  public void onCategoryUpdated() {
    if (mCategoryAsset != null) {
      mFlashcardAdapter.updateCategory(mCategoryAsset);
    }
  }

  @Override
  public void onClick(View view) {
    Debug.v();

    Fragment parentFragment = getParentFragment();
    int id = view.getId();
    // Both buttons assume the parent fragment is a QuestionContainerFragment; any other parent
    // throws a ClassCastException.
    if (id == R.id.btn_previous) {
      Debug.v("Click Previous");
      ((QuestionContainerFragment) parentFragment).previousModel();
    } else if (id == R.id.btn_next) {
      Debug.v("Click Next");
      ((QuestionContainerFragment) parentFragment).nextModel();
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Debug.v();

    // The tray height depends on the screen size, so it is reset when the orientation or size
    // changes.
    View assetTrayHolder = mainView.findViewById(R.id.asset_tray_holder);
    if (assetTrayHolder instanceof AssetTrayResizableHolderLayout) {
      ((AssetTrayResizableHolderLayout) assetTrayHolder).resetHeight();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Debug.v();

    Bundle args = getArguments();
    if (args != null) {
      // Both default to 0 when the arguments don't carry the keys.
      mIndex = args.getInt("key_index");
      mSize = args.getInt("key_size");
    }

    // Scroll to newly inserted items of view type 3 or 6
    mAdapterObserver = new RecyclerView.AdapterDataObserver() {
      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        // Only the first inserted item is checked, so a batch insert scrolls only when its first
        // item has view type 3 or 6.
        int viewType = mFlashcardAdapter.getItemViewType(positionStart);
        if (viewType == 3 || viewType == 6) {
          scrollToPosition(positionStart);
        }
      }
    };
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Debug.v();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (mRecyclerView != null) {
      // Clearing the adapter detaches it from the old RecyclerView, because the adapter outlives
      // the view.
      mRecyclerView.setAdapter(null);
    }
  }

  @Override
  public void onFlashcardUpdated() {
    if (mFlashcardAsset != null) {
      mFlashcardAdapter.updateFlashcard(mFlashcardAsset);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mAdapterObserver != null) {
      // Registration is paired with onResume, so inserts that happen while paused never trigger a
      // scroll.
      mFlashcardAdapter.unregisterAdapterDataObserver(mAdapterObserver);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mAdapterObserver != null) {
      mFlashcardAdapter.registerAdapterDataObserver(mAdapterObserver);
    }
  }

  /**
   * Smooth scroll to the given position, keeping the item clear of the bottom buttons.
   *
   * @param position The position to scroll to
   */
  public void scrollToPosition(final int position) {
    // Adjusts the default scroll distance so the target isn't hidden behind the know buttons, or
    // the navigation buttons when those are absent.
    RecyclerView.SmoothScroller customScroller = new LinearSmoothScroller(activityContext) {
      @Override
      public int calculateDyToMakeVisible(View view, int snapPreference) {
        int dy = super.calculateDyToMakeVisible(view, snapPreference);
        View navigationButtons = mainView.findViewById(R.id.navigation_buttons);
        View knowButtons = mainView.findViewById(R.id.know_buttons);
        if (null != knowButtons) {
          navigationButtons = knowButtons;
        }
        if (navigationButtons != null) {

          // Scrolling up: decrease offset by navigation buttons view height
          // Scrolling down: decrease offset by navigation buttons intersection
          int offset = 0;
          if (dy < 0) { // scrolling up
            // Scrolling up moves one button-bar height further; for example, dy -300 with a 120 px
            // bar becomes -420.
            offset = -navigationButtons.getHeight();
          } else {
            float viewBottom = view.getY() + view.getHeight();
            float buttonsTop = navigationButtons.getY();
            // Only the overlap is subtracted: an item bottom at 1000 with the buttons top at 900
            // gives an offset of -100.
            float delta = viewBottom - buttonsTop;
            if (delta > 0) {
              offset = -(int) delta;
            }
          }

          dy += offset;
        }

        return dy;
      }
    };
    customScroller.setTargetPosition(position);
    mLinearLayoutManager.startSmoothScroll(customScroller);
  }

  /**
   * Setup asset tray fragment. Add it and listen to resize events here. When the grouping ID is
   * valid, add the asset tray fragment to the screen. Set the padding on the list view to prevent
   * the last item in the list from being completely covered.
   *
   * @param groupingId The grouping ID to load and feed to asset tray fragment
   */
  public void setupAssetTray(int groupingId) {
    Debug.v("groupingId: %d", groupingId);

    // Ids of zero or below mean there is no tray, so the holder keeps its current visibility.
    if (groupingId <= 0) return;

    final View assetTrayHolder = mainView.findViewById(R.id.asset_tray_holder);
    if (!(assetTrayHolder instanceof AssetTrayResizableHolderLayout)) return;

    // If the fragment can be found, don't add another one to the screen again
    Fragment found = getChildFragmentManager().findFragmentById(R.id.asset_tray_fragment_container);
    // A shown tray is set up already. A re-created view (holder hidden again) finds the restored
    // tray fragment in the child manager and wires that one below.
    if (found != null && assetTrayHolder.getVisibility() == View.VISIBLE) return;

    // Add the asset tray fragment
    final AssetTrayFragment assetTrayFragment = found != null ? (AssetTrayFragment) found : AssetTrayFragment.newInstance(groupingId);
    if (found == null) getChildFragmentManager().beginTransaction()
        .add(R.id.asset_tray_fragment_container, assetTrayFragment)
        .commitAllowingStateLoss();

    assetTrayHolder.setVisibility(View.VISIBLE);

    // Pad the list bottom so the collapsed asset tray does not cover the last item
    Resources res = getResources();
    // Pads by the collapsed tray height minus the navigation bar height, for example 200 - 56 =
    // 144 px.
    int paddingBottom = res.getDimensionPixelSize(R.dimen.asset_tray_height_min)
        - res.getDimensionPixelSize(R.dimen.navigation_bar_height);

    mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(),
        mRecyclerView.getPaddingRight(), paddingBottom);

    // Setup analytics properties
    final HashMap<String, String> properties = new HashMap<>();
    properties.put(activityContext.getString(R.string.property_asset_id),
        String.valueOf(groupingId));
    if (mFlashcardAsset != null) {
      properties.put(activityContext.getString(R.string.property_parent_asset_id),
          String.valueOf(mFlashcardAsset.getId()));
      properties.put(activityContext.getString(R.string.property_parent_asset_type),
          String.valueOf(mFlashcardAsset.getType()));
      properties.put(activityContext.getString(R.string.property_parent_category_id),
          String.valueOf(mFlashcardAsset.getCategoryId()));
    }

    // Listen to resizing notification events
    AssetTrayResizableHolderLayout assetTrayResizableHolderLayout =
        (AssetTrayResizableHolderLayout) assetTrayHolder;
    assetTrayResizableHolderLayout.setOnResizeNotification(new
        AssetTrayResizableHolderLayout.ResizeNotification() {

          @Override
          public void onResize(int currentHeight) {
            Debug.v("AssetTray onResize: %d", currentHeight);
            properties.put(activityContext.getString(R.string.property_asset_tray_size),
                String.valueOf(currentHeight));
            Analytics.trackEvent(activityContext.getString(R.string.event_resized_asset_tray),
                properties);
          }

          @Override
          public void onClose() {
            Debug.v("AssetTray onClose");
            assetTrayFragment.setIsOpened(false);
            properties.put(activityContext.getString(R.string.property_asset_tray_size),
                String.valueOf(0));
            Analytics.trackEvent(activityContext.getString(R.string.event_closed_asset_tray),
                properties);
          }

          @Override
          public void onOpen() {
            Debug.v("AssetTray onOpen");
            assetTrayFragment.setIsOpened(true);
            // Open and close events report a size of 0; only resize events report the real height.
            properties.put(activityContext.getString(R.string.property_asset_tray_size),
                String.valueOf(0));
            Analytics.trackEvent(activityContext.getString(R.string.event_viewed_asset_tray),
                properties);
          }
        });

    // Handle the event of user manually selecting tabs
    assetTrayFragment.setTabSelectedNotification(() -> {
      Debug.v("AssetTray onTabSelected");
      assetTrayResizableHolderLayout.tabSelected(false);
    });

    // Pop open the asset tray to show it for users on rate limited screens
    if (RateLimitHelper.getRateLimitEnabled()
        && RateLimitHelper.isRateLimitedDestination(
        navigationItemAsset.getNavigationDestination())) {
      // Posting delays the pop-open until after layout, so the holder has its measured size when
      // it opens.
      assetTrayHolder.post(() -> assetTrayResizableHolderLayout.popOpenAssetTray(
          getResources().getDimensionPixelSize(R.dimen.rate_limit_extra_asset_tray)));
    }
  }

  public void updateFlashcardStats(@NonNull FlashcardMetaDataAsset metaData) {
    Debug.v();

    // Stats are applied only while the view exists, because the adapter updates through the
    // RecyclerView.
    if (mRecyclerView != null) {
      mFlashcardAdapter.updateFlashcardStats(mRecyclerView, metaData);
    }
  }
}
