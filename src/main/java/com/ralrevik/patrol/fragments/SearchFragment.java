package com.ralrevik.patrol.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * An empty page: the first commit holds nothing of its content.
 */
public class SearchFragment extends BaseFragment {
}
