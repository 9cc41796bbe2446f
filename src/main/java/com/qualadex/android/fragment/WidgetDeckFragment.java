package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CardsAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.DecksAndCardsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 */
public class WidgetDeckFragment extends WidgetBaseFragment {

    /**
     * Public so other code can reach the deck data; it is created in onCreate and is null before
     * that.
     */
    public DecksAndCardsViewModel mDecksAndCardsViewModel;

    /**
     * Assigned in onViewCreated; the observer in onCreate must not deliver data before the view
     * exists.
     */
    private ViewGroup mDecksContainer;

    public static WidgetDeckFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
        WidgetDeckFragment fragment = new WidgetDeckFragment();
        WidgetDeckFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    /**
     * Rebuilds every deck row from scratch on each data update; the container is cleared first so
     * repeated loads do not duplicate rows.
     */
    private void createDecksAndCards(@NonNull ArrayList<DeckAsset> deckAssets) {
        Debug.v();

        mDecksContainer.removeAllViews();

        for (final DeckAsset deckAsset : deckAssets) {
            Debug.v("deckAsset: %s", deckAsset);
            // Ignore decks with zero cards
            if (deckAsset.getCards().size() > 0) {
                // Inflate the card layout.
                View widgetView = LayoutInflater.from(activityContext).inflate(R.layout.widget_deck_view, mDecksContainer, false);

                // Obtain the header which will allow navigation to the decks screen.
                final ViewGroup header = widgetView.findViewById(R.id.header);
                // Populate the title text view.
                final TextView headerTitle = widgetView.findViewById(R.id.title);
                headerTitle.setText(deckAsset.getTitle());

                // Show the "View All" text in the header.
                widgetView.findViewById(R.id.view_all).setVisibility(View.VISIBLE);

                // Perform an action when the header of the widget was clicked.
                header.setOnClickListener(view -> {
                    Debug.v();

                    // Route the user to the appropriate screen depending on the type of deck.
                    Utils.openDeckAsset(activityContext, deckAsset);

                    // Track the event.
                    HashMap<String, String> properties = new HashMap<>();
                    // Property keys come from string resources, so analytics names stay in sync
                    // with the other widgets that log the same event.
                    properties.put(activityContext.getString(R.string.property_dashboard_id), String.valueOf(navigationItemAsset.getResourceId()));
                    properties.put(activityContext.getString(R.string.property_dashboard_title), navigationItemAsset.getName());
                    properties.put(activityContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
                    properties.put(activityContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
                    properties.put(activityContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
                    properties.put(activityContext.getString(R.string.property_deck_id), String.valueOf(deckAsset.getId()));
                    properties.put(activityContext.getString(R.string.property_deck_title),deckAsset.getTitle());
                    properties.put(activityContext.getString(R.string.property_deck_type),deckAsset.getDeckType());
                    Analytics.trackEvent(activityContext.getString(R.string.event_viewed_widget), properties);
                });

                // Access the recycler view control to display a contents of cards inside the widget.
                final RecyclerView recyclerView = widgetView.findViewById(R.id.recycler_view);
                recyclerView.setContentDescription(deckAsset.getTitle());
                // Display the items on the recycler view in a horizontal position.
                recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, LinearLayoutManager.HORIZONTAL, false));
                // Allow the recycler view to snap to the start of the nearest item
                // rather than stopping at an ambiguous location.
                StartSnapHelper snapHelper = new StartSnapHelper();
                // StartSnapHelper is attached once per newly inflated RecyclerView; attaching
                // twice to the same view would throw.
                snapHelper.attachToRecyclerView(recyclerView);
                // Add the adapter to the recycler view.
                recyclerView.setAdapter(new CardsAdapter(activityContext, navigationItemAsset, deckAsset, mDashboardWidgetAsset));
                // Add the widget to the parent container.
                mDecksContainer.addView(widgetView);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        mDecksAndCardsViewModel = new ViewModelProvider(this).get(DecksAndCardsViewModel.class);
        mDecksAndCardsViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // The observer is bound to the fragment lifecycle rather than the view, so it may fire
        // while no view exists.
        mDecksAndCardsViewModel.getData().observe(this, this::createDecksAndCards);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_deck, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so counts reflect changes made on other screens.
        mDecksAndCardsViewModel.loadData(activityContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupView();

        // Must follow setupView, which reads mainView set in onCreateView.
        mDecksContainer = mainView.findViewById(R.id.decks_container);
    }
}
