/*
 * Shows the available subscription purchase orders as selectable rows and starts the purchase of
 * the selected one. onCreate reads the current subscription and the preferred order, then asks the
 * view model to load orders; each loaded list arrives in updateData, which stores it and requests
 * product details when billing is ready. onPurchaseInfoReady rebuilds the rows from
 * mPurchaseOrderAssets and relies on onViewCreated having already found mOptionsHolder,
 * mStartButton and mBillingDescription. Which row is chosen is kept only as the selected state of
 * each row's status view, and startPurchase reads it back from there.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.viewmodel.PurchaseOrderUpgradeViewModel;

import java.util.ArrayList;

/**
 * Lets the user pick one of the available subscription options and start the purchase.
 */
public class SubscriptionOptionsFragment extends BaseUpgradeFragment {
	private TextView mBillingDescription;
	private ImageView mImageView;
	private ViewGroup mOptionsHolder;
	/**
	 * Current subscription, read once in onCreate; it picks the default row and turns the button
	 * text into current or change plan.
	 */
	private PurchaseOrderAsset mActivePurchaseOrderAsset;
	/**
	 * Comes from the arguments and may be null; it picks the default row only when there is no
	 * active subscription.
	 */
	@Nullable
	private PurchaseOrderAsset mPreferredPurchaseOrderAsset;
	/**
	 * Read from the navigation item's extras; a nonzero listAttachmentId selects the header image.
	 */
	private PreferredPOConfig mPreferredPOConfig;
	private PurchaseOrderUpgradeViewModel mPurchaseOrderUpgradeViewModel;
	private Button mStartButton;

	/**
	 * Creates instance of fragment.
	 */
	public static SubscriptionOptionsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
	                                                      @Nullable PurchaseOrderAsset preferredPurchaseOrderAsset) {
		Debug.v();

		final SubscriptionOptionsFragment fragment = new SubscriptionOptionsFragment();
		final Bundle args = new Bundle();
		args.putParcelable("key_navigation_item_asset", navigationItemAsset);
		// Stored even when null, since the parameter is nullable; onCreate reads it back under the
		// same key.
		args.putParcelable("args_purchase_order", preferredPurchaseOrderAsset);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public String getPurchaseOrderTypeName() {
		// Passed to the view model's loadData to choose which purchase orders get loaded.
		return "Subscription";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.v();

		// Get the current subscription, if any.
		mActivePurchaseOrderAsset = SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(activityContext);

		final Bundle args = getArguments();
		if (args != null) {
			mPreferredPurchaseOrderAsset = args.getParcelable("args_purchase_order");
			// Read from the navigation item's extra bundle, not from these arguments; when absent
			// it stays null and no preferred image is loaded.
			mPreferredPOConfig = navigationItemAsset.getExtraBundle().getParcelable("key_extra_preferred_po_config");
		}

		mPurchaseOrderUpgradeViewModel = new ViewModelProvider(this).get(PurchaseOrderUpgradeViewModel.class);
		// The observer is registered before loadData, so the loaded list reaches updateData.
		mPurchaseOrderUpgradeViewModel.getData().observe(this, this::updateData);
		mPurchaseOrderUpgradeViewModel.loadData(activityContext, getPurchaseOrderTypeName());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_subscription_options, container, false);
		return mainView;
	}

	@Override
	public void onPurchaseInfoReady() {
		Debug.v();

		final int poSize = mPurchaseOrderAssets.size();
		// With an empty list the existing rows are left untouched.
		if (poSize > 0) {
			mOptionsHolder.removeAllViews();

			// Inflate program purchase orders.
			final LayoutInflater inflater = LayoutInflater.from(activityContext);
			// Stays 0 when no order is active or preferred, or its id is not in the list, so the
			// first row is selected. Example: ids 10, 20, 30 with active id 20 give defaultPos 1.
			int defaultPos = 0;

			// Get the active or preferred subscription.
			PurchaseOrderAsset purchaseOrderAsset = mActivePurchaseOrderAsset != null ? mActivePurchaseOrderAsset : mPreferredPurchaseOrderAsset;

			// Select the default position.
			if (purchaseOrderAsset != null) {
				for (int i = 0; i < mPurchaseOrderAssets.size(); ++i) {
					BaseAsset item = mPurchaseOrderAssets.get(i);
					if (item.getId() == purchaseOrderAsset.getId()) {
						defaultPos = i;
						break;
					}
				}
			}

			// Add views to holder.
			for (int i = 0; i < poSize; ++i) {
				final boolean isSelected = (i == defaultPos);
				final PurchaseOrderAsset item = mPurchaseOrderAssets.get(i);

				final View view = inflater.inflate(R.layout.view_subscription_option, mOptionsHolder, false);
				view.setTag(item);
				view.setContentDescription(item.getName());
				// Clears every row without tracking, then selects the clicked one with tracking,
				// so one row stays selected and each click sends one event.
				view.setOnClickListener(viewClicked -> {
					Debug.v();

					// Reset options states.
					for (int v = 0; v < mOptionsHolder.getChildCount(); ++v) {
						final View currentView = mOptionsHolder.getChildAt(v);
						// Tracking is off here so that resetting rows sends no analytics event.
						updateSelectedView(currentView, (PurchaseOrderAsset) currentView.getTag(),
								false, false);
					}

					// Set screen state for clicked option item.
					updateSelectedView(viewClicked, (PurchaseOrderAsset) viewClicked.getTag(), true, true);
				});

				// Populate subscription period text using subscription pricing information.
				updateSelectedView(view, item, isSelected, false);

				// Add the subscription item to the holder.
				mOptionsHolder.addView(view);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Debug.v();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// ImageView.
		mImageView = mainView.findViewById(R.id.purchase_order_image);

		// Setup preferred image if available.
		if (mPreferredPOConfig != null && mPreferredPOConfig.listAttachmentId != 0) {
			// Clears the old drawable and any pending Glide request before loading the new image.
			mImageView.setImageDrawable(null);
			Glide.with(activityContext).clear(mImageView);

			final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(activityContext,
					mPreferredPOConfig.listAttachmentId);
			if (attachmentAsset != null) {
				final String imageUrl = Utils.getImagePreviewUrl(activityContext, attachmentAsset, 1);
				if (!TextUtils.isEmpty(imageUrl)) {
					Glide.with(activityContext).load(imageUrl).into(mImageView);
				}
			}
		}

		// Options holder.
		mOptionsHolder = view.findViewById(R.id.options_holder);

		// Get started button.
		mStartButton = view.findViewById(R.id.start_btn);
		// Stays disabled until updateSelectedView handles a selected row.
		mStartButton.setEnabled(false);
		mStartButton.setOnClickListener(v -> startPurchase());

		// Billing frequency
		mBillingDescription = view.findViewById(R.id.billing_description);

		// Setup legal links.
		setupLegalViews();

		// Close button, handled by BaseUpgradeFragment.onClick.
		view.findViewById(R.id.btn_close).setOnClickListener(this);
	}

	private void startPurchase() {
		Debug.v();

		// Buys the first row whose status view is selected; if no row is selected, nothing
		// happens. The current subscription is fetched again rather than taken from
		// mActivePurchaseOrderAsset.
		for (int i = 0; i < mOptionsHolder.getChildCount(); ++i) {
			final View view = mOptionsHolder.getChildAt(i);
			final ImageView statusView = view.findViewById(R.id.status_view);
			if (statusView.isSelected()) {
				onBuyButtonClick((PurchaseOrderAsset) view.getTag(),
						SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(activityContext));
				break;
			}
		}
	}

	private void updateData(ArrayList<PurchaseOrderAsset> purchaseOrderAssets) {
		Debug.v("purchaseOrderAssets: %s", purchaseOrderAssets);

		mPurchaseOrderAssets = purchaseOrderAssets;

		// If billing is ready, retrieve the product details.
		if (mBillingClient.isReady()) {
			getProductInfos();
		}
	}

	private void updateSelectedView(@NonNull View view, @NonNull PurchaseOrderAsset purchaseOrderAsset, boolean isSelected, boolean track) {
		Debug.v();

		// Update selected view state.
		final SubscriptionHelper.Details details = new SubscriptionHelper.Details(purchaseOrderAsset.getProductDetails());
		final ImageView statusView = view.findViewById(R.id.status_view);
		statusView.setSelected(isSelected);
		final String subscriptionPeriodText = SubscriptionHelper.getSubscriptionPeriodText(activityContext, details);
		Debug.v("subscriptionPeriodText: %s", subscriptionPeriodText);
		// An empty period text keeps whatever title the row already shows.
		if (!TextUtils.isEmpty(subscriptionPeriodText)) {
			final TextView titleView = view.findViewById(R.id.title);
			titleView.setText(subscriptionPeriodText);
		}

		// If item is selected, update get started button state.
		if (isSelected) {
			String startText;
			boolean startButtonEnabled = true;

			// Update the billing description to display whether the selected plan
			// will auto-renew or requires a manual repurchase.
			if (SubscriptionHelper.isNonRenewingSubscription(details.basePlanPricingPhase)) {
				startText = getString(R.string.buy_now);
				mBillingDescription.setText(R.string.one_time_payment_subscription);
			}
			// Auto-renewing subscription
			else {
				final ProductDetails.PricingPhase trialPricingPhase = details.trialPricingPhase;
				startText = trialPricingPhase != null ? getString(R.string.start_free_x_day_trial,
						SubscriptionHelper.getTrialDays(trialPricingPhase)) : getString(R.string.become_a_member);
				SubscriptionHelper.setRenewingBillingDescription(activityContext, mBillingDescription, details);
			}

			// If user already has the selected plan, update button text/state.
			if (mActivePurchaseOrderAsset != null) {
				if (mActivePurchaseOrderAsset.equals(purchaseOrderAsset)) {
					startText = getString(R.string.current_plan);
					startButtonEnabled = false;
				}
				// User currently has a membership, but not this chosen tier.
				else {
					startText = getString(R.string.change_plan);
				}
			}

			// Update the start/subscribe button.
			mStartButton.setText(startText);
			mStartButton.setEnabled(startButtonEnabled);
		}

		// Fire analytics event if user clicked this option item.
		if (track) {
			trackSelectedPurchaseOrder(purchaseOrderAsset);
		}
	}
}
