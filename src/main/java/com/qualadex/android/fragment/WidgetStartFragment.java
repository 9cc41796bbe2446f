/*
 * Reads the dashboard widget from the arguments and parses its config into a WidgetStartConfig,
 * falling back to a default config when parsing fails or returns null. The layout shows the
 * widget's name and a start button. A click loads the flashcards of the config's start category
 * and starts them, or shows a toast when there are none.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The start widget: its button starts the questions of the widget's start category.
 */
public class WidgetStartFragment extends BaseWidgetStartFragment {

    public static WidgetStartFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetStartFragment fragment = new WidgetStartFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set.
        mDashboardWidgetAsset = requireArguments().getParcelable(ARGS_DASHBOARD_WIDGET);
        try {
            // Any exception from parsing is only logged, leaving the config null so that the
            // default below is used.
            mWidgetStartConfig = AssetFactory.createAssetFromResponse(WidgetStartConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w("Error deserializing Start widget config");
        }
        // This also covers a parser that returns null without throwing.
        if (mWidgetStartConfig == null) {
            mWidgetStartConfig = new WidgetStartConfig();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_start, container, false);
        TextView title = mainView.findViewById(R.id.title);
        title.setText(mDashboardWidgetAsset.getName());
        // onClick does not check the view id, so any view given this listener starts the
        // questions.
        mainView.findViewById(R.id.btn_start).setOnClickListener(this);
        return mainView;
    }

    @Override
    public void onClick(View view) {
        // The cards are loaded at each click, on the calling thread, so they reflect the current
        // data.
        ArrayList<FlashcardAsset> flashcardAssets = AssetHelper.loadFlashcardsForCategoryIds(activityContext,
                Collections.singletonList(mWidgetStartConfig.start_category_id));
        Debug.v("start category: %d, flashcards: %d", mWidgetStartConfig.start_category_id, flashcardAssets.size());
        // An empty category only shows a short toast and starts nothing.
        if (flashcardAssets.isEmpty()) {
            Toast.makeText(activityContext, R.string.widget_start_no_questions, Toast.LENGTH_SHORT).show();
        } else {
            startQuestions(flashcardAssets, false, false);
        }
    }
}
