/*
 * Single no-argument callback raised when a fragment's data has changed.
 */
package com.lanralin.instavoip.android.softphone.listeners;

public interface OnFragmentDataChangeListener {
    public void onDataChange();
}
