/*
 * Pages through a list of assets with ViewPager2. Each page is built on demand as a terminology
 * container for flashcard assets, or as a topic page otherwise. Pages are child fragments of this
 * one and reach it through PagerNavigationCallbacks: they ask for the page count, switch pages,
 * turn swiping on or off and report card tags. A text line shows the current position, plus a
 * count of red, yellow and green tags once any card has been tagged.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * Pages topics (TopicFragment) or terminology cards (TerminologyContainerFragment), one asset a
 * page, and shows the position and the tags given to the cards.
 */
public class AssetPagerFragment extends BaseFragment implements PagerNavigationCallbacks {

    private static final String KEY_ASSETS = "key_assets";

    private ArrayList<BaseAsset> mAssets;
    /**
     * Maps page index to the last status reported for it, so re-tagging a card replaces its old
     * status instead of counting it twice.
     */
    private final SparseIntArray mStatuses = new SparseIntArray();
    private ViewPager2 mViewPager;
    private TextView mProgress;

    public static AssetPagerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<? extends BaseAsset> assets) {
        Debug.v("assets: %d", assets.size());
        AssetPagerFragment fragment = new AssetPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        // The list is copied, so later changes to the caller's list do not reach the arguments.
        args.putParcelableArrayList(KEY_ASSETS, new ArrayList<BaseAsset>(assets));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAssets = requireArguments().getParcelableArrayList(KEY_ASSETS);
        // navigationItemAsset is only set by super.onCreate, so this must come after that call.
        setToolbarTitle(navigationItemAsset.getName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_asset_pager, container, false);
        mProgress = mainView.findViewById(R.id.pager_progress);
        mViewPager = mainView.findViewById(R.id.view_pager);
        // The adapter is bound to this fragment, so each page becomes a child fragment whose
        // getParentFragment() is this pager, which is how BasePagerFragment finds its callbacks.
        mViewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return createPage(position);
            }

            @Override
            public int getItemCount() {
                return mAssets.size();
            }
        });
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateProgress();
            }
        });
        return mainView;
    }

    /**
     * With 5 assets, position 0 gets previous false and next true, and position 4 gets next false;
     * any asset that is not a flashcard is cast to TopicAsset.
     */
    private Fragment createPage(int position) {
        BaseAsset asset = mAssets.get(position);
        boolean navPrevious = position > 0;
        boolean navNext = position < mAssets.size() - 1;
        if (asset instanceof FlashcardAsset) {
            return TerminologyContainerFragment.newInstance(position, navigationItemAsset, (FlashcardAsset) asset, navPrevious, navNext);
        }
        return TopicFragment.newInstance(navigationItemAsset, (TopicAsset) asset, navPrevious, navNext, position);
    }

    private void updateProgress() {
        FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(activityContext);
        // Slot 0 collects statuses that are not red, yellow or green; slots 1–3 count red, yellow
        // and green. For example, tags {0: red, 2: green, 3: red} give red 2, yellow 0, green 1.
        int[] counts = new int[4];
        for (int i = 0; i < mStatuses.size(); i++) {
            int status = mStatuses.valueAt(i);
            counts[status == flashcardStatus.red ? 1 : status == flashcardStatus.yellow ? 2 : status == flashcardStatus.green ? 3 : 0]++;
        }
        // The current item is 0-based, so the first of 12 pages passes 1 and 12.
        String progress = getString(R.string.pager_progress, mViewPager.getCurrentItem() + 1, mAssets.size());
        // The tag summary is left out until at least one card has reported a status.
        if (mStatuses.size() > 0) {
            progress += getString(R.string.pager_tags, counts[1], counts[2], counts[3]);
        }
        mProgress.setText(progress);
    }

    @Override
    public void disableSwiping() {
        // Stops the user from swiping between pages; setCurrentItem calls through showPage still
        // work.
        mViewPager.setUserInputEnabled(false);
    }

    @Override
    public void enableSwiping() {
        mViewPager.setUserInputEnabled(true);
    }

    @Override
    public void flashcardFlip(int index, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset) {
        // A flip is only logged; only a colour tag changes the progress line.
        Debug.v("index: %d, flashcard: %d", index, flashcardAsset.getId());
    }

    @Override
    public void flashcardColor(int index, int status) {
        Debug.v("index: %d, status: %d", index, status);
        // Refreshes the progress line at once, not on the next page change.
        mStatuses.put(index, status);
        updateProgress();
    }

    @Override
    public int getPageCount() {
        // BasePagerFragment reads this in its onCreate to set its own page size.
        return mAssets.size();
    }

    @Override
    public void showPage(int index) {
        mViewPager.setCurrentItem(index);
    }
}
