/*
 * Shows the first not-yet-completed item of a checklist picked by the view model and responds to
 * two kinds of tap. onCreate parses the widget config for a checklist id priority list, hands it
 * to the view model and observes the result, and onResume triggers loadData. onUpdateData stores
 * the checklist and chooses the next-up item, and onClick reads both of those fields. Tapping the
 * pinned icon opens the full checklist screen and logs two analytics events, while tapping
 * anywhere else on the widget starts the next-up item.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetChecklistConfig;
import com.qualadex.android.viewmodel.ChecklistViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dashboard widget that shows the "next-up" checklist item of a checklist.
 */
public class WidgetChecklistFragment extends WidgetBaseFragment {

    // UI Related
    private TextView mNextUpTitle;

    // Checklist related
    private WidgetChecklistConfig mWidgetChecklistConfig;
    private ChecklistViewModel mChecklistViewModel;
    private ChecklistAsset mChecklistAsset;
    /**
     * Stays null when every item is completed, and a tap on the widget body then does nothing.
     */
    private ChecklistItemAsset mNextUpChecklistItem;

    /**
     * Returns a new instance.
     *
     * @param navigationItem
     * @return
     */
    public static WidgetChecklistFragment newInstance(@NonNull NavigationItemAsset navigationItem,
                                                      @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetChecklistFragment fragment = new WidgetChecklistFragment();
        setArguments(fragment, navigationItem, dashboardWidgetAsset);
        return fragment;
    }

    /**
     * mChecklistAsset is assigned before the null check, so a null result also makes onClick skip
     * the pinned icon path.
     */
    private void onUpdateData(ChecklistAsset checklistAsset) {

        mChecklistAsset = checklistAsset;

        if (mChecklistAsset != null) {

            ChecklistState checklistState = mChecklistAsset.getChecklistState();
            ArrayList<ChecklistItemAsset> checklistItems = mChecklistAsset.getChecklistItems();

            mainView.setVisibility(View.VISIBLE);

            // Find first not-completed checklist item to render as "next-up"
            mNextUpChecklistItem = null;
            // Takes the first item in list order whose id is not among the completed ids; e.g.
            // items A, B, C with A completed gives B.
            for (ChecklistItemAsset checklistItem : checklistItems) {
                if (!checklistState.getCompletedChecklistItemIds().contains(checklistItem.getId())) {
                    mNextUpChecklistItem = checklistItem;
                    break;
                }
            }

            // Set "next-up" title
            if (mNextUpChecklistItem != null) {
                // When all items are completed the title is not changed and keeps whatever text it
                // already had.
                mNextUpTitle.setText(mNextUpChecklistItem.getDisplayName());
            }

        } else {

            // Hide checklist
            mainView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The root view and the pinned icon share this listener; only an icon tap with a loaded
        // checklist opens the checklist screen, and every other tap, including an icon tap before
        // data arrives, goes to the next-up branch.
        if (view.getId() == R.id.pinned_widgets_icon && mChecklistAsset != null) {

            NavigationItemAsset navigationItem = new NavigationItemAsset();
            navigationItem.setNavigationDestination("internal_checklist");

            Bundle bundle = navigationItem.getExtraBundle();
            // The loaded checklist is handed over as a Parcelable, so the checklist screen gets
            // the asset this widget already has.
            bundle.putParcelable("checklist_asset", mChecklistAsset);

            // The dashboard name comes from this widget's own item.
            Utils.copyDashboardNameBundleExtra(navigationItemAsset, navigationItem);
            // Called only after the extras and dashboard name are filled in, since the destination
            // reads them from this item.
            FragmentFactory.setFragment((Activity) activityContext, navigationItem);

            // Analytics: event viewed widget
            HashMap<String, String> widgetParams = new HashMap<>();
            widgetParams.put(activityContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            widgetParams.put(activityContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            widgetParams.put(activityContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
            Analytics.trackEvent(getString(R.string.event_viewed_widget), widgetParams);

            // Analytics: event accessed checklist
            HashMap<String, String> checklistParams = new HashMap<>();
            checklistParams.put(getString(R.string.property_source_id), String.valueOf(navigationItem.getResourceId()));
            checklistParams.put(getString(R.string.property_source_type), getString(R.string.value_dashboard));
            Analytics.trackEvent(getString(R.string.event_accessed_checklist), checklistParams);

        } else {

            // Follow onClick() from next-up
            if (mNextUpChecklistItem != null) {
                ChecklistHelper.startChecklistItem(activityContext, mNextUpChecklistItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the widget config, if it exists
        try {
            // A config that fails to parse is only logged; mWidgetChecklistConfig stays null and
            // the view model then receives null checklist ids.
            mWidgetChecklistConfig = AssetFactory.createAssetFromResponse(WidgetChecklistConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w("Error deserializing Checklist widget config");
        }
        int[] checklistIds = mWidgetChecklistConfig != null ? mWidgetChecklistConfig.checklist_id_priority : null;

        // LiveData observers
        mChecklistViewModel = new ViewModelProvider(this).get(ChecklistViewModel.class);
        // Arguments must be set before loadData runs in onResume.
        mChecklistViewModel.setArguments(navigationItemAsset, false, checklistIds);
        // Bound to the fragment's lifecycle; delivery starts only once the fragment is started,
        // after onCreateView and onViewCreated have set mainView and mNextUpTitle.
        mChecklistViewModel.getData().observe(this, this::onUpdateData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Visibility of the main view is set once the data comes back
        mainView = inflater.inflate(R.layout.fragment_widget_checklist, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so progress made on the checklist screen shows on return.
        mChecklistViewModel.loadData(activityContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView upNextLabel = view.findViewById(R.id.next_up_label);
        upNextLabel.setText(R.string.next_up);

        mNextUpTitle = view.findViewById(R.id.next_up_title);

        // The root view uses the same listener, which is how a tap anywhere on the widget reaches
        // the next-up branch of onClick.
        view.setOnClickListener(this);
        view.findViewById(R.id.pinned_widgets_icon).setOnClickListener(this);
    }
}
