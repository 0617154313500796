package com.ralrevik.patrol.tabfragment;

import com.ralrevik.base.BaseFragment;

/**
 * An empty page: the first commit holds nothing of its content.
 */
public class TabNotificationView extends BaseFragment {
}
