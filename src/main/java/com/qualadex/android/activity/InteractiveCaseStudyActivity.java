/*
 * Starts from a navigation item passed in the intent, loads the topics of its resource id and
 * hands both to one pager fragment placed in a container view made in code. The public methods
 * share the activity's state with their callers. setCurrentTopic stores the topic whose title
 * trackInteractiveCaseStudyEvent adds to each analytics event, so events sent before any topic is
 * set carry no title. updateUI looks titles up in the same loaded topic list.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.AssetPagerFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An interactive case study: pages the topics of the case study's category (the navigation item's
 * resource id). The toolbar names the case on the page shown; the topic pages tell it the
 * topic shown and the associated assets opened.
 */
public class InteractiveCaseStudyActivity extends AppCompatActivity {

    public static final String DESTINATION_INTERACTIVE_CASE_STUDY = "interactive_case_study";
    /**
     * Extra holding the parcelable navigation item; start writes it and onCreate reads it back.
     */
    private static final String EXTRA_NAVIGATION_ITEM = "extra_navigation_item";

    private NavigationItemAsset mNavigationItemAsset;
    private ArrayList<TopicAsset> mTopicAssets;
    /**
     * Null until setCurrentTopic runs.
     */
    @Nullable
    private TopicAsset mCurrentTopic;

    public static void start(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        activity.startActivity(new Intent(activity, InteractiveCaseStudyActivity.class)
                .putExtra(EXTRA_NAVIGATION_ITEM, navigationItemAsset));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container gets the fixed id so the transaction below, and the fragment manager after
        // recreation, can find it.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);

        // The item and topics are not kept in the saved state, so they are reloaded on every
        // creation, recreation included.
        mNavigationItemAsset = getIntent().getParcelableExtra(EXTRA_NAVIGATION_ITEM);
        mTopicAssets = AssetHelper.loadTopicsForCategoryId(this, mNavigationItemAsset.getResourceId());
        Debug.v("case study: %d, topics: %d", mNavigationItemAsset.getResourceId(), mTopicAssets.size());
        // Only on first creation: after recreation the fragment manager restores the pager, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, AssetPagerFragment.newInstance(mNavigationItemAsset, mTopicAssets))
                    .commit();
        }
    }

    /**
     * Names the case study (a topic of this study) in the toolbar.
     */
    public void updateUI(int caseStudyId) {
        Debug.v("caseStudyId: %d", caseStudyId);
        // The loop does not stop at a match, so if two topics share the id the later title wins;
        // with no match the title stays as it was.
        for (TopicAsset topicAsset : mTopicAssets) {
            if (topicAsset.getId() == caseStudyId) {
                getSupportActionBar().setTitle(topicAsset.getTitle());
            }
        }
    }

    public void setCurrentTopic(TopicAsset topicAsset) {
        Debug.v("topic: %d", topicAsset.getId());
        mCurrentTopic = topicAsset;
    }

    public void trackInteractiveCaseStudyEvent(int caseStudyId, int topicId) {
        HashMap<String, String> properties = new HashMap<>();
        // For example, (12, 3) sends "12" under the asset id property and "3" under the resource
        // property.
        properties.put(getString(R.string.property_asset_id), String.valueOf(caseStudyId));
        properties.put(getString(R.string.property_resource), String.valueOf(topicId));
        if (mCurrentTopic != null) {
            properties.put(getString(R.string.property_asset_title), mCurrentTopic.getTitle());
        }
        Analytics.trackEvent(getString(R.string.event_opened_case_study_asset), properties);
    }
}
