/*
 * Shows a horizontally scrolling list of catalog cards for one dashboard widget and opens the full
 * catalog when the header is tapped. onCreate builds the adapter and subscribes it to the view
 * model's item list, onCreateView inflates mainView, and onViewCreated attaches the adapter and
 * wires the header. onResume calls loadData each time the fragment resumes. Each list the view
 * model posts replaces the adapter's data, and an empty list hides the whole widget.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetCatalogAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.WidgetCatalogViewModel;

import java.util.HashMap;

public class WidgetCatalogFragment extends WidgetBaseFragment {
    // UI Related
    private WidgetCatalogAdapter mWidgetCatalogAdapter;

    /**
     * Obtained through ViewModelProvider(this), so the same instance and its data are kept across
     * configuration changes of this fragment.
     */
    private WidgetCatalogViewModel mWidgetCatalogViewModel;

    /**
     * Returns a new instance.
     *
     * @param navigationItemAsset
     * @return
     */
    public static WidgetCatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                    @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetCatalogFragment fragment = new WidgetCatalogFragment();
        // Both assets go through the base class's setArguments; onCreate below relies on
        // mDashboardWidgetAsset being available by then.
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Recycler view: Adapter
        mWidgetCatalogAdapter = new WidgetCatalogAdapter(activityContext, mDashboardWidgetAsset);

        // LiveData observers
        mWidgetCatalogViewModel = new ViewModelProvider(this).get(WidgetCatalogViewModel.class);
        mWidgetCatalogViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // The observer is bound to the fragment's lifecycle, and LiveData only delivers once that
        // lifecycle is started, which comes after onCreateView, so mainView is already set when
        // the callback runs.
        mWidgetCatalogViewModel.getData().observe(this, items -> {
            mWidgetCatalogAdapter.updateData(items);
            // An empty list hides the widget, and a later non-empty list shows it again; e.g. 0
            // items gives GONE, 3 items gives VISIBLE.
            mainView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE); // For model based widget
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //inflate and return the layout
        mainView = inflater.inflate(R.layout.fragment_widget_catalog, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWidgetCatalogViewModel.loadData(activityContext);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupView();

        // Hide if no items in list
        view.setVisibility(mWidgetCatalogAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);

        // Access all
        View viewAll = view.findViewById(R.id.view_all);
        // The "view all" affordance is always shown for this widget, unlike the carousel header
        // whose text depends on purchase state.
        viewAll.setVisibility(View.VISIBLE);

        // Recycler view: Card lists
        RecyclerView recyclerViewCatalog = view.findViewById(R.id.recycler_view_catalog);
        // The adapter was created in onCreate, so this attaches the one instance the observer
        // keeps updating, even when the view is recreated.
        recyclerViewCatalog.setAdapter(mWidgetCatalogAdapter);
        StartSnapHelper snapHelper = new StartSnapHelper();
        snapHelper.attachToRecyclerView(recyclerViewCatalog);

        View header = view.findViewById(R.id.header);
        header.setOnClickListener(v -> {
            Debug.v();

            // Clicking on the title accesses the full catalog list
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            // A fresh item with only the "catalog" destination is built on each tap instead of
            // reusing this widget's own navigation item.
            navigationItem.setNavigationDestination("catalog");

            // Analytics: Get bundle parameters for source
            HashMap<String, String> params = new HashMap<>();
            // The source id, name and type all come from the dashboard widget, so the catalog
            // screen can attribute the visit to it.
            params.put(activityContext.getString(R.string.property_source_id), String.valueOf(mDashboardWidgetAsset.getId()));
            params.put(activityContext.getString(R.string.property_source_name), mDashboardWidgetAsset.getName());
            params.put(activityContext.getString(R.string.property_source_type), mDashboardWidgetAsset.getType());

            // Go to the catalog
            Bundle extras = navigationItem.getExtraBundle();
            // The params must be put in the extras before setFragment so the destination receives
            // them; HashMap is Serializable, which putSerializable needs.
            extras.putSerializable("bundle_extra_analytics_source_catalog_home_screen", params);
            FragmentFactory.setFragment((Activity) activityContext, navigationItem);
        });
    }
}
