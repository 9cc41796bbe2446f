/*
 * Lists the user's custom quizzes, lets them create new ones up to a cap, and offers an edit mode
 * for deleting them. onCreate reads the cap, builds the adapter and view model, and observes the
 * view model's data. onViewCreated binds the views with all of them hidden. Each onResume forces a
 * reload, and the observer then shows either the list or the empty state. The activity menu's edit
 * item switches edit mode, which shows the delete button holder. Deleting rebuilds the menu, and
 * that rebuild always leaves edit mode switched off.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CustomQuizAdapter;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CustomQuizViewModel;

import java.util.ArrayList;
import java.util.Objects;

public class CustomQuizListFragment extends BaseFragment {

    /**
     * Fallback quiz cap, used unless onCreate finds a product variable that replaces it.
     */
    public static final int MAX_NUMBER_OF_QUIZZES_DEFAULT = 25;

    private Button mCreateQuizButton;
    private View mDeleteQuizzesButtonHolder;
    private View mEmptyStateView;
    private RecyclerView mRecyclerView;
    private CustomQuizAdapter mAdapter;
    private CustomQuizViewModel mCustomQuizViewModel;
    /**
     * Holds the latest list delivered by the view model and stays null until the first non-null
     * delivery.
     */
    private ArrayList<NavigationItemAsset> mNavigationUserQuizAssets;
    private int mQuizLimit = MAX_NUMBER_OF_QUIZZES_DEFAULT;

    /**
     * Compares the cap with the current count. With a cap of 25 and 25 quizzes, 25 <= 25 shows the
     * limit dialog. With 24 quizzes it opens the quiz builder, tagged with the list-screen event
     * string.
     */
    private void createQuiz() {
        Debug.v();
        if (mQuizLimit <= mNavigationUserQuizAssets.size()) {
            new CustomDialogFragment.Builder(activityContext)
                    .setTitle(R.string.custom_quiz_limit_reached_title)
                    .setSubTitle(Html.fromHtml(activityContext.getString(R.string.custom_quiz_limit_reached_subtitle), Html.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(R.string.got_it, null)
                    .create()
                    .show();
        } else {
            QuizUtils.startCustomQuizBuilder(activityContext, navigationItemAsset, R.string.event_create_custom_quiz_from_list_screen);
        }
    }

    /**
     * After the adapter removes the selected quizzes, the held list is checked for emptiness. The
     * menu is then invalidated so onCreateMenu runs again and resets edit mode to off.
     */
    private void deleteQuizzes() {
        Debug.v();
        if (mAdapter != null) {
            mAdapter.deleteQuizzes();
            if (mNavigationUserQuizAssets != null && mNavigationUserQuizAssets.size() == 0) {
                showEmptyState();
            }
        }
        ((Activity) activityContext).invalidateOptionsMenu();
    }

    public static CustomQuizListFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v();
        final CustomQuizListFragment fragment = new CustomQuizListFragment();
        Bundle args = new Bundle();
        // Arguments are kept by the fragment across recreation, so the asset survives it under
        // this key.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    private void showEmptyState() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyStateView.setVisibility(View.VISIBLE);

        // Free access or a purchased premium order both count as purchased.
        boolean purchased = navigationItemAsset.isPurchaseOrderFree(activityContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased();
        Debug.v("purchased: %b", purchased);

        // Change empty state drawable resource (key lock)
        TextView title = mEmptyStateView.findViewById(R.id.title);
        // A resource id of 0 leaves that drawable slot empty, so the lock icon appears only when
        // not purchased.
        title.setCompoundDrawablesWithIntrinsicBounds(purchased ? 0 : R.drawable.icon_lock, 0, 0, 0);

        String productVar;

        // Override header text
        productVar = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_header_text), null);
        if (productVar != null) {
            title.setText(productVar);
        }

        // Override detail text
        TextView subtitle = mEmptyStateView.findViewById(R.id.subtitle);
        productVar = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_detail_text), null);
        if (productVar != null) {
            subtitle.setText(productVar);
        }

        // Runs after both overrides so that, for tiered subscriptions without a purchase, the
        // trial prompt wins and the subtitle is hidden.
        if (!purchased && navigationItemAsset.getExtraBundle().getBoolean("extra_widget_carousel_is_tiered_subs")) {
            title.setText(R.string.start_trial_to_create_quiz);
            subtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Edit state lives in the item's title. A title equal to "edit" means edit mode is off, so a
     * matching title switches it on and anything else switches it off.
     */
    private void toggleEditMode(@NonNull final MenuItem menuItem) {
        Debug.v();

        String closeString = activityContext.getString(R.string.close);
        String editString = activityContext.getString(R.string.edit);

        if (Objects.equals(menuItem.getTitle(), editString)) {
            menuItem.setTitle(closeString);
            mAdapter.setEditMode(true);
            mDeleteQuizzesButtonHolder.setVisibility(View.VISIBLE);
            // The bottom padding equals the navigation bar height only while the delete holder is
            // visible and returns to zero when edit mode closes.
            mRecyclerView.setPaddingRelative(0, 0, 0, activityContext.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height));
        } else {
            menuItem.setTitle(editString);
            mAdapter.setEditMode(false);
            mDeleteQuizzesButtonHolder.setVisibility(View.GONE);
            mRecyclerView.setPaddingRelative(0, 0, 0, 0);
        }
    }

    /**
     * A null delivery is ignored, leaving every view in its current state, so the create button
     * stays hidden until a real list arrives.
     */
    private void updateUserQuizAssets(ArrayList<NavigationItemAsset> userQuizAssets) {
        mNavigationUserQuizAssets = userQuizAssets;

        if (mNavigationUserQuizAssets != null) {
            // Display create button
            mCreateQuizButton.setVisibility(View.VISIBLE);

            // Check for assets empty state
            if (mNavigationUserQuizAssets.size() == 0) {
                showEmptyState();
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyStateView.setVisibility(View.GONE);
            }

            // The adapter receives the same list instance the fragment holds, which the emptiness
            // check in deleteQuizzes reads.
            mAdapter.setData(mNavigationUserQuizAssets);
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.btn_create_quiz) {
            createQuiz();
        } else if (id == R.id.btn_delete_quizzes) {
            deleteQuizzes();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Passes the current cap as the fallback for a missing product variable.
        mQuizLimit = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_limit), mQuizLimit);
        mAdapter = new CustomQuizAdapter(activityContext, navigationItemAsset);
        mCustomQuizViewModel = new ViewModelProvider(this).get(CustomQuizViewModel.class);
        mCustomQuizViewModel.setNavigationItemAsset(navigationItemAsset);

        // The observer is tied to the fragment's lifecycle and writes to views, so it depends on
        // onViewCreated having bound them.
        mCustomQuizViewModel.getData().observe(this, this::updateUserQuizAssets);

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater) {
                // Inflate the menu; this adds items to the action bar if it is present.
                menuInflater.inflate(R.menu.menu_custom_quiz, menu);

                // Hide the toolbar user account button on this screen
                final MenuItem menuItem = menu.findItem(R.id.user_account);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }

                final MenuItem actionEditMenuItem = menu.findItem(R.id.action_edit);
                if (actionEditMenuItem != null) {
                    // Setting the title to "close" first makes the toggle below flip it to "edit"
                    // and turn edit mode off. Every menu build therefore starts outside edit mode
                    // with the delete holder hidden.
                    actionEditMenuItem.setTitle(activityContext.getString(R.string.close));
                    toggleEditMode(actionEditMenuItem);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull final MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_edit) {
                    toggleEditMode(menuItem);
                    return true;
                }
                return false;
            }
            // Shown only while this screen is resumed, so the edit item leaves with it.
        }, this, Lifecycle.State.RESUMED);
    }

    @Override
    public @Nullable View onCreateView(
            final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return mainView = inflater.inflate(R.layout.fragment_custom_quiz_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Reload data via view model (forced, since an unchanged list is not posted again
        // and a recreated view starts hidden)
        mCustomQuizViewModel.loadData(activityContext, true);

        setToolbarTitle(navigationItemAsset.getName());
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        // Create Quiz button
        mCreateQuizButton = view.findViewById(R.id.btn_create_quiz);
        mCreateQuizButton.setOnClickListener(this);
        // All four views start hidden; updateUserQuizAssets decides what to show once data
        // arrives.
        mCreateQuizButton.setVisibility(View.GONE);
        // - label
        String productVar = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_button_text), null);
        // An empty or null product variable keeps the layout's button label.
        if (!TextUtils.isEmpty(productVar)) {
            mCreateQuizButton.setText(productVar);
        }

        // Empty State view
        mEmptyStateView = view.findViewById(R.id.empty_state);
        mEmptyStateView.setVisibility(View.GONE);

        // Delete Quizzes button
        mDeleteQuizzesButtonHolder = view.findViewById(R.id.btn_delete_quizzes_holder);
        mDeleteQuizzesButtonHolder.setVisibility(View.GONE);
        view.findViewById(R.id.btn_delete_quizzes).setOnClickListener(this);

        // This recycler view is responsible for showing the user's quizzes
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        // The adapter was created in onCreate, so a recreated view reuses it along with its
        // current data.
        mRecyclerView.setAdapter(mAdapter);
    }
}
