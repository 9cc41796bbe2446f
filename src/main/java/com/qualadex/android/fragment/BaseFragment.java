package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base class of the app's screens: keeps the host activity, the navigation item the screen was
 * opened with (argument "key_navigation_item_asset") and a main thread handler, and gives access
 * to the host's toolbar and to navigation.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public static final String KEY_NAVIGATION_ITEM_ASSET = "key_navigation_item_asset";

    /**
     * The host from onAttach; it is null before the fragment is attached.
     */
    protected Context activityContext;
    protected View mainView;
    protected NavigationItemAsset navigationItemAsset;
    /**
     * Lets any thread post work to the main thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activityContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments opened without the argument keep a null navigation item.
        Bundle arguments = getArguments();
        if (arguments != null) {
            navigationItemAsset = arguments.getParcelable(KEY_NAVIGATION_ITEM_ASSET);
        }
    }

    /**
     * The title this screen shows in the host's toolbar; null leaves the toolbar as it is.
     */
    @Nullable
    public String getToolbarTitle() {
        return null;
    }

    /**
     * Sets the title of the host activity's toolbar; works before this fragment has a view.
     */
    public void setToolbarTitle(@Nullable String title) {
        Debug.v("title: %s", title);
        ActionBar actionBar = getActionBar();
        // A null title keeps the current one; a host without a support action bar is left
        // unchanged.
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Hides (true) or shows (false) the host activity's toolbar.
     */
    public void hideToolbar(boolean hide) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (hide) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * Opens the screen of the given navigation item in the host activity.
     */
    public void setFragment(@NonNull NavigationItemAsset itemAsset) {
        // The context must be an Activity, or this cast throws.
        FragmentFactory.setFragment((Activity) activityContext, itemAsset);
    }

    @Override
    public void onClick(View view) {
        // Subclasses pass the ids they don't handle up to here; this only logs.
        Debug.v();
    }

    @Nullable
    private ActionBar getActionBar() {
        // Only AppCompat hosts have a support action bar; every other host gets null.
        if (activityContext instanceof AppCompatActivity) {
            return ((AppCompatActivity) activityContext).getSupportActionBar();
        }
        return null;
    }
}
