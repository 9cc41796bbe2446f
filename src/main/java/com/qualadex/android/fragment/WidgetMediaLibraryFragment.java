/*
 * Shows a widget of navigation items in a horizontally snapping list, with a description line that
 * totals how many of their assets are purchased out of all assets. Layout inflation and view
 * lookup happen in onCreateView and onViewCreated. Each data update from the inherited view model
 * comes in through updateWidgetAdapterData. That method first lets the base class refill the
 * adapter, then recomputes the description. It relies on mDescription already being found, which
 * holds because LiveData observers tied to the fragment receive values only once it is started,
 * after onViewCreated.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;

import java.util.ArrayList;

public class WidgetMediaLibraryFragment extends WidgetNavItemsBaseFragment {

    private TextView mDescription;

    @NonNull
    public static WidgetMediaLibraryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());
        WidgetMediaLibraryFragment fragment = new WidgetMediaLibraryFragment();
        WidgetMediaLibraryFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_media_library, container, false);

        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The base setupView finds mRecyclerView and attaches the adapter, so it must run before
        // the snap helper below is attached to that field.
        setupView();
        mDescription = view.findViewById(R.id.description);

        new StartSnapHelper().attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void updateWidgetAdapterData(ArrayList<NavigationItemAsset> navigationItemAssets) {
        // The base call refills the adapter first and ignores a null list by itself.
        super.updateWidgetAdapterData(navigationItemAssets);

        // A null list leaves the description showing whatever the previous update set.
        if(navigationItemAssets == null) return;

        // Counts are summed over every item; for example, items reporting 3 of 10 and 0 of 5 give
        // 3 purchased of 15 in total.
        int totalPurchasedAssetCount = 0;
        int totalAssetsCount = 0;
        for(NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            totalPurchasedAssetCount += navigationItemAsset.getPurchasedAssetsCount();
            totalAssetsCount += navigationItemAsset.getTotalAssetsCount();
        }

        // With no assets at all the description is hidden, so getStatusText is only called with a
        // positive total.
        if (totalAssetsCount == 0) {
            mDescription.setVisibility(View.GONE);
            return;
        }

        // It is made visible again here because an earlier update may have hidden it.
        mDescription.setVisibility(View.VISIBLE);
        mDescription.setText(Utils.getStatusText(activityContext, activityContext.getString(R.string.item), activityContext.getString(R.string.items), totalPurchasedAssetCount, totalAssetsCount));
    }

}
