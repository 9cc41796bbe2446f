/*
 * Displays the content of one topic asset in a ContentWebView. newInstance stores the navigation
 * item and the topic in the arguments bundle. onCreate reads the topic back into mTopicAsset, and
 * onCreateView inflates the layout and hands that topic and its content to the web view.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentWebView;

public class ExhibitFragment extends BaseFragment {

    // constants
    private static final String KEY_ASSET = "key_asset";

    // member variables
    private TopicAsset mTopicAsset;

    public static ExhibitFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull BaseAsset topicAsset) {
        Debug.v();

        ExhibitFragment exhibitFragment = new ExhibitFragment();

        // Keeping both assets in the arguments bundle means they come back with the fragment when
        // it is recreated.
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putParcelable(KEY_ASSET, topicAsset);
        exhibitFragment.setArguments(bundle);

        return exhibitFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        Bundle arguments = getArguments();
        // Without arguments mTopicAsset stays null, and onCreateView dereferences it, so the
        // fragment must be built through newInstance.
        if (arguments != null) {
            mTopicAsset = arguments.getParcelable(KEY_ASSET);
        }

        Debug.v("asset: %s", mTopicAsset);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        mainView = inflater.inflate(R.layout.fragment_exhibit, container, false);
        // The web view gets the topic and its content, then a description built from the id; for
        // example, id 42 gives "exhibit_42".
        ContentWebView contentWebView = mainView.findViewById(R.id.content_web_view);
        contentWebView.setContent(mTopicAsset, mTopicAsset.getContent());

        // Set content description
        contentWebView.setContentDescription("exhibit_" + mTopicAsset.getId());

        return mainView;
    }

}
