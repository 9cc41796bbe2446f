/*
 * Rebuilds the tier pager each time the purchase-order list is delivered. onCreate starts loading
 * the tiered list. onViewCreated observes it with the view's lifecycle, so each delivery finds the
 * owned tier, cuts the list there and installs a new adapter. Pages are numbered from the owned
 * position, or from 1 when no tier is owned. The opening order then selects its page, if that page
 * is still in the list.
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

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.viewmodel.PurchaseOrderUpgradeViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiered upgrade screen: pages the "Tiered Pricing" purchase orders of the upgrade screen,
 * one {@link UpgradeOptionFragment} each. When the user owns a tier, the highest one owned comes
 * first (position OWNED) followed by the tiers above it; otherwise every tier is offered. The
 * purchase order the screen was opened with (extra FragmentFactory.EXTRA_PURCHASE_ORDER) is the
 * page shown first.
 */
public class UpgradeOptionsPagerFragment extends BaseFragment {

    private ViewPager2 mPager;
    private PurchaseOrderUpgradeViewModel mPurchaseOrderUpgradeViewModel;

    public static UpgradeOptionsPagerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        UpgradeOptionsPagerFragment fragment = new UpgradeOptionsPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation item's name is used as the toolbar title.
        setToolbarTitle(navigationItemAsset.getName());
        mPurchaseOrderUpgradeViewModel = new ViewModelProvider(this).get(PurchaseOrderUpgradeViewModel.class);
        mPurchaseOrderUpgradeViewModel.loadData(activityContext, "Tiered Pricing");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_upgrade_options_pager, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mPager = view.findViewById(R.id.pager);
        // Observing with the view's lifecycle drops the observer when the view is destroyed, so
        // mPager is never updated after its view is gone.
        mPurchaseOrderUpgradeViewModel.getData().observe(getViewLifecycleOwner(), this::updatePages);
    }

    private void updatePages(ArrayList<PurchaseOrderAsset> purchaseOrderAssets) {
        List<PurchaseOrderAsset> owned = PurchaseOrderHelper.getInstance(activityContext).getPurchaseData().purchasedPurchaseOrderAssets;
        int ownedIndex = -1;
        // Later matches overwrite earlier ones, so the last owned tier in list order wins; for
        // example, owning A and B of [A, B, C] gives index 1.
        for (int i = 0; i < purchaseOrderAssets.size(); i++) {
            // contains compares with equals, not by reference.
            if (owned.contains(purchaseOrderAssets.get(i))) {
                ownedIndex = i;
            }
        }
        // Positions: the owned tier is 0 (OWNED); without one, the first tier offered is 1.
        List<PurchaseOrderAsset> pages = purchaseOrderAssets.subList(Math.max(ownedIndex, 0), purchaseOrderAssets.size());
        int firstPosition = ownedIndex >= 0 ? UpgradeOptionFragment.PURCHASE_ORDER_POSITION_OWNED : 1;
        Debug.v("tiers: %d, owned index: %d", purchaseOrderAssets.size(), ownedIndex);

        // Each delivery installs a fresh adapter, replacing all pages built before.
        mPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return UpgradeOptionFragment.newInstance(navigationItemAsset, pages.get(position), firstPosition + position);
            }

            @Override
            public int getItemCount() {
                return pages.size();
            }
        });

        PurchaseOrderAsset preferred = navigationItemAsset.getExtraBundle().getParcelable(FragmentFactory.EXTRA_PURCHASE_ORDER);
        // A preferred tier that was cut off below the owned one is not in pages, so the pager
        // stays on its first page.
        if (preferred != null && pages.contains(preferred)) {
            // false jumps to the page without a smooth-scroll animation.
            mPager.setCurrentItem(pages.indexOf(preferred), false);
        }
    }
}
