package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CatalogAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CatalogSectionsViewModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment displaying the catalog home screen sections.
 */
public class CatalogFragment extends BaseFragment {

    /**
     * Extras key holding a serialised string map of analytics properties.
     */
    public static final String BUNDLE_EXTRA_ANALYTICS_SOURCE_CATALOG_HOME_SCREEN = "bundle_extra_analytics_source_catalog_home_screen";

    /**
     * Callback for reloading the view model data.
     */
    private final Callback mCallback = refresh -> {
        // Logs callback entry.
        Debug.v();

        // Refresh the data.
        if (refresh) {
            // Reloads only when the caller requests a refresh; the observer pushes the result to
            // the adapter.
            this.mCatalogSectionsViewModel.loadData(activityContext);
        }
    };

    /**
     * The Catalog recycler adapter
     */
    private CatalogAdapter mCatalogAdapter;

    /**
     * ViewModel for list of Catalog sections
     */
    private CatalogSectionsViewModel mCatalogSectionsViewModel;

    /**
     * Constructor (do not put logic here)
     */
    public CatalogFragment() {
        // Do not put logic here.
    }

    /**
     * Returns an instance of the CatalogFragment.
     *
     * @param navigationItemAsset navigation item asset.
     */
    public static CatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        // Log method entry.
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        // Create a new instance of the fragment.
        CatalogFragment fragment = new CatalogFragment();

        // Store the arguments into the fragment.
        Bundle args = new Bundle();
        // The base fragment reads navigationItemAsset from this key; onCreate depends on it.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        // Arguments survive fragment re-creation, unlike constructor fields.
        fragment.setArguments(args);

        // Return the fragment to the caller.
        return fragment;
    }

    /**
     * The adapter and observer are set up here, once per fragment rather than per view, so they
     * survive view re-creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class must set navigationItemAsset before its extras are read.
        super.onCreate(savedInstanceState);

        // Logs method entry.
        Debug.v();

        // Track analytics event
        HashMap<String, String> eventAttributes = new HashMap<>();

        // Add Analytics if available
        //noinspection unchecked
        Map<String, String> analyticsMap = (Map<String, String>) navigationItemAsset.getExtraBundle().getSerializable(BUNDLE_EXTRA_ANALYTICS_SOURCE_CATALOG_HOME_SCREEN);

        // Optional source properties are copied into the event when present.
        if (analyticsMap != null) {
            // Pass thru properties stored in map
            eventAttributes.putAll(analyticsMap);
        }

        // Fires on every onCreate, including re-creation after configuration changes.
        Analytics.trackEvent(getString(R.string.event_viewed_catalog_home_page), eventAttributes);

        // Create a new adapter.
        mCatalogAdapter = new CatalogAdapter(activityContext, mCallback);

        // Retrieve the data source from a ViewModel.
        mCatalogSectionsViewModel = new ViewModelProvider(this).get(CatalogSectionsViewModel.class);

        // Setup data changed listener for Catalog data assets.
        mCatalogSectionsViewModel.getData().observe(this, dataLoaderPairs -> {

            // Update the adapter.
            mCatalogAdapter.updateData(dataLoaderPairs);
        });

        // Load all the catalog data.
        mCatalogSectionsViewModel.loadData(activityContext);
    }

    /**
     * Layout with the recycler view that onViewCreated looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        // Stored in mainView for the base class.
        return mainView;
    }

    /**
     * Only logs on top of the base behaviour.
     */
    @Override
    public void onResume() {
        // Call through to base class.
        super.onResume();
        // Logs method entry.
        Debug.v();
    }

    /**
     * The adapter created in onCreate is attached to the new view each time the view is created.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Retrieve the widget.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        // Setup the widget.
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        // The adapter already exists from onCreate, so data loaded earlier shows at once.
        recyclerView.setAdapter(mCatalogAdapter);
    }
}
