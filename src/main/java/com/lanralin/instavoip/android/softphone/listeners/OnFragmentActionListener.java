/*
 * Callback reporting which of four button actions a fragment raised: cancel, save, back or
 * advanced.
 */
package com.lanralin.instavoip.android.softphone.listeners;

public interface OnFragmentActionListener {
    public enum FragmentAction {
        CANCEL_BUTTON,
        SAVE_BUTTON,
        BACK_BUTTON,
        ADVANCED_BUTTON,
    }
    public void onAction(FragmentAction action);
}
