/*
 * Renders one module section as a title plus content. The content is the section's description, or
 * its completion page when the flag is set. newInstance puts the section and the flag into the
 * arguments. onCreate reads them back before onCreateView uses them.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.ui.ContentSmartView;

public class ModuleSectionFragment extends BaseFragment {

    private static final String KEY_COMPLETION_PAGE = "key_completion_page";
    private static final String KEY_MODULE_SECTION = "key_module_section";
    private boolean mCompletionPage;
    private ModuleSectionAsset mModuleSectionAsset;

    /**
     * passedCompletionPage picks which content the view shows: true gives the completion page,
     * false gives the description.
     */
    public static ModuleSectionFragment newInstance(@NonNull ModuleSectionAsset moduleSectionAsset, boolean passedCompletionPage) {
        ModuleSectionFragment moduleSectionFragment = new ModuleSectionFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_MODULE_SECTION, moduleSectionAsset);
        bundle.putBoolean(KEY_COMPLETION_PAGE, passedCompletionPage);
        moduleSectionFragment.setArguments(bundle);

        return moduleSectionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, both fields keep their defaults: a null section and false.
        if (bundle != null) {
            mModuleSectionAsset = bundle.getParcelable(KEY_MODULE_SECTION);
            mCompletionPage = bundle.getBoolean(KEY_COMPLETION_PAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_module_section, container, false);

        View completeIconView = mainView.findViewById(R.id.complete);
        TextView titleTextView = mainView.findViewById(R.id.title);
        ContentSmartView contentSmartView = mainView.findViewById(R.id.description);

        // In completion mode the complete icon stays visible; otherwise it is hidden and the
        // description is shown.
        if (mCompletionPage) {
            contentSmartView.setContent(null, mModuleSectionAsset.getCompletionPageHtml());
        } else {
            // GONE also removes the icon's space from the layout.
            completeIconView.setVisibility(View.GONE);
            contentSmartView.setContent(null, mModuleSectionAsset.getDescription());
        }

        // The title is set in both modes.
        titleTextView.setText(mModuleSectionAsset.getTitle());
        return mainView;
    }
}
