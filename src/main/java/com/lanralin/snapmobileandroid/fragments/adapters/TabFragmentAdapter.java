/*
 * Supplies the tab pager with a new fragment for each position, choosing the set by
 * User.chatEnabled(). With chat enabled the chat tab sits at index 2 and call history at 3.
 * Without it, call history moves to index 2. The page count comes from the static int_items, not
 * from that flag.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.User;

public class TabFragmentAdapter extends FragmentPagerAdapter {
    // Dynamic items, including chatAndSMS
    public static int int_items = 4;

    public TabFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        if(User.chatEnabled()) {
            if (position == 0) {
                return new ContactFragment();
            } else if (position == 1) {
                return new VoicemailFragment();
            } else if (position == 2) {
                return new ChatAndSMSFragment();
            } else if (position == 3) {
                return new CallHistoryFragment();
            }
        } else {
            if (position == 0) {
                return new ContactFragment();
            } else if (position == 1) {
                return new VoicemailFragment();
            } else if (position == 2) {
                return new CallHistoryFragment();
            }
        }

        // A position with no mapping is logged as a severe error, and a blank Fragment is returned
        // so the pager is never handed null.
        Log.wtf("TabFragmentAdapter", "Returning undefined fragment!");
        return new Fragment();
    }

    @Override
    public int getCount() {
        return int_items;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only positions 0 to 2 have titles; any other position gets null.
        switch(position) {
            case 0 :
                return "Contacts";
            case 1 :
                return "Dialer";
            case 2 :
                return "Inbox";
        }
        return null;
    }
}
