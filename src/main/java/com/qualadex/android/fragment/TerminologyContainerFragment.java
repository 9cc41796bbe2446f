/*
 * Hosts one terminology flashcard as two child fragments, front and back, stacked in
 * R.id.container and swapped with card-flip animators. flip drives the card. From the front it
 * shows the back, stops pager swiping and, once per resume, reports the first answer. From the
 * back it returns to the front unless a tag was chosen on the last card. Any real status is saved,
 * sent to the pager and tracked. The mFlipped flag decides which child is shown and which tip
 * applies. Tips are timed through mHandler and shown once per side, using a SharedPreferences flag
 * keyed by the child tag.
 */
package com.qualadex.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.TipsDialog;
import com.qualadex.android.model.App;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;

public class TerminologyContainerFragment extends FlashcardContainerFragment {

    /**
     * These tags find the child fragments and also serve as the SharedPreferences keys that record
     * whether each side's tip has been shown.
     */
    private static final String TAG_FRONT_FRAGMENT = TerminologyFrontFragment.class.getSimpleName();
    private static final String TAG_BACK_FRAGMENT = TerminologyBackFragment.class.getSimpleName();

    /**
     * The front and back fragments multiply this by screen density before setting their camera
     * distance.
     */
    public static final int CAMERA_DISTANCE = 4000;
    public static final double MIN_CARD_HEIGHT = 0.40;

    /**
     * Set true on every onResume and cleared on the first flip to the back. As a result,
     * RateLimitHelper and flashcardFlip run once per resume.
     */
    private boolean bFirstView;

    /**
     * Determines if we have a Asset and Category and if so, it marks the Asset as viewed.
     */
    private void checkTerminologyReady() {
        Debug.v();

        if (activityContext != null) {
            // Tracking waits until both ids are present, which onCategoryUpdated and
            // onFlashcardUpdated add, and until the fragment is resumed. Calling this from
            // onResume covers data that arrived before the fragment resumed.
            boolean hasCategory = mAnalyticsProperties.containsKey(activityContext.getString(R.string.property_category_id));
            boolean hasAsset = mAnalyticsProperties.containsKey(activityContext.getString(R.string.property_asset_id));

            if (isResumed() && hasCategory && hasAsset) {
                TodoListHelper.updateTodoListItemStatesForTodoItemType(
                        activityContext, "view_asset", "term", mAsset.getId());

                Analytics.trackEvent(activityContext.getString(R.string.event_viewed_terminology), mAnalyticsProperties);
            }
        }
    }

    @Nullable
    private Fragment getChildFragmentByTag(String tag) {
        Debug.v();

        Fragment fragment = null;
        // When the fragment is not added, this returns null instead of touching the child manager.
        if (isAdded()) {
            fragment = getChildFragmentManager().findFragmentByTag(tag);
            Debug.v("fragment: %s", fragment);
        }
        return fragment;
    }

    private void improveThisTerminology() {
        Debug.v();

        // The builder takes the context as an Activity. The subject includes the product name and
        // the asset id, and the body includes the asset id.
        new Utils.SupportEmailIntentBuilder((Activity) activityContext)
                .setSubject(activityContext.getString(R.string.improve_this_terminology_subject,
                        App.getInstance(activityContext).getProductName(), mAsset.getId()))
                .setBody(activityContext.getString(R.string.improve_this_terminology_body, mAsset.getId()))
                .startIntent();

        Analytics.trackEvent(activityContext.getString(R.string.event_improved_asset), mAnalyticsProperties);
    }

    /**
     * This method is used when launching or configuring the fragment
     *
     * @param pagePosition the position in the ViewPager
     * @param navigationItem the item that was in the NavigationDrawer
     * @param terminology the Terminology
     * @param bHasNavPreviousFragment whether NavPrev exists for this NavigationDrawerItem
     * @param bHasNavNextFragment whether NavNext exists for this NavigationDrawerItem
     * @return the TerminologyContainerFragment that was created
     */
    public static TerminologyContainerFragment newInstance(int pagePosition, NavigationItemAsset navigationItem, FlashcardAsset terminology,
                                                           boolean bHasNavPreviousFragment, boolean bHasNavNextFragment) {
        Debug.v("index: %d, hasNavPrevious: %b, hasNavNext: %b, flashcardAsset: %s",
                pagePosition, bHasNavPreviousFragment, bHasNavNextFragment, terminology);

        TerminologyContainerFragment fragment = new TerminologyContainerFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_id", terminology);
        args.putParcelable("key_navigation_item_asset", navigationItem);
        args.putBoolean("key_nav_previous", bHasNavPreviousFragment);
        args.putBoolean("key_nav_next", bHasNavNextFragment);
        args.putInt("key_index", pagePosition);
        fragment.setArguments(args);
        return fragment;
    }

    private void showBack() {
        // The flag changes before the null check, so the state flips even when no callbacks are
        // set and no transaction runs.
        mFlipped = true;
        if (mPagerNavigationCallbacks != null) {
            // Swiping stays off while the back is shown, so the user must tap or tag to go on;
            // showFront turns it back on.
            mPagerNavigationCallbacks.disableSwiping();

            // The enter, exit, pop-enter and pop-exit animators rotate one way. showFront lists
            // them mirrored, so it turns the other way. Putting the transaction on the back stack
            // lets Back reverse a flip.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out)
                    .addToBackStack(null);
            showHideFragments(transaction);
            transaction.commitAllowingStateLoss();

            if (mHandler != null) {
                // Schedules the back-side tip 2000 ms after the flip, if the handler exists.
                mHandler.postDelayed(mRunnableShowTip, 2000);
            }
        }
    }

    private void showFront() {
        Debug.v();

        mFlipped = false;
        if (mPagerNavigationCallbacks != null) {
            mPagerNavigationCallbacks.enableSwiping();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .addToBackStack(null);
            showHideFragments(transaction);
            transaction.commitAllowingStateLoss();
        }
    }

    private void showHideFragments(@NonNull FragmentTransaction transaction) {
        // Children are created lazily. The first call adds both sides in one transaction, and
        // later calls only toggle their visibility.
        Fragment frontFragment = getChildFragmentByTag(TAG_FRONT_FRAGMENT);
        if (frontFragment == null) {
            frontFragment = TerminologyFrontFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset);
            transaction.add(R.id.container, frontFragment, TAG_FRONT_FRAGMENT);
        }
        Fragment backFragment = getChildFragmentByTag(TAG_BACK_FRAGMENT);
        if (backFragment == null) {
            backFragment = TerminologyBackFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset);
            transaction.add(R.id.container, backFragment, TAG_BACK_FRAGMENT);
        }
        // Exactly one side stays visible: mFlipped true shows the back and hides the front, and
        // false does the reverse.
        transaction.show(mFlipped ? backFragment : frontFragment).hide(!mFlipped ? backFragment : frontFragment);
    }

    /**
     * Animates the Flashcard and Updates the database.
     *
     * @param status Either Yellow, Green, Red, or unanswered
     */
    public void flip(int status) {
        Debug.v("flipped: %b, status: %d", mFlipped, status);

        // Drops any pending tip so that a tip scheduled for the side being left does not appear
        // after the flip.
        mHandler.removeCallbacks(mRunnableShowTip);

        if (mFlipped) {
            // From the back, the card returns to the front on a plain tap (unanswered) or when
            // this is not the last card. For example, with mSize 10 and mIndex 9, 10 equals 9+1,
            // so a tag keeps the back showing.
            if (FlashcardStatus.getInstance(activityContext).unanswered == status || mSize != mIndex+1) {
                showFront();
            }
            if (FlashcardStatus.getInstance(activityContext).unanswered == status) {
                checkTerminologyReady();
            }
        }
        else {
            showBack();
            if (bFirstView) {
                bFirstView = false;
                RateLimitHelper.questionAnswered(activityContext, (FlashcardAsset) mAsset, navigationItemAsset.getNavigationDestination());
                mPagerNavigationCallbacks.flashcardFlip(mIndex, (FlashcardAsset) mAsset, mCategoryAsset);
            }
            Analytics.trackEvent(getString(R.string.event_viewed_terminology_rationale), mAnalyticsProperties);
        }

        // Only a real tag saves the status, reports the colour for this index to the pager and
        // calls resetFlashcard. A plain tap changes the side only.
        if (FlashcardStatus.getInstance(activityContext).unanswered != status) {
            updateFlashcardStatus(status);
            Analytics.trackEvent(getString(R.string.event_tagged_terminology), mAnalyticsProperties);

            mPagerNavigationCallbacks.flashcardColor(mIndex, status);

            resetFlashcard(activityContext, (FlashcardAsset) mAsset, false);
        }
    }

    /**
     * Hides the Tips in the TERMINOLOGY FRAGMENT
     */
    @Override
    public void hideTip() {
        Debug.v();
        // Hides the tip on whichever side mFlipped says is currently shown.
        hideTip((mFlipped) ? TAG_BACK_FRAGMENT : TAG_FRONT_FRAGMENT);
    }

    @Override
    public void onCategoryUpdated() {
        // A null category is ignored entirely, including the readiness check.
        if (mCategoryAsset != null) {
            addAnalyticsProperty(R.string.property_category_id, String.valueOf(mCategoryAsset.getId()));
            addAnalyticsProperty(R.string.property_category_name, String.valueOf(mCategoryAsset.getName()));
            updateCategoryTitle();

            // Existing children get the new category now. Children created later get it through
            // newInstance in showHideFragments.
            Fragment frontFragment = getChildFragmentByTag(TAG_FRONT_FRAGMENT);
            if (frontFragment != null) {
                ((SuperFlashcardFragment) frontFragment).setCategory(mCategoryAsset);
            }
            Fragment backFragment = getChildFragmentByTag(TAG_BACK_FRAGMENT);
            if (backFragment != null) {
                ((SuperFlashcardFragment) backFragment).setCategory(mCategoryAsset);
            }

            checkTerminologyReady();
        }
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        if (v.getId() == R.id.text_improve_terminology) {
            improveThisTerminology();
        }
        else {
            super.onClick(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_terminology_container, container, false);
        return mainView;
    }

    @Override
    public void onFlashcardUpdated() {
        Debug.v("Updating flashcard");

        if (mAsset != null) {
            // These properties, together with the category id, are what checkTerminologyReady
            // waits for.
            addAnalyticsProperty(R.string.property_asset_id, String.valueOf(mAsset.getId()));
            addAnalyticsProperty(R.string.property_asset_type, String.valueOf(mAsset.getType()));

            resetFlashcard(activityContext, (FlashcardAsset) mAsset, false);

            Fragment frontFragment = getChildFragmentByTag(TAG_FRONT_FRAGMENT);
            // Existing children get the new question; missing ones are created later with the
            // current mAsset.
            if (frontFragment != null) {
                ((SuperFlashcardFragment) frontFragment).setQuestion((FlashcardAsset) mAsset);
            }
            Fragment backFragment = getChildFragmentByTag(TAG_BACK_FRAGMENT);
            if (backFragment != null) {
                ((SuperFlashcardFragment) backFragment).setQuestion((FlashcardAsset) mAsset);
            }

            checkTerminologyReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the readiness check before bFirstView is reset, then schedules the tip for the side
        // shown, 2000 ms later.
        checkTerminologyReady();
        bFirstView = true;
        if (mHandler != null) {
            mHandler.postDelayed(mRunnableShowTip, 2000);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.text_improve_terminology).setOnClickListener(this);

        // Pre-inverts the flag so that flip reapplies the current side. If mFlipped was false it
        // becomes true, and flip then calls showFront, which creates both children, followed by
        // checkTerminologyReady. If mFlipped was true, flip shows the back instead.
        mFlipped = !mFlipped;
        flip(FlashcardStatus.getInstance(activityContext).unanswered);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void showTip() {
        Debug.v();

        // Tips appear only while resumed, because this runs from a delayed handler post.
        if (isResumed()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activityContext);
            String tag = (mFlipped ? TAG_BACK_FRAGMENT : TAG_FRONT_FRAGMENT);
            int imageRes = (mFlipped ? R.drawable.ic_tips_tag : R.drawable.ic_tips_hand_click);
            int stringRes = (mFlipped ? R.string.tips_select_a_tag_to_continue : R.string.tips_tap_to_see_the_other_side);

            // The default is true, so each side's tip shows once. commit writes the false flag
            // synchronously before the tip is added, which is why the lint warning is suppressed.
            if (sp.getBoolean(tag, true)) {
                Fragment fragment = getChildFragmentByTag(tag);
                if (fragment != null) {
                    sp.edit().putBoolean(tag, false).commit();
                    showTip(fragment, imageRes, stringRes);
                    // The tip removes itself after 5500 ms unless flip cancels it first.
                    mHandler.postDelayed(mRunnableHideTip, 5500);
                }
            }
        }
    }

    private void hideTip(String tag) {
        Fragment fragment = getChildFragmentByTag(tag);
        if (fragment != null) {
            // A tip lives in the child's own R.id.card_view. Only a TipsDialog found there is
            // removed, so the card content is left alone.
            Fragment cardViewFragment = fragment.getChildFragmentManager().findFragmentById(R.id.card_view);
            if (cardViewFragment instanceof TipsDialog) {
                fragment.getChildFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .remove(cardViewFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    private void showTip(@NonNull Fragment parentFragment, int imageRes, int infoRes) {
        Debug.v();

        TipsDialog tips = TipsDialog.newInstance(imageRes, infoRes);
        // The tip goes on the child's back stack, so Back removes it as well.
        parentFragment.getChildFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.card_view, tips)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
