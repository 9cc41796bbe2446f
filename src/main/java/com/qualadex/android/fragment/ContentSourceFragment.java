/*
 * Shows a content source: its name, an HTML description, and up to two images loaded from URLs
 * with Glide. onCreate sets the toolbar title, starts loading by the navigation item's resource
 * id, and registers a menu provider that empties the options menu. onCreateView finds the views
 * before observing the view model's data. Each emission then goes to onUpdateData, which fills or
 * hides those views.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.viewmodel.ContentSourceViewModel;

public class ContentSourceFragment extends BaseFragment {

	private ContentSourceViewModel mContentSourceViewModel;
	/**
	 * Most recent asset from the view model; null until data arrives.
	 */
	private ContentSourceAsset mContentSourceAsset;
	private TextView mNameView;
	private ContentWebView mDescriptionHtmlView;
	private ImageView mFeaturedAttachmentView;
	private ImageView mPreviewAttachmentView;
	private View mPreviewAttachmentHolderView;

	public static ContentSourceFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
		Debug.v("navigationItemAsset: %s", navigationItemAsset);
		final Bundle bundle = new Bundle();
		bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
		final ContentSourceFragment contentSourceFragment = new ContentSourceFragment();
		contentSourceFragment.setArguments(bundle);
		return contentSourceFragment;
	}

	/**
	 * A null asset leaves every view as it was.
	 */
	private void onUpdateData(@Nullable final ContentSourceAsset contentSourceAsset) {
		mContentSourceAsset = contentSourceAsset;
		Debug.v("contentSource: %s", contentSourceAsset);
		if(null != mContentSourceAsset){
			if (!TextUtils.isEmpty(mContentSourceAsset.getFeaturedAttachmentUrl())) {
				mFeaturedAttachmentView.setVisibility(View.VISIBLE);
				// Clears the old drawable so a previous image is not shown while Glide loads the
				// new URL.
				mFeaturedAttachmentView.setImageResource(0);
				Glide.with(activityContext).load(mContentSourceAsset.getFeaturedAttachmentUrl()).into(mFeaturedAttachmentView);
			} else {
				// TextUtils.isEmpty is true for null or "", and either hides the featured image.
				mFeaturedAttachmentView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(mContentSourceAsset.getPreviewAttachmentUrl())) {
				// Visibility is toggled on the holder around the preview image, not on the image
				// view itself.
				mPreviewAttachmentHolderView.setVisibility(View.VISIBLE);
				mPreviewAttachmentView.setImageResource(0);
				Glide.with(activityContext).load(mContentSourceAsset.getPreviewAttachmentUrl()).into(mPreviewAttachmentView);
			} else {
				mPreviewAttachmentHolderView.setVisibility(View.GONE);
			}
			mNameView.setText(mContentSourceAsset.getName());
			mDescriptionHtmlView.setContent(null, mContentSourceAsset.getDescriptionHtml());
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.v();
		setToolbarTitle(navigationItemAsset.getName());
		mContentSourceViewModel = new ViewModelProvider(this).get(ContentSourceViewModel.class);
		// Called in onCreate, so loading starts once per fragment instance rather than once per
		// view.
		mContentSourceViewModel.loadData(activityContext, navigationItemAsset.getResourceId());
		// With the fragment as lifecycle owner, the provider is removed when the fragment is
		// destroyed. onCreateMenu empties the menu each time it is built, and returning false from
		// onMenuItemSelected leaves item handling to other handlers.
		requireActivity().addMenuProvider(new MenuProvider() {
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				menu.clear();
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
				return false;
			}
		}, this);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		Debug.v();
		mainView = inflater.inflate(R.layout.fragment_content_source, container, false);
		// These lookups must come before the observe call below, because onUpdateData writes to
		// these views.
		mFeaturedAttachmentView = mainView.findViewById(R.id.featured_attachment);
		mPreviewAttachmentView = mainView.findViewById(R.id.preview_attachment);
		mPreviewAttachmentHolderView = mainView.findViewById(R.id.preview_attachment_holder);
		mNameView = mainView.findViewById(R.id.name);
		mDescriptionHtmlView = mainView.findViewById(R.id.description_html);
		// Observed per view, so a view rebuilt on return from the back stack is filled again.
		mContentSourceViewModel.getData().observe(getViewLifecycleOwner(), this::onUpdateData);
		return mainView;
	}
}
