package com.ralrevik.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Back or Up in the hosting ContainerActivity. The default leaves the screen; a page that
     * returns false stays.
     */
    public boolean onBackPressed() {
        if (getActivity() != null) getActivity().finish();
        return true;
    }
}
