package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetCarouselCardsAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.WidgetCarouselViewModel;

/**
 * The {@link WidgetCarouselFragment} is essentially a container for {@link NavigationItemAsset} child
 * navigation items.
 * <p>
 * This {@link WidgetCarouselFragment} uses one horizontal {@link
 * androidx.recyclerview.widget.RecyclerView} per child navigation item, each with a
 * corresponding header.  Clicking on the header will bring up a fragment of that navigation item.
 * If the assets needs to be purchased then the purchase flow will be shown.
 * <p>
 * This fragment acts as a container and isn't a recycler view in and of itself.  It's basically a
 * fragment that holds each of the child recycler views and their respective headers and footers.
 */
public class WidgetCarouselFragment extends WidgetBaseFragment {

    // UI Related
    LayoutInflater mLayoutInflater;
    /**
     * Every carousel section is added to and removed from this container, so it must be set in
     * onCreateView before the view model's data arrives.
     */
    ViewGroup mContainer;
    private WidgetCarouselViewModel mWidgetCarouselViewModel;

    /**
     * Inflates one section (header, horizontal card list, footer) for a child navigation item and
     * adds it to the end of mContainer, so sections appear in the order they are set up.
     */
    private void setupCarouselItemView(@NonNull NavigationItemAsset navigationItem) {
        Debug.v("Carousel Item Name: %s", navigationItem.getName());

        // Child layout
        View carouselItem = mLayoutInflater.inflate(R.layout.fragment_widget_carousel_item, mContainer, false);

        // Setup title
        setupHeader(carouselItem, navigationItem);

        // Setup recycler view carousel items
        RecyclerView recyclerView = carouselItem.findViewById(R.id.recycler_view);
        recyclerView.setContentDescription(navigationItem.getName());
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new WidgetCarouselCardsAdapter(activityContext, mLayoutInflater, navigationItem));
        // A new snap helper is attached to each list, since each RecyclerView gets its own
        // instance.
        new StartSnapHelper().attachToRecyclerView(recyclerView);

        // Setup footer
        ViewGroup footer = carouselItem.findViewById(R.id.footer);
        // The footer is handed to subclasses before the section is added to the container.
        setupFooterView(footer, navigationItem);

        // Add completed view
        mContainer.addView(carouselItem);
    }

    /**
     * Empty template method, to be overridden by subclasses
     *
     * @param footer
     * @param navigationItem
     */
    public void setupFooterView(@NonNull ViewGroup footer, @NonNull NavigationItemAsset navigationItem) {
        // Empty
    }

    /**
     * Picks the header button label from the navigation destination and purchase state, so it
     * matches what a header click does.
     */
    private int getViewTextResourceId(@NonNull NavigationItemAsset navigationItem) {
        int stringResourceId = R.string.view;
        String nav = navigationItem.getNavigationDestination();

        // A null destination throws a NullPointerException in this switch on a string.
        switch (nav) {
            case "attachment_categories":
            case "attachments":
            case "flashcards":
            case "flashcard_categories":
            case "messages":
            case "navigation_group":
            case "quizzes":
            case "quiz_categories":
            case "scenario_categories":
            case "terminology":
            case "term_categories":
            case "topic_categories":
            case "topics":
                // List-type destinations read "view all" when free or purchased and "unlock"
                // otherwise.
                if (navigationItem.isPurchaseOrderFree(activityContext)
                    || navigationItem.isPurchaseOrderPremiumPurchased()) {
                    stringResourceId = R.string.view_all;
                } else {
                    stringResourceId = R.string.unlock;
                }
                break;
            // Bookmarks and custom quiz always read "view" and never "unlock"; the header click also
            // opens them regardless of purchase.
            case "bookmarks":
            case "custom_quiz":
                stringResourceId = R.string.view;
                break;
            // Other destinations read "view" when free or purchased and "unlock" otherwise.
            default:
                if (navigationItem.isPurchaseOrderFree(activityContext)
                    || navigationItem.isPurchaseOrderPremiumPurchased()) {
                    stringResourceId = R.string.view;
                } else {
                    stringResourceId = R.string.unlock;
                }
        }

        return stringResourceId;
    }

    /**
     * Build the header/title for each category.
     *
     * @param carouselItem
     * @param navigationItem
     */
    private void setupHeader(@NonNull View carouselItem, @NonNull NavigationItemAsset navigationItem) {
        Debug.v();

        View header = carouselItem.findViewById(R.id.header);
        // The content description goes on the whole header because the header, not the title,
        // takes the click.
        header.setContentDescription(activityContext.getString(R.string.section_x, navigationItem.getName()));

        TextView title = carouselItem.findViewById(R.id.title);
        TextView description = carouselItem.findViewById(R.id.description);
        TextView viewAll = carouselItem.findViewById(R.id.view_all);

        // Dashboard widget name trumps nav item name
        String itemTitle = !TextUtils.isEmpty(mDashboardWidgetAsset.getName())
                ? mDashboardWidgetAsset.getName()
                : navigationItem.getName();
        title.setText(itemTitle);

        Bundle extras = navigationItem.getExtraBundle();
        // The description comes from an optional extra; when it is missing or empty the line is
        // hidden so it takes no space.
        String itemDescription = extras.getString("extra_widget_carousel_description");
        description.setText(itemDescription);
        description.setVisibility(TextUtils.isEmpty(itemDescription) ? View.GONE : View.VISIBLE);

        // The button and click listener text changes depending on the current nav item.
        viewAll.setText(getViewTextResourceId(navigationItem));
        viewAll.setVisibility(View.VISIBLE);

        // If nav item is not purchased, pop up the purchase screen
        // Otherwise, open the nav item.
        // If nav item is bookmarks or custom quiz, do not go to purchase screen
        header.setOnClickListener(v -> {
            Debug.v();

            String navigationDestination = navigationItem.getNavigationDestination();

            // This check must agree with getViewTextResourceId: free or purchased items, bookmarks
            // and custom quiz open directly, and the rest go to the upgrade screen.
            if (navigationItem.isPurchaseOrderFree(activityContext)
                || navigationItem.isPurchaseOrderPremiumPurchased()
                || "bookmarks".equals(navigationDestination)
                || "custom_quiz".equals(navigationDestination)) {
                FragmentFactory.setFragment((Activity) activityContext, navigationItem);
            } else {
                // The navigation item id is put in the upgrade source so analytics can tell which
                // header started the purchase.
                final String propertyValuePurchaseScreenSource = activityContext.getString(R.string.property_upgrade_screen_source_home_screen_nav_item_header_x, navigationItem.getId());
                FragmentFactory.showUpgradeScreen(activityContext, propertyValuePurchaseScreenSource, null);
            }
        });
    }

    // ########## Start of Lifecycle Methods ##########

    /**
     * Returns a new instance.
     *
     * @param navigationItem
     * @param dashboardWidgetAsset
     * @return
     */
    public static WidgetCarouselFragment newInstance(@NonNull NavigationItemAsset navigationItem,
                                                     @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboard widget: %s; navigation group id: %s",
                dashboardWidgetAsset.getName(),
                dashboardWidgetAsset.getNavigationGroupId());

        WidgetCarouselFragment fragment = new WidgetCarouselFragment();
        setArguments(fragment, navigationItem, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Handle recycler view card's layout specs updates
        int childCount = mContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecyclerView recyclerView = mContainer
                    .getChildAt(i)
                    .findViewById(R.id.recycler_view);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The instanceof check also skips a list whose adapter is null.
            if (adapter instanceof WidgetCarouselCardsAdapter) {

                // Notify localized adapters to update their data
                ((WidgetCarouselCardsAdapter) adapter).updateAdapter();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Construct the view model for navigation item
        mWidgetCarouselViewModel = new ViewModelProvider(this).get(WidgetCarouselViewModel.class);
        // The view model is given its arguments before observing, so the first load uses this
        // widget's navigation group.
        mWidgetCarouselViewModel.setArguments(navigationItemAsset, mDashboardWidgetAsset.getNavigationGroupId(), false);
        mWidgetCarouselViewModel.getData().observe(this, navItems -> {
            Debug.v("navigation items: %s", navItems);

            // Clear view at the start
            mContainer.removeAllViews();

            // Setup each category view, if required
            if (navItems != null) {
                for (NavigationItemAsset navItem : navItems) {
                    setupCarouselItemView(navItem);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContainer = (ViewGroup) inflater.inflate(R.layout.fragment_widget_container, container, false);
        mLayoutInflater = inflater; // Used to inflate each section
        return mContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so purchase state and labels are rebuilt after
        // returning from a purchase or child screen.
        mWidgetCarouselViewModel.loadData(activityContext);
    }
}
