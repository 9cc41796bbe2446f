/*
 * Shows one catalog page: a hero image, icon, title, HTML description, an auto-advancing marquee
 * pager with dot indicators, a rating, social-proof rows, a review pager and an add or open action
 * button. onCreate creates the timer, handler and two view models and observes their LiveData;
 * onViewCreated binds the widgets and pager callbacks; onResume reloads both models and starts
 * auto-scroll. Each model emission goes to updateCatalogPageUI or updateSocialProofUI, which share
 * mCatalogPageAsset and mSocialProofItems so either model may answer first. Analytics events merge
 * page-level properties kept in mCatalogAnalyticsProperties with per-slide properties.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CatalogMarqueeAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogPageReviewAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CatalogPageSocialProofViewModel;
import com.qualadex.android.viewmodel.CatalogViewModel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CatalogPageFragment extends BaseFragment {
    /**
     * Milliseconds the marquee rests on a page before the one-shot task advances it; the next wait
     * starts only when the pager goes idle again.
     */
    private static final long AUTO_SCROLL_DELAY = 5000;

    private CatalogViewModel mCatalogViewModel;

    private CatalogPageSocialProofViewModel mCatalogPageSocialProofViewModel;
    /**
     * Latest social-proof rows; it starts empty so updateSocialProofUI can run from
     * updateCatalogPageUI before the social-proof model has emitted anything.
     */
    private List<CatalogPageSocialProofViewModel.SocialProofItem> mSocialProofItems = new ArrayList<>();

    /**
     * Last page emitted by the catalog model, or null until then; the page-change callbacks and
     * updateSocialProofUI skip their work while it is null.
     */
    private CatalogPageAsset mCatalogPageAsset;

    /**
     * Created in onCreate and cancelled in onDestroy; it runs the scheduled TimerTask on its own
     * background thread.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Created in onCreate on the main thread, so posted runnables run on the main looper, where
     * the pager may be touched.
     */
    private Handler mHandler;

    /**
     * Base analytics properties: seeded from the navigation bundle in onCreate, given the page id
     * and name on each update, and merged into every marquee and review slide event.
     */
    private final HashMap<String, String> mCatalogAnalyticsProperties = new HashMap<>();
    /**
     * True until the first non-null page update logs the viewed-page event, so the reloads in
     * later onResume calls do not log it again for this fragment instance.
     */
    private boolean bTriggerAnalytics = true;

    /**
     * Parse pattern for review dates; its trailing Z matches a numeric offset such as +0000, not a
     * literal letter Z.
     */
    private static final String API_REVIEW_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // Widgets
    private ImageView mHeroImage;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mDescription;
    private ViewPager2 mMarqueeViewPager;
    private TabLayout mMarqueePageIndicator;
    private TextView mRatingText;
    private RatingBar mRatingValue;
    private TabLayout mReviewPageIndicator;
    private ViewPager2 mReviewViewPager;
    // Each update replaces the indicators' mediators, so the pagers keep one callback each.
    private TabLayoutMediator mMarqueeMediator;
    private TabLayoutMediator mReviewMediator;
    private LinearLayout mSocialProofHolder;
    private MaterialButton mButtonAction;

    /**
     * The fragment is built through a no-argument constructor, so the navigation item travels in
     * the arguments bundle.
     */
    public static CatalogPageFragment newInstance(@NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        final CatalogPageFragment fragment = new CatalogPageFragment();

        final Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reload the data of both view models.
     */
    private void reloadContent() {
        // Both models reload on every onResume; their results come back through the observers
        // registered in onCreate.
        Debug.v();
        mCatalogViewModel.loadData(activityContext);
        mCatalogPageSocialProofViewModel.loadData(activityContext);
    }

    /**
     * Start the auto-scroll timer.
     */
    private void startAutoScrollTimer() {
        // A cancelled TimerTask cannot be scheduled again, so each start builds a new task after
        // cancelling the old one. The task fires once; repeating comes from the pager: the
        // animated setCurrentItem ends in SCROLL_STATE_IDLE, whose callback calls this method
        // again. It must not run after onDestroy, because schedule throws once the Timer is
        // cancelled.
        Debug.v();

        // Stop old timer and allocate new one
        stopAutoScrollTimer();

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Debug.v();

                // Move to the next page on the main thread
                mHandler.post(() -> {
                            if (mMarqueeViewPager != null) {
                                // Wraps to the first page at the end: with 3 pages and index 2
                                // showing, newPageNum becomes 3, equals getItemCount and is reset
                                // to 0. A null adapter leaves the increment unchanged.
                                int newPageNum = mMarqueeViewPager.getCurrentItem() + 1;
                                final CatalogMarqueeAdapter adapter = (CatalogMarqueeAdapter) mMarqueeViewPager.getAdapter();
                                if (adapter != null && newPageNum == adapter.getItemCount()) {
                                    newPageNum = 0;
                                }
                                mMarqueeViewPager.setCurrentItem(newPageNum, true);
                            }
                        }
                );
            }
        };

        // Start scheduled task
        mTimer.schedule(mTimerTask, AUTO_SCROLL_DELAY);
    }

    /**
     * Stop the auto-scroll timer.
     */
    private void stopAutoScrollTimer() {
        // Cancels only the pending task; the Timer and its thread stay for the next start. Does
        // nothing if no task was ever created.
        Debug.v();
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    /**
     * Update the main content UI.
     *
     * @param catalogPageAsset CatalogPageAsset
     */
    private void updateCatalogPageUI(final CatalogPageAsset catalogPageAsset) {
        // Observer of the catalog model; a null value leaves the screen unchanged. The widgets are
        // already bound here because LiveData delivers to this fragment only once it is started,
        // which comes after onViewCreated.
        Debug.v();

        // Set the local reference
        mCatalogPageAsset = catalogPageAsset;

        // The id and name put below overwrite any same-named keys copied from the bundle in
        // onCreate.
        if (mCatalogPageAsset != null) {

            // Analytics properties
            mCatalogAnalyticsProperties.put(activityContext.getString(R.string.property_catalog_page_id), String.valueOf(mCatalogPageAsset.getId()));
            mCatalogAnalyticsProperties.put(activityContext.getString(R.string.property_catalog_page_name), mCatalogPageAsset.getTitle());

            // Clear previous Glide loads
            Glide.with(activityContext)
                    .clear(mHeroImage);

            // Hero Image
            if (!TextUtils.isEmpty(mCatalogPageAsset.getHeroImageUrl())) {
                // Clearing first cancels any pending load for the view and empties it, so a page
                // without a hero URL does not keep the previous page's image; a new load starts
                // only for a non-empty URL.
                Glide.with(activityContext)
                        .load(mCatalogPageAsset.getHeroImageUrl())
                        .into(mHeroImage);
            }

            // Clear previous Glide loads
            Glide.with(activityContext)
                    .clear(mIcon);

            // Icon
            if (!TextUtils.isEmpty(mCatalogPageAsset.getIconUrl())) {
                // Same clear-then-load rule as the hero image, applied to the icon.
                Glide.with(activityContext)
                        .load(mCatalogPageAsset.getIconUrl())
                        .into(mIcon);
            }

            // Title
            mTitle.setText(mCatalogPageAsset.getTitle());

            // Description
            mDescription.setText(Html.fromHtml(mCatalogPageAsset.getDescription() == null ? "" : mCatalogPageAsset.getDescription(), Html.FROM_HTML_MODE_LEGACY));

            // Marquee
            mMarqueeViewPager.setAdapter(new CatalogMarqueeAdapter(activityContext, mCatalogPageAsset.getMarqueeAssets()));

            // Marquee Page Indicators
            if (mMarqueeMediator != null) mMarqueeMediator.detach();
            // The strategy leaves every tab unconfigured, so the indicator shows one plain tab per
            // marquee page and follows the adapter's count.
            mMarqueeMediator = new TabLayoutMediator(mMarqueePageIndicator, mMarqueeViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    // NOOP
                }
            });
            mMarqueeMediator.attach();

            // Marquee Rating
            mRatingText.setText(String.valueOf(Math.round(mCatalogPageAsset.getRating() * 10.0f) / 10.0));
            // The text above rounds to one decimal: a rating of 4.26 gives round(42.6) = 43, then
            // 43 / 10.0 = 4.3, and a rating of 5 shows as 5.0. The bar receives the raw value.
            mRatingValue.setRating(mCatalogPageAsset.getRating());

            // Ensure the rating summary is visible
            mRatingValue.setVisibility(View.VISIBLE);

            // Social Proof
            updateSocialProofUI(mSocialProofItems);

            // Reviews
            mReviewViewPager.setOffscreenPageLimit(1);
            // A new adapter is built from the page's current review list on each update, replacing
            // the previous one.
            mReviewViewPager.setAdapter(new ReviewAdapter(activityContext, mCatalogPageAsset.getReviewAssets()));

            // Review Page Indicators
            if (mReviewMediator != null) mReviewMediator.detach();
            // Same indicator pattern as the marquee: one plain tab per review.
            mReviewMediator = new TabLayoutMediator(mReviewPageIndicator, mReviewViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    // NOOP
                }
            });
            mReviewMediator.attach();

            // Analyze the app and action buttons
            final long currentTimeMillis = System.currentTimeMillis();
            // displayActionButton decides whether the button shows at all;
            // displayActionButtonAsOpenButton, given the timestamp taken above, picks the open
            // style over the add style.
            final boolean displayActionButton = CatalogHelper.displayActionButton(mCatalogPageAsset);
            final boolean displayActionButtonAsOpenButton = CatalogHelper.displayActionButtonAsOpenButton(mCatalogPageAsset, currentTimeMillis);
            Debug.v("displayActionButton: %b, displayActionButtonAsOpenButton: %b", displayActionButton, displayActionButtonAsOpenButton);

            if (displayActionButton) {
                // Analytics properties
                final HashMap<String, String> analyticsProperties = new HashMap<>();
                // The page is reported both as the add-on and as the source, with the source type
                // fixed to the catalog home page value.
                analyticsProperties.put(activityContext.getString(R.string.property_add_on_id), String.valueOf(mCatalogPageAsset.getId()));
                analyticsProperties.put(activityContext.getString(R.string.property_add_on_name), mCatalogPageAsset.getTitle());
                analyticsProperties.put(activityContext.getString(R.string.property_source_id), String.valueOf(mCatalogPageAsset.getId()));
                analyticsProperties.put(activityContext.getString(R.string.property_source_name), mCatalogPageAsset.getTitle());
                analyticsProperties.put(activityContext.getString(R.string.property_source_type), activityContext.getString(R.string.value_catalog_home_page));

                // Show the action button
                mButtonAction.setVisibility(View.VISIBLE);

                if (displayActionButtonAsOpenButton) {
                    // The same button is restyled on every update, so each branch sets text,
                    // colour, icon and background; the open style clears the icon with resource 0
                    // so an earlier add icon does not remain.
                    mButtonAction.setText(R.string.catalog_button_open);
                    mButtonAction.setTextColor(ContextCompat.getColor(activityContext, R.color.nav_item_5));
                    mButtonAction.setIconResource(0);
                    mButtonAction.setBackgroundResource(R.drawable.btn_nav_item_five_outline);

                    // Use the open-button's on-click-listener
                    final View.OnClickListener onClickListener = CatalogHelper.createActionButtonOnClickListenerOpen(activityContext, mCatalogPageAsset, analyticsProperties);
                    mButtonAction.setOnClickListener(onClickListener);
                } else {
                    // Customize the text
                    mButtonAction.setText(TextUtils.isEmpty(mCatalogPageAsset.getEnableButtonText()) ? activityContext.getString(R.string.catalog_button_add) : mCatalogPageAsset.getEnableButtonText());
                    mButtonAction.setTextColor(ContextCompat.getColor(activityContext, R.color.white));
                    mButtonAction.setIconResource(R.drawable.icon_catalog_add);
                    mButtonAction.setIconTintMode(PorterDuff.Mode.SRC_ATOP);
                    mButtonAction.setIconTintResource(R.color.white);
                    mButtonAction.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                    // The icon is sized from the text_size_16 dimension, converted to pixels.
                    mButtonAction.setIconSize(activityContext.getResources().getDimensionPixelSize(R.dimen.text_size_16));
                    mButtonAction.setBackgroundResource(R.drawable.btn_nav_item_5);

                    // Use the add-button's on-click-listener
                    final View.OnClickListener onClickListener = CatalogHelper.createActionButtonOnClickListenerAdd(activityContext, mCatalogPageAsset, analyticsProperties);
                    mButtonAction.setOnClickListener(onClickListener);
                }
            } else {
                // Hide the button
                mButtonAction.setVisibility(View.GONE);
            }

            // Log the catalog page view analytics
            if (bTriggerAnalytics) {
                // Sent with the base properties as they stand now, including the bundle's source
                // properties and the page id and name.
                Analytics.trackEvent(activityContext.getString(R.string.event_viewed_catalog_page), mCatalogAnalyticsProperties);
                bTriggerAnalytics = false;
            }

        }
    }

    /**
     * Update the social proof UI.
     *
     * @param socialProofItems List<CatalogPageSocialProofViewModel.SocialProofItem>
     */
    private void updateSocialProofUI(final List<CatalogPageSocialProofViewModel.SocialProofItem> socialProofItems) {
        // Called by the social-proof observer and by every page update. The list is stored even
        // when no page has loaded yet, so the page update builds the rows from it later; views are
        // built only once mCatalogPageAsset is set.
        Debug.v();

        // Set the local reference
        mSocialProofItems = socialProofItems;

        if (mCatalogPageAsset != null) {
            // Clear previous views if any
            mSocialProofHolder.removeAllViews();

            // Rows are rebuilt from scratch on each call; an empty list hides the holder rather
            // than showing it with no rows.
            if (mSocialProofItems.size() > 0) {
                mSocialProofHolder.setVisibility(View.VISIBLE);

                // Create views to add
                final LayoutInflater inflater = LayoutInflater.from(activityContext);
                for (final CatalogPageSocialProofViewModel.SocialProofItem item : mSocialProofItems) {
                    // Inflated with the holder as parent for its layout params but not attached,
                    // since addView attaches it.
                    final View view = inflater.inflate(R.layout.catalog_social_proof_item, mSocialProofHolder, false);
                    ((TextView) view.findViewById(R.id.key)).setText(item.display_name);
                    ((TextView) view.findViewById(R.id.value)).setText(item.value);
                    mSocialProofHolder.addView(view);
                }
            } else {
                mSocialProofHolder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Auto scroll
        mTimer = new Timer();
        mHandler = new Handler();

        // Make a copy of the analytics properties from the bundle (if any)
        final Serializable analyticsSource = navigationItemAsset.getExtraBundle().getSerializable("bundle_extra_analytics_source_catalog_home_screen");
        // The bundle value is cast unchecked to a string map; it seeds the base analytics
        // properties before any page-specific keys are added.
        if (analyticsSource != null) {
            //noinspection unchecked
            mCatalogAnalyticsProperties.putAll((HashMap<String, String>) analyticsSource);
        }

        // View Models
        final ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        // The provider is scoped to this fragment, so the models keep their data across
        // configuration changes. The inherited navigationItemAsset tells each model what to load,
        // and the observers use the fragment itself as lifecycle owner.
        mCatalogViewModel = viewModelProvider.get(CatalogViewModel.class);
        mCatalogViewModel.setNavigationItemAsset(navigationItemAsset);
        mCatalogViewModel.getData().observe(this, this::updateCatalogPageUI);
        mCatalogPageSocialProofViewModel = viewModelProvider.get(CatalogPageSocialProofViewModel.class);
        mCatalogPageSocialProofViewModel.setNavigationItemAsset(navigationItemAsset);
        mCatalogPageSocialProofViewModel.getData().observe(this, this::updateSocialProofUI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the root in mainView; onViewCreated looks up most widgets through it.
        mainView = inflater.inflate(R.layout.fragment_catalog_page, container, false);
        return mainView;
    }

    @Override
    public void onPause() {
        // Pairs with the restart in onResume, so no page turn is posted while the fragment is
        // paused.
        super.onPause();
        Debug.v();

        // Disable the auto-scroll
        stopAutoScrollTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with the page.
        mTimer.cancel();
    }

    @Override
    public void onResume() {
        // Runs on first show and on each return; the reload triggers fresh updates, but the
        // viewed-page event is still logged only once.
        super.onResume();
        Debug.v();

        // Reload the content
        reloadContent();

        // Auto scroll start
        startAutoScrollTimer();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Marquee
        mMarqueeViewPager = view.findViewById(R.id.marquee);
        // Keeps one neighbouring marquee page built on each side of the current one.
        mMarqueeViewPager.setOffscreenPageLimit(1);
        mMarqueeViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Debug.v();

                // Analytics
                if (mCatalogPageAsset != null) {
                    // The position indexes the page's marquee list, the same list the adapter was
                    // built from. The slide title is put first and the base properties after, so a
                    // base key of the same name overwrites it.
                    final CatalogPageMarqueeAsset asset = mCatalogPageAsset.getMarqueeAssets().get(position);
                    final HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(activityContext.getString(R.string.property_benefit_name), asset.getTitle());
                    analyticsProperties.putAll(mCatalogAnalyticsProperties);
                    Analytics.trackEvent(activityContext.getString(R.string.event_viewed_add_on_benefits), analyticsProperties);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag or settle cancels the pending turn and idle schedules a fresh one, so
                // every manual or automatic swipe restarts the full delay.
                switch (state) {
                    case ViewPager2.SCROLL_STATE_IDLE:
                        // The pager is in rest mode again and now is safe to re-instate the auto-scroll
                        startAutoScrollTimer();
                        break;
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                    case ViewPager2.SCROLL_STATE_SETTLING:
                        // The pager is currently being dragged or the previous swipe is not completed thus we dont want the auto-scroll to kick in in between.
                        stopAutoScrollTimer();
                        break;
                    default:
                        break;
                }
            }
        });

        // Reviews
        mReviewViewPager = view.findViewById(R.id.review);
        mReviewViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Debug.v();

                // Analytics
                if (mCatalogPageAsset != null) {
                    // Same merge order as the marquee: the review title is overwritten if the base
                    // properties share its key.
                    final CatalogPageReviewAsset asset = mCatalogPageAsset.getReviewAssets().get(position);
                    final HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(activityContext.getString(R.string.property_review_name), asset.getTitle());
                    analyticsProperties.putAll(mCatalogAnalyticsProperties);
                    Analytics.trackEvent(activityContext.getString(R.string.event_viewed_add_on_reviews), analyticsProperties);
                }
            }
        });

        // Hero Image
        mHeroImage = mainView.findViewById(R.id.hero_image);

        // Icon
        mIcon = mainView.findViewById(R.id.icon);

        // Title
        mTitle = mainView.findViewById(R.id.title);

        // Description
        mDescription = mainView.findViewById(R.id.description);

        // Marquee Page Indicator
        mMarqueePageIndicator = mainView.findViewById(R.id.marquee_page_indicator);

        // Marquee Rating
        mRatingText = mainView.findViewById(R.id.rating_text);
        mRatingValue = mainView.findViewById(R.id.rating_value);

        // Review Page Indicator
        mReviewPageIndicator = mainView.findViewById(R.id.review_page_indicator);

        // Action
        mButtonAction = mainView.findViewById(R.id.button_action);

        // Social Proof
        mSocialProofHolder = mainView.findViewById(R.id.social_proof_holder);
    }

    /**
     * Binds each review in the list given at construction to one review_slide_item page; the list
     * is read by index and not changed here.
     */
    public static class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.SlideHolder> {

        Context mContext;

        ArrayList<CatalogPageReviewAsset> mReviewAssets;

        /**
         * Caches the four text views of a slide so binding needs no view lookups.
         */
        public static class SlideHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView date;
            TextView text;
            TextView author;

            public SlideHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                date = itemView.findViewById(R.id.date);
                text = itemView.findViewById(R.id.text);
                author = itemView.findViewById(R.id.author);
            }
        }

        public ReviewAdapter(@NonNull Context context, ArrayList<CatalogPageReviewAsset> reviewAssets) {
            mContext = context;
            mReviewAssets = reviewAssets;
        }

        @Override
        public int getItemCount() {
            return mReviewAssets.size();
        }

        @Override
        public void onBindViewHolder(@NonNull SlideHolder holder, int position) {
            // A date that is missing or fails to parse leaves reviewDateAsString null, because any
            // exception is caught; the date then shows empty while the other fields still bind.
            final CatalogPageReviewAsset asset = mReviewAssets.get(position);

            // Format the review date using Android built-in logic
            String reviewDateAsString = null;
            try {
                // After a trailing Z is replaced, such a value parses as UTC. The output shows the
                // abbreviated month and the year with no day of month, as DateUtils formats them
                // for the device.
                final SimpleDateFormat sdf = new SimpleDateFormat(API_REVIEW_DATE_FORMAT, Locale.getDefault());
                // Replace a trailing 'Z' with an explicit offset so the pattern can parse it
                Date date = sdf.parse(asset.getReviewDate().replaceAll("Z$", "+0000"));
                reviewDateAsString = DateUtils.formatDateTime(mContext, date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH);
            } catch (Exception e) {
                // NOOP
            }

            holder.title.setText(asset.getTitle());
            // Review text is HTML; null becomes an empty string before parsing.
            holder.text.setText(Html.fromHtml(asset.getReviewText() == null ? "" : asset.getReviewText(), Html.FROM_HTML_MODE_LEGACY));
            holder.date.setText(reviewDateAsString);
            holder.author.setText(asset.getByLine());
        }

        @NonNull
        @Override
        public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates against the parent for its layout params without attaching; RecyclerView
            // attaches the view itself.
            return new SlideHolder(LayoutInflater.from(mContext).inflate(R.layout.review_slide_item, parent, false));
        }
    }
}
