/*
 * Shows a vertical list for one navigation destination in a RecyclerView, with an adapter built
 * from the fragment's navigation item asset and activity context. newInstance stores the asset in
 * the arguments, onCreate builds the adapter, and onCreateView attaches it with dividers that skip
 * the suggest-topic holder. Only for the "search_results" destination, onViewCreated adds a
 * toolbar SearchView; a submitted query is written into the asset's extra bundle before the
 * adapter rebinds. Each resume logs analytics, updates to-do item states for the two topic
 * destinations, and rebinds the adapter again.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.SearchResultsFragmentAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;

import java.util.HashMap;

public class SearchResultsFragment extends BaseFragment {

    // Child views.
    private RecyclerView mRecyclerView;

    // Members.
    private SearchResultsFragmentAdapter mAdapter;


    /**
     * Factory method to create a new instance of this fragment using the given parameters.
     *
     * @param navigationItemAsset the navigation item asset model.
     */
    public static SearchResultsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        // The asset travels in the fragment arguments, which the framework keeps when it recreates
        // the fragment; "key_navigation_item_asset" is the key used by every factory in this
        // package.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first. The adapter below uses the inherited navigationItemAsset and
        // activityContext, which must already be set at this point.
        super.onCreate(savedInstanceState);

        mAdapter = new SearchResultsFragmentAdapter(activityContext, navigationItemAsset);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.plain_recycler_view, container, false);

        mRecyclerView = mainView.findViewById(R.id.recycler_view);
        // Vertical and not reversed, so the first adapter item is drawn at the top.
        mRecyclerView.setLayoutManager( new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        // Add dividers - ignore suggest topic card view
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext) {
            @Override
            public boolean isIgnoreViewId(int viewId) {
                return (viewId == R.id.suggest_topic_holder);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // The tinted background shows in the gaps the divider decoration leaves between rows.
        mRecyclerView.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.accent_one_10_transparent));

        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any other destination returns here, so topic, category and bookmark lists get no search
        // field.
        if (!"search_results".equals(navigationItemAsset.getNavigationDestination())) {
            return;
        }
        // The search field (a SearchView in the host's toolbar): a submitted query lists the
        // topics it finds (extra "key_search_query"); an emptied field lists every topic again.
        requireActivity().addMenuProvider(new MenuProvider() {
            // The provider is registered with the view lifecycle owner at RESUMED. The menu item
            // is therefore only present while this fragment's view is resumed, and it is removed
            // when the view is destroyed.
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                SearchView searchView = new SearchView(activityContext);
                searchView.setQueryHint(getString(R.string.search_hint));
                // Fills the field with the last stored query. The false argument shows the text
                // without submitting it again.
                searchView.setQuery(navigationItemAsset.getExtraBundle().getString("key_search_query"), false);
                // Opens the field expanded instead of as a collapsed search icon.
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        Debug.v("query: %s", query);
                        // Stores the query in the same key that the field is pre-filled from, so
                        // it is shown again when the menu is rebuilt.
                        navigationItemAsset.getExtraBundle().putString("key_search_query", query);
                        mAdapter.notifyDataSetChanged();
                        searchView.clearFocus();
                        // Returning true marks the query as handled, so SearchView does not run
                        // its default search action.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The && short-circuits. For "" the empty query is submitted and stored,
                        // and true is returned. For "ab" the result is false, nothing is stored
                        // and the list waits for an explicit submit.
                        return newText.isEmpty() && onQueryTextSubmit(newText);
                    }
                });
                menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.nav_search_title)
                        .setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // No item is handled here, so selections pass on to other menu providers and the
                // host.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_title), navigationItemAsset.getName());

        String analyticsDestination = navigationItemAsset.getNavigationDestination();
        // This event fires on every resume, whatever the destination. The switch below adds a
        // destination-specific event.
        Analytics.trackEvent(getString(R.string.event_selected_search_tab), properties);

        // The two topic destinations also update to-do item states of type "view_asset_type" for
        // the asset's resource id. Bookmarks only log an event, and other destinations, such as
        // "search_results", do neither.
        switch (analyticsDestination) {
            case "topic_categories":
                TodoListHelper.updateTodoListItemStatesForTodoItemType(activityContext, "view_asset_type", analyticsDestination, navigationItemAsset.getResourceId());
                Analytics.trackEvent(getString(R.string.event_viewed_topic_category_screen));
                break;

            case "topics":
                TodoListHelper.updateTodoListItemStatesForTodoItemType(activityContext, "view_asset_type", analyticsDestination, navigationItemAsset.getResourceId());
                Analytics.trackEvent(getString(R.string.event_viewed_topics_screen));
                break;

            case "bookmarks":
                Analytics.trackEvent(getString(R.string.event_viewed_bookmarks_screen));
        }

        // All rows are rebound each time the fragment resumes, not only after a search.
        mAdapter.notifyDataSetChanged();
    }
}
