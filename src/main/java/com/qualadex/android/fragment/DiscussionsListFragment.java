/*
 * Shows a vertical list of discussions fed by a DiscussionsViewModel, or a blank-state panel when
 * there is nothing to list. The adapter and the LiveData observer are created in onCreate, and the
 * list and blank-state views are bound in onViewCreated. Each onResume either asks the view model
 * to load data or, offline, shows an offline message. Every emission goes through
 * updateDiscussionsUI, which either fills the adapter or shows the blank state.
 */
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

import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.DiscussionsAdapter;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.DiscussionsViewModel;

import java.util.ArrayList;

public class DiscussionsListFragment extends BaseFragment {

    private DiscussionsViewModel mDiscussionsViewModel;
    private DiscussionsAdapter mDiscussionsAdapter;
    private View mBlankStateHolder;
    private TextView mBlankStateTitle;
    private TextView mBlankStateSubtitle;

    /**
     * Factory that puts the navigation item in the arguments bundle, under the same key
     * ExhibitFragment.newInstance uses.
     */
    public static DiscussionsListFragment newInstance(@NonNull NavigationItemAsset asset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", asset);

        DiscussionsListFragment fragment = new DiscussionsListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only makes the panel visible; updateDiscussionsUI is the one place that hides it again.
     */
    private void setBlankStateHolder(@NonNull String title, @NonNull String subtitle) {
        mBlankStateTitle.setText(title);
        mBlankStateSubtitle.setText(subtitle);
        mBlankStateHolder.setVisibility(View.VISIBLE);
    }

    private void updateDiscussionsUI(ArrayList<DiscussionAsset> discussionAssets) {
        // A null list is handled like an empty one: both show the "quiet in here" prompt and leave
        // the adapter untouched.
        if (discussionAssets == null || discussionAssets.size() == 0) {
            setBlankStateHolder(activityContext.getString(R.string.pretty_quiet_in_here), activityContext.getString(R.string.answer_a_question_to_see_discussions));

        } else {
            mDiscussionsAdapter.updateData(discussionAssets);
            mBlankStateHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDiscussionsAdapter = new DiscussionsAdapter(activityContext);

        mDiscussionsViewModel = new ViewModelProvider(this).get(DiscussionsViewModel.class);
        // With the fragment as lifecycle owner, updates arrive only while it is at least started,
        // and the observer is removed when the fragment is destroyed.
        mDiscussionsViewModel.getData().observe(this, this::updateDiscussionsUI);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_discussions_list, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setToolbarTitle(activityContext.getString(R.string.discussions));

        // Checked on every resume, so returning to the screen reloads when online and shows the
        // offline texts when not.
        if (Utils.isNetworkAvailable(activityContext)) {
            mDiscussionsViewModel.loadData(activityContext);

        } else {
            setBlankStateHolder(getString(R.string.discussion_offline_dialog_title), getString(R.string.discussion_offline_dialog_text));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        // The adapter comes from onCreate, so the same instance is reattached whenever the view is
        // recreated.
        recyclerView.setAdapter(mDiscussionsAdapter);

        mBlankStateHolder = view.findViewById(R.id.blank_state_holder);
        mBlankStateTitle = view.findViewById(R.id.blank_state_title);
        mBlankStateSubtitle = view.findViewById(R.id.blank_state_subtitle);
    }
}
