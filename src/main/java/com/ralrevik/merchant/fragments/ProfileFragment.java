package com.ralrevik.merchant.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * An empty page: the first commit holds nothing of its content.
 */
public class ProfileFragment extends BaseFragment {
}
