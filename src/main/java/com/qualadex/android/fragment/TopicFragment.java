/*
 * Shows one topic as a pager page. onCreate must run first: it reads the nesting level and
 * embedded flag from the navigation item's extra bundle, builds the adapter and starts the view
 * model's load. Each loaded topic reaches updateUI(TopicAsset), which stores it in mTopicAsset,
 * refreshes the header, the floating menu and the toolbar, feeds the adapter, auto-opens subtopics
 * along the stored subtopic path and sends a viewed event. Tours, to-do updates, viewed state and
 * analytics only act while the fragment is resumed, so onResume runs the refresh and the event
 * again. The coordinator layout and the adapter call back through the two implemented interfaces,
 * and both callbacks work on the same mTopicAsset.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.TourHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.InteractiveCaseStudyActivity;
import com.qualadex.android.adapter.TopicAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.qualadex.android.viewmodel.TopicViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicFragment extends BasePagerFragment
        implements CustomCoordinatorLayout.ViewActions,
        TopicAdapter.UiUpdate {
    /**
     * Keys read from the navigation item's extra bundle: the source asset and category only feed
     * analytics, and the embedded flag is read in onCreate.
     */
    public static final String KEY_SOURCE_ASSET = "key_source_asset";
    public static final String KEY_SOURCE_CATEGORY = "key_source_category";
    public static final String KEY_EMBEDDED = "key_embedded";
    /**
     * Nesting depth read in onCreate: 0 picks the plain topic layout and any higher value picks
     * the nested one; the same value is passed on when a subtopic is auto-opened.
     */
    public static final String EXTRA_TOPIC_LEVELS = "extra_topic_levels";

    private CustomCoordinatorLayout mCustomCoordinatorLayout;
    private RecyclerView mRecyclerView;
    /**
     * Stays null until the view model delivers its first result, which is why menu, resume and
     * action bar code check it.
     */
    private TopicAsset mTopicAsset;
    private TopicViewModel mTopicViewModel;
    private TopicAdapter mAdapter;
    private int mLevels;
    /**
     * When true, the toolbar title and the floating menu are left alone and the list only gets
     * bottom padding.
     */
    private boolean mIsEmbedded;

    private ContentWebView mHeaderTitle;
    private View mHeaderClose;

    /**
     * Uses the full topic if the navigation item carries one under "key_extra_bundle_asset";
     * otherwise it builds a bare topic with only the resource id, which the view model then loads.
     * The page is created at index 0 with no previous or next navigation.
     */
    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        TopicAsset topicAsset = navigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
        if (topicAsset == null) {
            topicAsset = new TopicAsset();
            topicAsset.setId(navigationItemAsset.getResourceId());
        }

        return newInstance(navigationItemAsset, topicAsset, false, false, 0);
    }

    /**
     * Packs the navigation item, the topic (under "key_id"), the page index and the two navigation
     * flags into the fragment arguments, so they survive re-creation.
     */
    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull TopicAsset topicAsset, boolean navPrevious, boolean navNext, int index) {
        Debug.v("navigationItem: %s", navigationItemAsset);
        TopicFragment fragment = new TopicFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putParcelable("key_id", topicAsset);
        bundle.putInt("key_index", index);
        bundle.putBoolean("key_nav_previous", navPrevious);
        bundle.putBoolean("key_nav_next", navNext);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void sendAnalytics(@StringRes int eventId, TopicAsset topicAsset) {
        Debug.v();

        // Events are sent only while the fragment is resumed. A view reported before onResume (a
        // page loaded off-screen) is dropped, and onResume reports it again.
        if ((activityContext != null) && (topicAsset != null) && isResumed()) {
            // Properties
            final HashMap<String, String> properties = new HashMap<>();
            properties.put(activityContext.getString(R.string.property_asset_id), String.valueOf(topicAsset.getId()));
            properties.put(activityContext.getString(R.string.property_asset_type), topicAsset.getType());
            properties.put(activityContext.getString(R.string.property_asset_title), topicAsset.getTitle());

            // Category if exists
            int categoryId = topicAsset.getCategoryId();
            // Category properties are added only for a positive id, and the name only when it is
            // non-empty.
            if (categoryId > 0) {
                properties.put(activityContext.getString(R.string.property_category_id), String.valueOf(categoryId));

                String categoryName = topicAsset.getCategoryName();
                if (!TextUtils.isEmpty(categoryName)) {
                    properties.put(activityContext.getString(R.string.property_category_name), categoryName);
                }
            }

            // Parent id if exists
            int parentId = topicAsset.getParentId();
            // Parent, path and root properties only apply to subtopics, whose parent id is
            // non-zero; each title needs a separate database load and is skipped if that load
            // returns null.
            if (parentId != 0) {
                properties.put(activityContext.getString(R.string.property_parent_asset_id), String.valueOf(parentId));

                TopicAsset parentTopicAsset = AssetHelper.loadTopicAsset(activityContext, parentId);
                if (parentTopicAsset != null) {
                    properties.put(activityContext.getString(R.string.property_parent_asset_title), String.valueOf(parentTopicAsset.getTitle()));
                }

                // Include path as asset_path and include rootAssetId and rootAssetTitle
                String assetPath = topicAsset.getPath();
                properties.put(activityContext.getString(R.string.property_asset_path), assetPath);

                // The first element of the path list is taken as the root: for a list [12, 40, 57]
                // the root asset id is 12.
                ArrayList<Integer> assetPathList = TopicAsset.getPathAsList(assetPath);
                if (assetPathList.size() != 0) {
                    int rootAssetId = assetPathList.get(0);
                    properties.put(activityContext.getString(R.string.property_root_asset_id), String.valueOf(rootAssetId));

                    TopicAsset rootTopicAsset = AssetHelper.loadTopicAsset(activityContext, rootAssetId);
                    if (rootTopicAsset != null) {
                        properties.put(activityContext.getString(R.string.property_root_asset_title), String.valueOf(rootTopicAsset.getTitle()));
                    }
                }
            }

            String destination = navigationItemAsset.getNavigationDestination();
            // Inside a learning module this put replaces the parent asset id set above, because
            // the map key is the same, so the module's source id wins.
            if (NavigationDestination.isLearningModule(destination)) {
                properties.put(activityContext.getString(R.string.property_parent_asset_type), "LearningModule");
                properties.put(activityContext.getString(R.string.property_parent_asset_id), navigationItemAsset.getExtraSource());
            }

            // Bundle
            final Bundle bundle = navigationItemAsset.getExtraBundle();

            // Source properties come from the navigation item's extra bundle and are added only
            // when the bundle holds them.
            BaseAsset sourceAsset = bundle.getParcelable(KEY_SOURCE_ASSET);
            if (sourceAsset != null) {
                properties.put(activityContext.getString(R.string.property_source_id), String.valueOf(sourceAsset.getId()));
                properties.put(activityContext.getString(R.string.property_source_type), sourceAsset.getType());
            }

            CategoryAsset sourceCategory = bundle.getParcelable(KEY_SOURCE_CATEGORY);
            if (sourceCategory != null) {
                properties.put(activityContext.getString(R.string.property_source_category_id), String.valueOf(sourceCategory.getId()));
                properties.put(activityContext.getString(R.string.property_source_category), sourceCategory.getName());
            }

            // Send event
            Analytics.trackEvent(activityContext.getString(eventId), properties);
        }
    }

    private void setupMenu(int menuType, String menuName, boolean navigation, boolean addToCart) {
        Debug.v("MenuType: %s, MenuGroupName: %s, setupNavigation: %s, setupPrimaryAction: %s", menuType, menuName, navigation, addToCart);
        // The menu type and group name are handed on unchanged; this fragment is passed as the
        // receiver of the menu callbacks.
        mCustomCoordinatorLayout.setupMenu(menuType, menuName, this);

        mCustomCoordinatorLayout.setSyncableAsset(mTopicAsset, navigationItemAsset, null);

        if (navigation && (mPagerNavigationCallbacks != null)) {
            // On the last page the primary button shows done, and on any other page it shows next:
            // with mSize 5 and mIndex 4 it is done, and with mIndex 3 it is next.
            mCustomCoordinatorLayout.updateButtonPrimary(((mSize == mIndex + 1) ? R.drawable.ic_menu_done : R.drawable.ic_menu_next), true);
        }
        if (addToCart) {
            // The secondary button is bound to the topic's primary associated asset, and clicks on
            // it come back through onButtonSecondaryClick.
            AssetAssociable assetAssociable = mTopicAsset.getAssetAssociablePrimary();
            mCustomCoordinatorLayout.updateButtonSecondary(assetAssociable);
        }
    }

    /**
     * Update the toolbar title and mark the current topic as viewed.
     */
    private void updateActionBar() {
        Debug.v();
        Debug.v("visible: %b, topic: %s", isResumed(), mTopicAsset);
        // Every resumed refresh saves a new viewed state; the title stays null unless the topic is
        // a case study, so other topic types clear any title set before.
        if (isResumed()) {
            String title = null;
            if (mTopicAsset != null) {
                updateTopicState(activityContext, mTopicAsset);
                if ("Case Study".equals(mTopicAsset.getTopicType())) {
                    title = getString(R.string.case_studies);
                }
            }
            if (!mIsEmbedded) {
                setToolbarTitle(title);
            }
        }
    }

    private void updateTopicState(@NonNull Context context, @NonNull TopicAsset topicAsset) {
        Debug.v("topicAsset: %s", topicAsset.getTitle());

    	// A fresh state is built on each call and stamped with the current time, so each view is
    	// recorded with its own time.
    	TopicState topicState = new TopicState();
    	topicState.setMobileCreatedAt(System.currentTimeMillis());
    	topicState.setTopicId(topicAsset.getId());
    	topicState.setStatus("viewed");
    	AssetHelper.saveState(context, topicState);
    }

    /**
     * Observer for the view model: updateUI() runs before the adapter gets the data, so path
     * expansion and menus are set up from the new topic first.
     */
    private void updateUI(TopicAsset topicAsset) {
        mTopicAsset = topicAsset;
        updateUI();

        mAdapter.updateData(mTopicAsset);

        // Auto open the subtopics along the sub topic path if needed.
        ArrayList<Integer> subTopicList = TopicAsset.getPathAsList(mTopicAsset.getSubTopicPath());
        // For each subtopic on the path that is not its last entry, the next id on the path is
        // opened. With a path [10, 20, 30], subtopic 10 opens 20 at once, while subtopic 20 opens
        // 30 only if 30 is cached with content.
        if (subTopicList.size() != 0) {
            for (TopicAsset subTopicAsset : mTopicAsset.getSubTopics()) {
                int index = subTopicList.indexOf(subTopicAsset.getId());
                if ((index != -1) && (index < subTopicList.size() - 1)) {

                    int nextTopicId = subTopicList.get(index + 1);

                    // If the next item is the last one in the list, make sure that it is cached
                    // with content on this device. Otherwise, don't auto open it.
                    if (index == subTopicList.size() - 2) {
                        TopicAsset nextTopicAsset = AssetHelper.loadTopicAsset(activityContext, nextTopicId);
                        if (nextTopicAsset == null || TextUtils.isEmpty(nextTopicAsset.getContent())) {
                            // A missing or empty final topic stops the whole loop, so no later
                            // subtopic is opened either.
                            break;
                        }
                    }

                    // Open the next topic along the path
                    TopicAsset newTopicAsset = new TopicAsset();
                    newTopicAsset.setId(nextTopicId);
                    newTopicAsset.setCategoryId(mTopicAsset.getCategoryId());
                    newTopicAsset.setSubTopicPath(mTopicAsset.getSubTopicPath());
                    TopicAdapter.openTopic(activityContext, newTopicAsset, mTopicAsset.getCategoryId(), navigationItemAsset.getExtraBundle().getInt(EXTRA_TOPIC_LEVELS));
                }
            }
        }

        // Topics with parent id 0 count as top-level views and all others as subtopic views; the
        // event is dropped unless the fragment is resumed.
        sendAnalytics((mTopicAsset.getParentId() == 0) ? R.string.event_viewed_topic : R.string.event_viewed_subtopic, mTopicAsset);
    }

    private void updateUI() {
        if (mTopicAsset != null) {

            // If this topic has a subtopicPath remaining in the list, then we need
            // to display the asset to continue the drill down.
            ArrayList<Integer> subTopicPathList = TopicAsset.getPathAsList(mTopicAsset.getSubTopicPath());
            // Expansion happens unless the current topic is the path's last entry. For a path [10,
            // 20] with current id 10, the index 0 is below 1, so it expands; with id 20 it does
            // not. An id missing from the path gives -1 and also expands.
            if ((subTopicPathList.size() != 0) && (subTopicPathList.indexOf(mTopicAsset.getId()) < subTopicPathList.size() - 1)) {
                // Only the first subtopic found on the path is expanded, and it inherits the path
                // and is recorded as viewed.
                for (TopicAsset subTopic : mTopicAsset.getSubTopics()) {
                    if (subTopicPathList.contains(subTopic.getId())) {
                        subTopic.setExpanded(true);
                        subTopic.setSubTopicPath(mTopicAsset.getSubTopicPath());

                        onSubtopicExpand(subTopic);
                        break;
                    }
                }
            }

            // The header exists only in some layouts; an empty title hides it, and the
            // accessibility description is the title with its HTML markup removed.
            if (mHeaderTitle != null) {
                String text = mTopicAsset.getTitle();

                if (TextUtils.isEmpty(text)) {
                    mHeaderTitle.setVisibility(View.GONE);
                } else {
                    mHeaderTitle.setVisibility(View.VISIBLE);
                    mHeaderTitle.setContent(null, text, getResources().getInteger(R.integer.font_weight_bold));
                    mHeaderTitle.setContentDescription(String.valueOf(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)));
                }
            }

            // No menu when embedded or when shown inside a learning module.
            if ((mCustomCoordinatorLayout != null) && !mIsEmbedded && !"internal_learning_module_asset".equals(navigationItemAsset.getNavigationDestination())) {
                switch (mTopicAsset.getTopicType()) {
                    case "Standard":
                        setupMenu(3, "menu_topic_standard", true, true);
                        break;
                    case "Case Study":
                        setupMenu(3, "menu_topic_case_study", false, true);
                        break;
                    case "Reference":
                        setupMenu(2, "menu_topic_reference", false, false);
                        break;

                }
            }

            // The case study host is told the current topic on every refresh, not only when
            // resumed.
            if (activityContext instanceof InteractiveCaseStudyActivity) {
                ((InteractiveCaseStudyActivity) activityContext).setCurrentTopic(mTopicAsset);
            }

            // Handle UI components
            if (isResumed()) {
                // Topic bookmarks tour
                if ("Standard".equalsIgnoreCase(mTopicAsset.getTopicType())) {
                    // Step 0 of the bookmarks tour points at the bookmark action; step 1 follows
                    // in onMenuItemSelected once a bookmark is toggled.
                    TourHelper.checkForTour(activityContext,
                            "topic_bookmarks",
                            activityContext.getString(R.string.tour_topic_bookmarks_0_title),
                            activityContext.getString(R.string.tour_topic_bookmarks_0_text),
                            null,
                            "create_bookmark",
                            false,
                            0);
                }

                TodoListHelper.updateTodoListItemStatesForTodoItemType(activityContext, "view_asset", "topic", mTopicAsset.getId());
            }
        }

        // Runs even when no topic is loaded yet, so a non-embedded page still resets its toolbar
        // title while resumed.
        updateActionBar();
    }

    @Override
    public void sendMenuAnalytics(@StringRes int eventId) {
        Debug.v();
        // Menu events from the coordinator layout are reported with the current topic and dropped
        // while it is null.
        sendAnalytics(eventId, mTopicAsset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // These values must be read here, before onCreateView, which picks its layout from
        // mLevels.
        mLevels = navigationItemAsset.getExtraBundle().getInt(EXTRA_TOPIC_LEVELS);
        Debug.v("levels: %d", mLevels);

        mIsEmbedded = navigationItemAsset.getExtraBundle().getBoolean(KEY_EMBEDDED);

        // Create the adapter
        mAdapter = new TopicAdapter(activityContext, navigationItemAsset, this);

        // Setup architectural components
        mTopicViewModel = new ViewModelProvider(this).get(TopicViewModel.class);
        // The fragment, not its view, owns the observer, so deliveries arrive only while the
        // fragment is at least started and keep their subscription across view re-creation.
        mTopicViewModel.setTopic((TopicAsset) mAsset);
        mTopicViewModel.getData().observe(this, this::updateUI);
        mTopicViewModel.loadData(activityContext);

        // Hide the search menu item if configured
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Check if the search icon should be hidden
                if (AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.hide_topic_search_icon), false)) {
                    menu.setGroupVisible(R.id.action_items, true);

                    MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                        searchMenuItem.setEnabled(false);
                    }
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every selection to other menu handlers.
                return false;
            }
        }, this, Lifecycle.State.RESUMED);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return mainView = inflater.inflate(((mLevels == 0) ? R.layout.fragment_topic : R.layout.fragment_topic_nested), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mCustomCoordinatorLayout = view.findViewById(R.id.floating_action_menu_view);

        if (mLevels > 0) {
            View mainTabView = view.findViewById(R.id.main_tab);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainTabView.getLayoutParams();
            // Level 1 gets the normal top margin and deeper levels get the extra-large one; the
            // nested tab strip is shown only from level 2 on.
            params.topMargin = activityContext.getResources().getDimensionPixelSize(((mLevels == 1) ? R.dimen.global_padding : R.dimen.global_padding_xlarge));
            mainTabView.setLayoutParams(params);

            view.findViewById(R.id.nested_tab).setVisibility(((mLevels == 1) ? View.GONE : View.VISIBLE));
        }

        mHeaderTitle = view.findViewById(R.id.header_title);
        mHeaderClose = view.findViewById(R.id.header_close);
        // The close button exists only in some layouts; its clicks go through onClick below.
        if (mHeaderClose != null) {
            mHeaderClose.setOnClickListener(this);
        }

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        if (mIsEmbedded) {
            int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_large);

            // Only bottom padding when embedded
            mRecyclerView.setPadding(0, 0, 0, padding);
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onViewReady(@NonNull String navigationDestination, @Nullable View view) {
        Debug.v("navigationDestination: %s, view: %s", navigationDestination, view);
        if (mCustomCoordinatorLayout != null) {
            mCustomCoordinatorLayout.syncUi(navigationDestination, view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Only the page shown is resumed, so the case study names the page shown.
        // This relies on mAsset having been set from the arguments by super.onCreate.
        if (activityContext instanceof InteractiveCaseStudyActivity) {
            ((InteractiveCaseStudyActivity) activityContext).updateUI(mAsset.getId());
        }

        // Once resumed, the tour, to-do and viewed-state steps inside updateUI also run, and the
        // viewed event is sent again because the one sent earlier was dropped.
        updateUI();
        if (mTopicAsset != null) {
            sendAnalytics((mTopicAsset.getParentId() == 0) ? R.string.event_viewed_topic : R.string.event_viewed_subtopic, mTopicAsset);
        }

        // Nested pages hide the toolbar and top-level pages show it.
        hideToolbar((mLevels > 0));
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        if (view.getId() == R.id.header_close) {
            // Closing the header acts like a back press, so the same back handling applies.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is created in onCreate and outlives the view, so it is detached here to
        // release the old RecyclerView.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
    }

    @Override
    public void onButtonPrimaryClick() {
        Debug.v();
        nextModel();
    }

    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable) {
        Debug.v();

        // Audio or video attachments get "av_" properties tying them to this topic before they are
        // opened, so playback tracking can name the topic.
        if (assetAssociable instanceof AttachmentAsset) {
            AttachmentAsset attachmentAsset = (AttachmentAsset) assetAssociable;
            if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                // Add "av_" prefixed properties to track them
                HashMap<String, String> sourceProperties = attachmentAsset.getSourceProperties();
                sourceProperties.put(activityContext.getString(R.string.property_av_resource_id), String.valueOf(mTopicAsset.getId()));
                sourceProperties.put(activityContext.getString(R.string.property_av_resource_type), activityContext.getString(R.string.value_asset_association));
            }
        }

        Utils.openAssetAssociation(activityContext, assetAssociable);

        // In a case study the event pairs the page's asset id with the opened topic's id, or 0
        // when the opened item is not a topic.
        if (activityContext instanceof InteractiveCaseStudyActivity) {
            int topicId = 0;
            if (assetAssociable instanceof TopicAsset) {
                topicId = ((TopicAsset) assetAssociable).getId();
            }
            ((InteractiveCaseStudyActivity) activityContext).trackInteractiveCaseStudyEvent(mAsset.getId(), topicId);
        }
    }

    @Override
    public void onButtonAssetTrayClick() {
        Debug.v();
    }

    @Override
    public void onMenuItemSelected(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        // Bookmarking toggles the state, names the new state in a toast, marks the checklist
        // action done and, for standard topics, offers tour step 1 with a link home.
        if ("create_bookmark".equalsIgnoreCase(navigationItemAsset.getNavigationDestination()) && (mTopicAsset != null)) {
            ChecklistHelper.completedChecklistAction(activityContext, "Bookmark a Topic");
            boolean bookmarked = AssetHelper.toggleTopicBookmark(activityContext, mTopicAsset.getId());
            Toast.makeText(activityContext, bookmarked ? R.string.topic_bookmarked : R.string.topic_bookmark_removed, Toast.LENGTH_SHORT).show();

            if ("Standard".equalsIgnoreCase(mTopicAsset.getTopicType())) {
                // Topic bookmarks tour
                NavigationItemAsset tourNavigation = new NavigationItemAsset();
                tourNavigation.setName(activityContext.getString(R.string.tour_topic_bookmarks_1_action));
                tourNavigation.setNavigationDestination("home");
                TourHelper.checkForTour(activityContext,
                        "topic_bookmarks",
                        activityContext.getString(R.string.tour_topic_bookmarks_1_title),
                        activityContext.getString(R.string.tour_topic_bookmarks_1_text),
                        tourNavigation,
                        null,
                        false,
                        1);
            }
        }

        // A menu-selection event is sent for every item, bookmarks included, with the menu group
        // taken from the item's extra bundle.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(activityContext.getString(R.string.property_nav_group), navigationItemAsset.getExtraBundle().getString("key_menu_name"));
        properties.put(activityContext.getString(R.string.property_title), navigationItemAsset.getName());
        properties.put(activityContext.getString(R.string.property_destination), navigationItemAsset.getNavigationDestination());
        properties.put(activityContext.getString(R.string.property_resource), String.valueOf(mTopicAsset.getId()));
        Analytics.trackEvent(activityContext.getString(R.string.event_selected_menu_item), properties);
    }

    @Override
    public void onSubtopicExpand(@NonNull TopicAsset subTopic) {
        Debug.v("subtopic: %s", subTopic);

        // An expanded subtopic is recorded as viewed at once, but its event is dropped unless the
        // fragment is resumed.
        updateTopicState(activityContext, subTopic);
        sendAnalytics(R.string.event_viewed_subtopic, subTopic);
    }
}
