package com.qualadex.android.fragment;

/**
 * Base of the screens that show their content as tabs; the tabs themselves are the subclass's.
 */
public class TabbedFragment extends BaseFragment {
}
