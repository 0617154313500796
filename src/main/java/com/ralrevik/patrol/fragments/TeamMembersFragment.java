package com.ralrevik.patrol.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * An empty page: the first commit holds nothing of its content.
 */
public class TeamMembersFragment extends BaseFragment {
}
