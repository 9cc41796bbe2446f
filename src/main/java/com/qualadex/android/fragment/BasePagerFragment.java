/*
 * Base for the pages of the asset pager. Each page reads its asset, index and navigation flags
 * from its arguments. It finds the pager as its parent fragment when attached, and takes the page
 * count from it during onCreate. The previous and next buttons move through the pager, and "next"
 * on the last page acts as a back press.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;

/**
 * A page of AssetPagerFragment. The asset, index and navigation flags come from the arguments;
 * the page count and the navigation come from the pager the page is a child of.
 */
public abstract class BasePagerFragment extends BaseFragment {

    protected BaseAsset mAsset;
    protected int mIndex;
    protected int mSize;
    protected boolean mNavPrevious;
    protected boolean mNavNext;
    protected PagerNavigationCallbacks mPagerNavigationCallbacks;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The pager attaches pages as its own children, so the parent is where the callbacks come
        // from.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof PagerNavigationCallbacks) {
            mPagerNavigationCallbacks = (PagerNavigationCallbacks) parentFragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mAsset = args.getParcelable("key_id");
            mIndex = args.getInt("key_index");
            mNavPrevious = args.getBoolean("key_nav_previous");
            mNavNext = args.getBoolean("key_nav_next");
        }
        // onAttach runs before onCreate, so the callbacks are already known here; without a pager,
        // mSize stays 0.
        if (mPagerNavigationCallbacks != null) {
            mSize = mPagerNavigationCallbacks.getPageCount();
        }
        Debug.v("index: %d, size: %d", mIndex, mSize);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, nextModel and previousModel do nothing, so a detached page cannot move the
        // pager.
        mPagerNavigationCallbacks = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_previous) {
            previousModel();
        } else if (id == R.id.btn_next) {
            nextModel();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Shows the next page; on the last page ("done") it leaves the pager.
     */
    public void nextModel() {
        Debug.v("index: %d, size: %d", mIndex, mSize);
        if (mPagerNavigationCallbacks == null) return;

        // With 5 pages, index 3 shows page 4, and index 4 (the last page) hands a back press to
        // the activity.
        if (mIndex + 1 < mSize) {
            mPagerNavigationCallbacks.showPage(mIndex + 1);
        } else {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    public void previousModel() {
        Debug.v("index: %d", mIndex);
        // On the first page this does nothing.
        if ((mPagerNavigationCallbacks != null) && (mIndex > 0)) {
            mPagerNavigationCallbacks.showPage(mIndex - 1);
        }
    }
}
