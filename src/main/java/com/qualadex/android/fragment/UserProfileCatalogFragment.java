/*
 * Shows the profile screen for one catalog add-on and lets the user reach its upgrades, contact
 * support, and enable or disable it. onCreate takes the page and user assets from the arguments;
 * onResume sets the toolbar title and calls updateViews. updateViews reloads the page asset
 * through AssetHelper, clears the sections container and rebuilds the header, support and optional
 * action sections from the fresh data. The enable and disable dialogs call updateViews again from
 * their callbacks, so the screen is redrawn after each change. Click listeners read
 * mCatalogPageAsset when tapped, so they always see the copy loaded by the latest rebuild.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionDefaultItem;

import java.util.HashMap;

/**
 * Fragment for user profile catalog screens.
 */
@SuppressWarnings({"unused"})
public class UserProfileCatalogFragment extends BaseFragment {
    // Argument keys written by newInstance and read back in onCreate.
    public static final String KEY_CATALOG = "key_catalog";
    public static final String KEY_USER = "key_user";

    // Add-on page shown here; replaced with a freshly loaded copy on every updateViews.
    private CatalogPageAsset mCatalogPageAsset;
    // User whose id is combined with the page id each time the page asset is reloaded.
    private UserAsset mUserAsset;

    @Nullable
    private String getExpirationDate() {
        Debug.v();

        // Looks up the receipt for the page's purchase order; a missing receipt or an expiry of 0
        // or less makes this method return null.
        PurchaseReceiptAsset purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptCatalog(activityContext, mCatalogPageAsset.getPurchaseOrderId(), false);
        Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);

        if (purchaseReceiptAsset != null && purchaseReceiptAsset.getExpiresAt() > 0) {
            // expiresAt is passed to DateUtils.formatDateTime, so it is treated as epoch
            // milliseconds; the flags show the date with its year and no time.
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            return DateUtils.formatDateTime(activityContext, purchaseReceiptAsset.getExpiresAt(), flags);
        }

        return null;
    }

    /**
     * Creates a new fragment instance of this type.
     *
     * @param navigationItemAsset - the associated navigation item
     * @return new fragment instance
     */
    public static UserProfileCatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                         @NonNull CatalogPageAsset catalogPageAsset,
                                                         @NonNull UserAsset userAsset) {
        Debug.v();
        UserProfileCatalogFragment fragment = new UserProfileCatalogFragment();
        // The navigation item uses the literal key "key_navigation_item_asset", while the page and
        // user use the public keys that onCreate reads.
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(KEY_CATALOG, catalogPageAsset);
        args.putParcelable(KEY_USER, userAsset);
        fragment.setArguments(args);
        return fragment;
    }

    // Rebuilds every section from scratch. It needs mainView from onCreateView and non-null page
    // and user assets; onResume and the dialog callbacks call it.
    private void updateViews() {
        Debug.v();

        // Refresh catalog page asset.
        mCatalogPageAsset = AssetHelper.loadCatalogPageAsset(activityContext, mCatalogPageAsset.getId(), mUserAsset.getId(), false);

        // Reference to sections container.
        final ViewGroup sections = mainView.findViewById(R.id.sections);
        // Clearing first means repeated calls replace the sections instead of stacking duplicates.
        sections.removeAllViews();

        // SECTION - Header
        {
            ProfileSection section = new ProfileSection(activityContext);
            section.setTitle(mCatalogPageAsset.getTitle());

            // EXPIRATION DATE
            {
                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
                item.setText(getString(R.string.user_profile_add_on_expiration_date));
                // May be null when there is no receipt or no positive expiry.
                item.setDescription(getExpirationDate());
                // This row's callbacks only log.
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                        Debug.v();
                    }

                    @Override
                    public void onSwitchSelected(boolean isChecked) {
                        Debug.v();
                    }

                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                    }
                }, false, false, false);
                section.addItem(item);
            }

            // ADD-ONS
            {
                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
                item.setText(getString(R.string.user_profile_add_on_add_ons));
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                        Debug.v();

                        // Reads the field at tap time, so it opens the page loaded by the latest
                        // updateViews.
                        CatalogHelper.openCatalogUpgradeScreen(activityContext, mCatalogPageAsset, 0);
                    }

                    @Override
                    public void onSwitchSelected(boolean isChecked) {
                        Debug.v();
                    }

                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                    }
                }, true, true, false);
                section.addItem(item);
            }

            sections.addView(section);
        }

        // SECTION - Customer Support
        {
            ProfileSection section = new ProfileSection(activityContext);

            ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
            item.setText(getString(R.string.user_profile_add_on_customer_support));
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();

                    // The subject joins the product name and page title with " - ", for example
                    // "Name - Title".
                    String productName = App.getInstance(activityContext).getProductName();
                    String supportSubject = productName + " - " + mCatalogPageAsset.getTitle();
                    // The cast requires activityContext to be an Activity; any other context
                    // throws ClassCastException here.
                    Utils.SupportEmailIntentBuilder supportEmailIntentBuilder =
                            new Utils.SupportEmailIntentBuilder((Activity) activityContext)
                                    .setSubject(supportSubject);

                    supportEmailIntentBuilder.startIntent();
                }

                @Override
                public void onSwitchSelected(boolean isChecked) {
                    Debug.v();
                }

                @Override
                public void onInfoSelected() {
                    Debug.v();
                }
            }, true, true, false);
            section.addItem(item);

            sections.addView(section);
        }

        // SECTION - Add/Remove Button
        {
            // The two flags are packed into an array so Debug.v receives them as its two %b
            // arguments.
            Object[] objects = new Object[2];
            final long now = System.currentTimeMillis();
            boolean displayActionButtonAsDisableButton = CatalogHelper.displayActionButtonAsDisableButton(mCatalogPageAsset, now);
            boolean displayActionButtonAsOpenButton = CatalogHelper.displayActionButtonAsOpenButton(mCatalogPageAsset, now);
            objects[0] = displayActionButtonAsDisableButton;
            objects[1] = displayActionButtonAsOpenButton;
            Debug.v("displayActionButtonAsDisableButton: %b, displayActionButtonAsOpenButton: %b", objects);

            // Three cases: disable true shows a disable row; both false shows an enable row;
            // disable false with open true adds no action section.
            if (displayActionButtonAsDisableButton || !displayActionButtonAsOpenButton) {
                // Source id and name repeat the add-on's own id and title, with the catalog home
                // page as source type; the map is final because the dialog listeners capture it.
                final HashMap<String, String> sourceProperties = new HashMap<>();
                sourceProperties.put(activityContext.getString(R.string.property_add_on_id), String.valueOf(mCatalogPageAsset.getId()));
                sourceProperties.put(activityContext.getString(R.string.property_add_on_name), mCatalogPageAsset.getTitle());
                sourceProperties.put(activityContext.getString(R.string.property_source_id), String.valueOf(mCatalogPageAsset.getId()));
                sourceProperties.put(activityContext.getString(R.string.property_source_name), mCatalogPageAsset.getTitle());
                sourceProperties.put(activityContext.getString(R.string.property_source_type), activityContext.getString(R.string.value_catalog_home_page));

                ProfileSection section = new ProfileSection(activityContext);

                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
                if (displayActionButtonAsDisableButton) {
                    Debug.v("Button disable");
                    item.setText(getString(R.string.catalog_button_disable));
                    item.setCustomColor(R.color.floater_text_two);
                    item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                        @Override
                        public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                            Debug.v();

                            // On success the page is reloaded and the screen rebuilt; on failure
                            // the current sections stay as they are.
                            CatalogHelper.displayDialogDisable(activityContext, mCatalogPageAsset, sourceProperties, success -> {
                                Debug.v("success: %b", success);
                                if (success) {
                                    mCatalogPageAsset = AssetHelper.loadCatalogPageAsset(activityContext, mCatalogPageAsset.getId(), mUserAsset.getId(), false);
                                    updateViews();
                                }
                            });
                        }

                        @Override
                        public void onSwitchSelected(boolean isChecked) {
                            Debug.v();
                        }

                        @Override
                        public void onInfoSelected() {
                            Debug.v();
                        }
                    }, true, true, false);
                } else {
                    Debug.v("Button enable / add");
                    item.setText(getString(R.string.catalog_button_enable));
                    item.setCustomColor(R.color.primary);
                    item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                        @Override
                        public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                            // The add dialog's callback ignores its success flag and always calls
                            // updateViews, which reloads the page asset itself.
                            Debug.v();

                            // Once added, the sections are redrawn with the new state.
                            CatalogHelper.displayDialogAdd(activityContext, mCatalogPageAsset, sourceProperties, success -> updateViews());
                        }

                        @Override
                        public void onSwitchSelected(boolean isChecked) {
                            Debug.v();
                        }

                        @Override
                        public void onInfoSelected() {
                            Debug.v();
                        }
                    }, true, true, false);
                }
                section.addItem(item);
                sections.addView(section);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Arguments are kept across recreation, so both assets are read back here each time;
        // updateViews needs both non-null.
        Bundle args = getArguments();
        if (args != null) {
            mCatalogPageAsset = args.getParcelable(KEY_CATALOG);
            mUserAsset = args.getParcelable(KEY_USER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_user_profile_child_add_on, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // Rebuilding on every resume reloads the page asset, so changes stored while the screen
        // was hidden show when the user returns.
        setToolbarTitle(getString(R.string.catalog_user_profile));

        updateViews();
    }
}
