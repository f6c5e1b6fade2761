/*
 * Specializes the base outgoing-call fragment and adds a factory that stores the line ID and
 * switch-button flag as fragment arguments.
 */
package com.garnelio.call;

import android.os.Bundle;

import com.lanralin.instavoip.android.softphone.call.OutgoingFragmentBase;

public class OutgoingFragment extends OutgoingFragmentBase {
	
	private final static String TAG = "OutgoingFragment";
	
	/**
	 * Putting the values in the arguments Bundle keeps them available after the system re-creates
	 * the fragment. A direct constructor call would not supply them.
	 */
	public static OutgoingFragment newInstance(int lineID, boolean isSwitchToButtonEnabled){
		OutgoingFragment f = new OutgoingFragment();
		Bundle args = new Bundle();
		args.putInt("OutgoingFragment_KeyLineID", lineID);
		args.putBoolean("OutgoingFragment_KeySwitchButton", isSwitchToButtonEnabled);
		f.setArguments(args);
		return f;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
