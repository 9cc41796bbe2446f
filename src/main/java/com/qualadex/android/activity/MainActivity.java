package com.qualadex.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.BaseFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.viewmodel.BottomNavigationViewModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The main screen: a toolbar, the container the screens are shown in and the bottom navigation,
 * whose tabs are the navigation items of BottomNavigationViewModel (reloaded on every resume).
 * Each tab opens its item through FragmentFactory; back goes through the screens opened from it,
 * then from another tab's root to the first tab. The toolbar names the open item (the tab's at a
 * tab root) unless its screen sets a title, and a screen shown again by back gets its title back.
 */
public class MainActivity extends AppCompatActivity {

    private static final String STATE_SELECTED_ITEM_ID = "state_selected_item_id";
    private static final String STATE_START_EXTRAS_HANDLED = "state_start_extras_handled";

    private BottomNavigationView mBottomNavigationView;
    private BottomNavigationViewModel mBottomNavigationViewModel;
    private final LinkedHashMap<Integer, NavigationItemAsset> mNavigationItems = new LinkedHashMap<>();
    /**
     * The navigation item id of the open tab, 0 before a tab was opened.
     */
    private int mSelectedItemId;
    /**
     * Whether the splash's requests (upgrade screen, questionnaire) were carried out.
     */
    private boolean mStartExtrasHandled;
    /**
     * The screen shown in the container, and the titles of the screens it covers.
     */
    @Nullable
    private Fragment mShownFragment;
    /**
     * Keyed weakly by fragment, so a remembered title does not keep a discarded screen alive.
     */
    private final WeakHashMap<Fragment, CharSequence> mTitles = new WeakHashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (savedInstanceState != null) {
            // Restoring the open tab lets updateTabs keep the restored screen instead of reopening
            // a tab. Restoring the flag stops the splash's requests from running again after a
            // recreation.
            mSelectedItemId = savedInstanceState.getInt(STATE_SELECTED_ITEM_ID);
            mStartExtrasHandled = savedInstanceState.getBoolean(STATE_START_EXTRAS_HANDLED);
        }

        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        // The listener returns openTab's result; false leaves the tab unselected.
        mBottomNavigationView.setOnItemSelectedListener(item -> openTab(item.getItemId()));

        mBottomNavigationViewModel = new ViewModelProvider(this).get(BottomNavigationViewModel.class);
        mBottomNavigationViewModel.getData().observe(this, this::updateTabs);

        // Registered as non-recursive (false): only fragments of this manager are seen, not the
        // child fragments inside a screen.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                if (f.getId() != R.id.fragment_container) {
                    return;
                }
                // The covered screen's title is saved before the new screen takes the toolbar.
                // This runs before the new fragment's own creation, so a title the screen sets
                // itself overrides the item name set here.
                if (mShownFragment != null) {
                    mTitles.put(mShownFragment, getSupportActionBar().getTitle());
                }
                mShownFragment = f;
                NavigationItemAsset item = f.getArguments() == null ? null : f.getArguments().getParcelable(BaseFragment.KEY_NAVIGATION_ITEM_ASSET);
                if (item != null) {
                    getSupportActionBar().setTitle(item.getName());
                }
            }

            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                // A remembered fragment whose view is created again is a screen shown again by
                // back, so its saved title comes back. Removing the entry means it is restored
                // only once.
                if (f.getId() == R.id.fragment_container && mTitles.containsKey(f)) {
                    mShownFragment = f;
                    getSupportActionBar().setTitle(mTitles.remove(f));
                }
            }
        }, false);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Menu menu = mBottomNavigationView.getMenu();
                // At a tab root (empty back stack) on any tab but the first, back selects the
                // first tab instead of leaving the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && menu.size() > 0
                        && mSelectedItemId != menu.getItem(0).getItemId()) {
                    mBottomNavigationView.setSelectedItemId(menu.getItem(0).getItemId());
                    return;
                }
                // The callback disables itself so the dispatcher falls through to the default back
                // handling (pop or finish). Without this, the dispatcher would call this callback
                // again in a loop. It is then re-enabled for the next press.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Debug.v();
        // The observer on getData calls updateTabs with the result, so the tabs are rebuilt on
        // every resume.
        mBottomNavigationViewModel.loadData(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_ITEM_ID, mSelectedItemId);
        outState.putBoolean(STATE_START_EXTRAS_HANDLED, mStartExtrasHandled);
    }

    /**
     * Rebuilds the tabs from the items, in their order. The open tab stays open while its item is
     * still there; otherwise the first tab that has a screen opens.
     */
    private void updateTabs(@Nullable LinkedHashMap<Integer, NavigationItemAsset> navigationItems) {
        Debug.v("navigationItems: %s", navigationItems);
        mNavigationItems.clear();
        Menu menu = mBottomNavigationView.getMenu();
        menu.clear();
        if (navigationItems != null) {
            for (Map.Entry<Integer, NavigationItemAsset> entry : navigationItems.entrySet()) {
                // The view holds at most getMaxItemCount() tabs. Further items are skipped one by
                // one and get no entry in mNavigationItems, so openTab cannot open them.
                if (menu.size() == mBottomNavigationView.getMaxItemCount()) {
                    Debug.v("No room for tab: %s", entry.getValue());
                    continue;
                }
                mNavigationItems.put(entry.getKey(), entry.getValue());
                // The menu item id is the map key, and the order is the current size, so tabs keep
                // the map's insertion order.
                menu.add(Menu.NONE, entry.getKey(), menu.size(), entry.getValue().getName())
                        .setIcon(R.drawable.ic_main_nav_tab);
            }
        }

        // Reselecting the open tab makes openTab return at once, so the screen already in the
        // container (for example one restored after recreation) is left in place.
        if (mNavigationItems.containsKey(mSelectedItemId)
                && getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            mBottomNavigationView.setSelectedItemId(mSelectedItemId);
        } else {
            // The first tab whose item has a screen.
            mSelectedItemId = 0;
            // mSelectedItemId was reset to 0, so openTab does not skip the first item. It sets
            // mSelectedItemId only when the item has a screen, and the loop stops at the first one
            // that opened. If none opens, it stays 0 and nothing is shown.
            for (int itemId : mNavigationItems.keySet()) {
                mBottomNavigationView.setSelectedItemId(itemId);
                if (mSelectedItemId == itemId) {
                    break;
                }
            }
        }

        // The splash's requests, carried out once over the first tab: the onboarding
        // questionnaire, then the upgrade screen (the onboarding one with its preferred order).
        if (!mStartExtrasHandled) {
            // The flag is set before acting, so a later reload of the tabs never repeats these
            // requests.
            mStartExtrasHandled = true;
            NavigationItemAsset questionnaire = getIntent().getParcelableExtra(SplashActivity.EXTRA_QUESTIONNAIRE);
            if (questionnaire != null) {
                FragmentFactory.setFragment(this, questionnaire);
            }
            // Else-if: when the onboarding upgrade is asked for, the app-launch upgrade is not
            // shown.
            if (getIntent().getBooleanExtra(SplashActivity.EXTRA_SHOW_ONBOARDING_UPGRADE, false)) {
                FragmentFactory.showUpgradeScreen(this, getString(R.string.nav_upgrade_source_onboarding),
                        new Gson().fromJson(AssetHelper.loadProductVar(this, getString(R.string.onboarding_upgrade_screen), "{}"),
                                PreferredPOConfig.class));
            } else if (getIntent().getBooleanExtra(SplashActivity.EXTRA_SHOW_UPGRADE, false)) {
                FragmentFactory.showUpgradeScreen(this, getString(R.string.nav_upgrade_source_app_launch), null);
            }
        }
    }

    /**
     * Opens the tab's item in place of everything shown before; false (tab not selected) when the
     * item has no screen. Selecting the open tab again changes nothing.
     */
    private boolean openTab(int itemId) {
        // Also true when the item id equals the initial 0, in which case nothing is opened.
        if (itemId == mSelectedItemId) {
            return true;
        }
        NavigationItemAsset navigationItemAsset = mNavigationItems.get(itemId);
        Fragment fragment = navigationItemAsset == null ? null : FragmentFactory.getFragment(this, navigationItemAsset);
        if (fragment == null) {
            return false;
        }
        Debug.v("tab: %s", navigationItemAsset);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The whole back stack is popped, so the tab's screen replaces everything. Back from it
        // then reaches the first-tab rule in the back callback.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, navigationItemAsset.getNavigationDestination())
                .commit();
        // Set only after a screen was committed, so a tab without a screen never becomes the open
        // one.
        mSelectedItemId = itemId;
        return true;
    }
}
