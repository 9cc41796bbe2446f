package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Dashboard widget that lists custom quizzes as carousel cards and, below them, either a
 * locked/unlocked empty-state footer or a create-quiz button.
 */
public class WidgetCustomQuizFragment extends WidgetCarouselFragment {

    /**
     * Maximum number of custom quizzes allowed; read once in onCreate, so a changed product
     * variable takes effect only for a new fragment instance.
     */
    private int mQuizLimit;

    @NonNull
    public static WidgetCustomQuizFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());
        WidgetCustomQuizFragment fragment = new WidgetCustomQuizFragment();
        WidgetCustomQuizFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Retrieve a limit of custom quizzes from the product variables, and use
        // a default value if none is provided.
        mQuizLimit = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_limit), 25);
    }

    @Override
    public void setupFooterView(@NonNull ViewGroup footer, @NonNull final NavigationItemAsset navigationItemAsset) {
        // Extract bundled extras from the navigation item asset.
        final Bundle extras = navigationItemAsset.getExtraBundle();

        // Retrieve a list of available quiz cards for this widget and determine the size, or use
        // a default value of 0 if none is provided.
        final ArrayList<?> quizInfoList = extras.getParcelableArrayList("extra_widget_carousel_cards");
        // A missing card list counts as zero quizzes, which selects the empty-state footer layout
        // below.
        final int numberOfQuizzes = quizInfoList != null ? quizInfoList.size() : 0;
        Debug.v("numberOfQuizzes: %d", numberOfQuizzes);

        // Clear the footer layout of any existing views if a change in data has occurred.
        footer.removeAllViews();

        // Stack view that displays a footer after the last quiz card.
        View customQuizView;

        // Determine if a custom quiz card should be displayed or the footer.
        if (numberOfQuizzes == 0) {
            // Inflate a custom layout as the footer if no quizzes exist that determines if the
            // product is either locked or unlocked by referencing the purchase order.
            customQuizView = mLayoutInflater.inflate(R.layout.custom_quiz_footer, footer, false);

            // Either a free purchase order or a premium purchase counts as unlocked; the result
            // drives the lock icon, the content description and the trial prompt.
            final boolean purchased = navigationItemAsset.isPurchaseOrderFree(activityContext) || navigationItemAsset.isPurchaseOrderPremiumPurchased();
            Debug.v("purchased: %b", purchased);

            final TextView unlockStatus = customQuizView.findViewById(R.id.title);
            unlockStatus.setContentDescription(purchased ? activityContext.getString(R.string.unlock) : activityContext.getString(R.string.lock));
            // A resource id of 0 clears the start drawable, so an unlocked product shows no icon.
            final int drawableRes = purchased ? 0 : R.drawable.icon_lock;
            unlockStatus.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);

            // Retrieve the header text from the product variables, or use a default.
            String headerText = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_header_text), null);
            // Empty or missing product text keeps the title defined in the layout.
            if (!TextUtils.isEmpty(headerText)) {
                unlockStatus.setText(headerText);
            }

            final TextView customQuizDetailText = customQuizView.findViewById(R.id.subtitle);
            // Visibility is forced on here because the trial branch below may hide it; the order
            // of these two steps matters.
            customQuizDetailText.setVisibility(View.VISIBLE);

            // Retrieve the detail text from the product variables, or use a default.
            String detailText = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_detail_text), null);
            if (!TextUtils.isEmpty(detailText)) {
                customQuizDetailText.setText(detailText);
            }

            // Prompt the user to start a trial if the product is locked and tiered
            // subscriptions are available, and hide the detail text.
            if (!purchased && extras.getBoolean("extra_widget_carousel_is_tiered_subs")) {
                // This overrides any configured header text, since it runs after the product
                // variable was applied.
                unlockStatus.setText(R.string.start_trial_to_create_quiz);
                customQuizDetailText.setVisibility(View.GONE);
            }
        } else {
            // Inflate a custom layout as the button that displays after the list of quizzes.
            customQuizView = mLayoutInflater.inflate(R.layout.view_custom_quiz_button, footer, false);
        }

        // Both footer layouts must contain this id, or the lookup returns null and the next call
        // fails.
        final Button createQuizButton = customQuizView.findViewById(R.id.btn_create_quiz);

        // Retrieve the button text from the product variables, or use the default defined in
        // the layout file.
        String buttonText = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_button_text), null);
        if (!TextUtils.isEmpty(buttonText)) {
            createQuizButton.setText(buttonText);
        }

        // Define an action to perform when the custom quiz button is clicked within
        // the widget that performs a differently depending on the state.
        createQuizButton.setOnClickListener(view -> {
            Debug.v();
            // numberOfQuizzes is captured when the footer is built, so the check uses the count at
            // setup time. With a limit of 25, the 25th existing quiz blocks further creation.
            if (mQuizLimit <= numberOfQuizzes) {
                // Stop the user from proceeding further and display a confirmation alert if
                // the custom quiz limit was reached for this product.
                new CustomDialogFragment.Builder(activityContext)
                        .setTitle(R.string.custom_quiz_limit_reached_title)
                        .setSubTitle(Html.fromHtml(activityContext.getString(R.string.custom_quiz_limit_reached_subtitle), Html.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(R.string.got_it, (dialog, which) -> {
                            Debug.v();
                            // Route the user to the dashboard screen which
                            // navigation item the user is currently using.
                            FragmentFactory.setFragment((Activity) activityContext, navigationItemAsset);
                        }).create().show();
            } else {
                // Start the custom quiz builder.
                QuizUtils.startCustomQuizBuilder(activityContext, navigationItemAsset, R.string.event_create_custom_quiz_from_home_screen);
            }
        });

        // Add the view to the layout.
        footer.addView(customQuizView);
        // Display the footer.
        footer.setVisibility(View.VISIBLE);
    }
}
