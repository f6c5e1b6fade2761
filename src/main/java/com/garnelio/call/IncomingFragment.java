/*
 * Specializes the base incoming-call fragment and adds a factory that packs the line and
 * switch-button settings into its arguments.
 */
package com.garnelio.call;

import android.os.Bundle;

import com.lanralin.instavoip.android.softphone.call.IncomingFragmentBase;

public class IncomingFragment extends IncomingFragmentBase {
    private static final String TAG = "IncomingFragment";

    /**
     * Arguments set through setArguments survive fragment re-creation by the system. The
     * switch-button flag is stored under the same key string that OutgoingFragment uses.
     */
    public static IncomingFragment newInstance(int lineID, boolean isSwitchToButtonEnabled) {
        IncomingFragment f = new IncomingFragment();
        Bundle args = new Bundle();
        args.putInt("IncomingFragment_KeyLineID", lineID);
        args.putBoolean("OutgoingFragment_KeySwitchButton", isSwitchToButtonEnabled);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



}
