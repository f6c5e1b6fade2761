/*
 * ListFragment counterpart of BaseFragment: onCreate caches the host as MainActivityTabbed, and
 * the result and back-press hooks default to doing nothing.
 */
package com.lanralin.instavoip.android.softphone.base;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;

/**
 * Fragment superclass with easy access to the service attaching activity and handy lifecycle controls
 */
public class BaseListFragment extends ListFragment implements BackPressed {

    protected MainActivityTabbed mActivity;

    public BaseListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException when hosted elsewhere; subclasses must not read
        // mActivity before calling super.onCreate.
        mActivity = (MainActivityTabbed) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
    }

    @Override
    public void onBackPressed() {

    }
}
