package com.qualadex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Coordinator layout with a floating action menu at its bottom end.
 * Menu type 1: one primary button. Type 2: a menu button that opens the items of the navigation
 * group named by the menu name. Type 3: the menu plus the primary (next/done) and secondary
 * (associated asset) buttons once they are set.
 */
public class CustomCoordinatorLayout extends CoordinatorLayout {

    /**
     * Callbacks of the floating action menu.
     */
    public interface ViewActions {
        void sendMenuAnalytics(@StringRes int eventId);

        void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset);

        void onButtonPrimaryClick();

        void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable);

        void onButtonAssetTrayClick();
    }

    private ViewActions mViewActions;
    private FloatingActionButton mButtonPrimary;
    private FloatingActionButton mButtonSecondary;
    private FloatingActionButton mButtonMenu;
    private ViewGroup mMenuItems;
    private AssetAssociable mAssetAssociable;
    private BaseAsset mSyncableAsset;
    private String mMenuName;

    public CustomCoordinatorLayout(@NonNull Context context) {
        this(context, null);
    }

    public CustomCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void inflateMenu() {
        // A non-null primary button marks the menu as inflated. Every entry point calls this, so
        // the layout is added once, on first use.
        if (mButtonPrimary != null) return;
        LayoutInflater.from(getContext()).inflate(R.layout.custom_coordinator_layout_menu, this, true);
        mButtonPrimary = findViewById(R.id.fab_primary);
        mButtonSecondary = findViewById(R.id.fab_secondary);
        mButtonMenu = findViewById(R.id.fab_menu);
        mMenuItems = findViewById(R.id.fab_menu_items);

        // Buttons can exist before setupMenu, for example after setFabIcon, so listeners check
        // that a receiver is set.
        mButtonPrimary.setOnClickListener(v -> {
            if (mViewActions != null) mViewActions.onButtonPrimaryClick();
        });
        mButtonSecondary.setOnClickListener(v -> {
            // The secondary event needs an associated asset; without one a click does nothing.
            if (mViewActions != null && mAssetAssociable != null) {
                mViewActions.onButtonSecondaryClick(mAssetAssociable);
            }
        });
        mButtonMenu.setOnClickListener(v -> toggleMenu());
    }

    /**
     * @param menuType  1 primary button, 2 menu, 3 menu with primary and secondary buttons
     * @param menuName  name of the navigation group holding the menu items (types 2 and 3)
     * @param viewActions receiver of the button and menu events
     */
    public void setupMenu(int menuType, @Nullable String menuName, @NonNull ViewActions viewActions) {
        Debug.v("menuType: %d, menuName: %s", menuType, menuName);
        inflateMenu();
        mViewActions = viewActions;
        mMenuName = menuName;

        // Type 1 shows only the primary button. Any other value shows the menu button and hides
        // the primary until updateButtonPrimary. The secondary stays hidden until
        // updateButtonSecondary gets a non-null asset.
        mButtonPrimary.setVisibility(menuType == 1 ? View.VISIBLE : View.GONE);
        mButtonSecondary.setVisibility(View.GONE);
        mButtonMenu.setVisibility(menuType == 1 ? View.GONE : View.VISIBLE);
        // Drops items from an earlier setup; they are rebuilt on every open.
        mMenuItems.removeAllViews();
        mMenuItems.setVisibility(View.GONE);
    }

    public void setFabIcon(@DrawableRes int icon, @ColorInt int color) {
        inflateMenu();
        mButtonPrimary.setImageResource(icon);
        mButtonPrimary.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void updateButtonPrimary(@DrawableRes int icon, boolean visible) {
        inflateMenu();
        mButtonPrimary.setImageResource(icon);
        mButtonPrimary.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateButtonSecondary(@Nullable AssetAssociable assetAssociable) {
        inflateMenu();
        mAssetAssociable = assetAssociable;
        mButtonSecondary.setVisibility(assetAssociable != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The asset the menu items act on (e.g. the topic a bookmark is made for).
     */
    public void setSyncableAsset(@Nullable BaseAsset asset, @Nullable NavigationItemAsset navigationItemAsset,
                                 @Nullable BaseAsset parentAsset) {
        mSyncableAsset = asset;
    }

    /**
     * Called when the page content is ready: the menu is shown for a page with content and closed.
     */
    public void syncUi(@NonNull String navigationDestination, @Nullable View view) {
        Debug.v("navigationDestination: %s, asset: %s", navigationDestination, mSyncableAsset);
        // The menu may not be inflated yet if syncUi runs before any setup call.
        if (mMenuItems != null) {
            mMenuItems.setVisibility(View.GONE);
        }
        // With no content view, the whole layout, including its buttons, is hidden.
        setVisibility(view != null ? View.VISIBLE : View.GONE);
    }

    private void toggleMenu() {
        // A tap on an open menu only closes it. Analytics are sent on opening only.
        if (mMenuItems.getVisibility() == View.VISIBLE) {
            mMenuItems.setVisibility(View.GONE);
            return;
        }
        if (mViewActions != null) {
            mViewActions.sendMenuAnalytics(R.string.event_opened_floating_menu);
        }
        // Items are reloaded on every open, so the menu follows the current navigation group.
        mMenuItems.removeAllViews();
        ArrayList<NavigationItemAsset> items = new ArrayList<>();
        // A null menu name or an unknown group leaves the list empty, and the empty container is
        // still shown.
        NavigationGroupAsset group = mMenuName == null ? null : AssetHelper.loadNavigationGroupByName(getContext(), mMenuName);
        if (group != null) {
            items = AssetHelper.loadNavigationItemsByGroupId(getContext(), group.getId(), new ArrayList<>());
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (NavigationItemAsset item : items) {
            // Every item carries its menu name in its extras, for whoever handles the selection.
            item.getExtraBundle().putString("key_menu_name", mMenuName);
            TextView itemView = (TextView) inflater.inflate(R.layout.custom_coordinator_layout_menu_item, mMenuItems, false);
            itemView.setText(item.getName());
            itemView.setOnClickListener(v -> onMenuItemClick(item));
            mMenuItems.addView(itemView);
        }
        mMenuItems.setVisibility(View.VISIBLE);
    }

    private void onMenuItemClick(@NonNull NavigationItemAsset item) {
        // The menu closes before the receiver sees the selection.
        mMenuItems.setVisibility(View.GONE);
        if (mViewActions != null) {
            mViewActions.onMenuItemSelected(item);
        }
        // Items that name a screen open it; action items (e.g. create_bookmark) are the listener's.
        if (!item.getNavigationDestination().startsWith("create_") && getContext() instanceof Activity) {
            FragmentFactory.setFragment((Activity) getContext(), item);
        }
    }
}
