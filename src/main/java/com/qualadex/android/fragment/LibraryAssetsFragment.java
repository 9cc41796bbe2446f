/*
 * Shows the assets for one primary tag in a vertical list. newInstance stores the tag in the
 * fragment arguments. onCreate reads the tag back, hands it to a fragment-scoped view model and
 * subscribes the adapter to that view model's data. onViewCreated attaches the same adapter to the
 * RecyclerView. onResume asks the view model to load, so each return to the foreground refreshes
 * the list through the observer.
 */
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

import com.qualadex.android.R;
import com.qualadex.android.adapter.LibraryAssetsAdapter;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.viewmodel.LibraryAssetsViewModel;

public class LibraryAssetsFragment extends BaseFragment {

    private static final String ARGS_PRIMARY_TAG = "args_primary_tag";

    private LibraryAssetsAdapter mLibraryAssetsAdapter;
    private LibraryAssetsViewModel mLibraryAssetsViewModel;

    /**
     * The tag travels in the arguments Bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static LibraryAssetsFragment newInstance(@NonNull TagAsset primaryTag) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGS_PRIMARY_TAG, primaryTag);

        LibraryAssetsFragment fragment = new LibraryAssetsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        mLibraryAssetsAdapter = new LibraryAssetsAdapter(activityContext);

        // ViewModelProvider(this) scopes the view model to this fragment, so it and its data
        // survive configuration changes.
        mLibraryAssetsViewModel = new ViewModelProvider(this).get(LibraryAssetsViewModel.class);
        // getArguments() may return null; in that case null is passed on as the primary tag.
        TagAsset primaryTag = arguments != null ? arguments.getParcelable(ARGS_PRIMARY_TAG) : null;
        mLibraryAssetsViewModel.setPrimaryTagAsset(primaryTag);
        // The owner is the fragment, not its view, and the adapter is built once here. The adapter
        // therefore outlives view recreation and keeps receiving updates.
        mLibraryAssetsViewModel.getData().observe(this, data -> {
            mLibraryAssetsAdapter.updateData(data);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.plain_recycler_view, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The load runs on every resume, not once, and its results reach the adapter through the
        // observer registered in onCreate.
        mLibraryAssetsViewModel.loadData(activityContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setContentDescription("Library Holder");
        // A recreated view reattaches the adapter from onCreate, together with the data it already
        // holds.
        recyclerView.setAdapter(mLibraryAssetsAdapter);
    }
}
