/*
 * Interface pairing a run action with a string returned by getOptionString.
 */
package com.lanralin.instavoip.android.softphone.debug;

public interface DebugOption {

	public void run();
	
	public String getOptionString();
}
