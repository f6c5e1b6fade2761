/*
 * Call-related helpers: one checks whether both lines report an in-use status, and one rewrites
 * each password value in a JSON text as yes or no.
 */
package com.lanralin.instavoip.android.softphone.utils;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;

public class SoftphoneUtils {

	public static String parseURI() {
		String returnString = "";
		return returnString;
	}

	/**
	 * Tells whether both line 0 and line 1 are in use.
	 */
	public static boolean areAllLinesBusy(IVService service)
			throws IVServiceNotConnectedException {
		// Only the service argument is checked for null; the statuses come from the static manager
		// returned by IVService.getInstavoipMgr().
		if (service == null)
			throw new IVServiceNotConnectedException();
		CallStatusEvent.CallStatus callStatusOfLineOne = IVService.getInstavoipMgr()
				.getLineStatus(0);
		CallStatusEvent.CallStatus callStatusOfLineTwo = IVService.getInstavoipMgr()
				.getLineStatus(1);
		// If either line has no status, the lines are reported as not all busy.
		if (callStatusOfLineOne != null && callStatusOfLineTwo != null)
			return (CallStatusEvent.inUse(callStatusOfLineOne) && CallStatusEvent
					.inUse(callStatusOfLineTwo));
		else
			return false;
	}
	
	public static String removePassword(String jsonString) {
		StringBuilder sb = new StringBuilder();
		int keyIndex = 0, valueStart = 0, pwIndStartIndex = 0, pwIndEndIndex = 0;

		String findString = "\"password\": \"";
		keyIndex = jsonString.indexOf(findString);
		// Example: for {"password": "abc"} the text is copied up to the value's opening quote, abc
		// becomes yes, and copying resumes at the closing quote, giving {"password": "yes"}; an
		// empty value gives no. Only the exact key-colon-space-quote spacing is found.
		while (keyIndex > 0) {
			int align = keyIndex + findString.length();
			if (align <= jsonString.length()) {
				valueStart = align;
			} else {
				return "Error removing password(s) from jsonString";
			}
			sb.append(jsonString.substring(pwIndStartIndex, valueStart));
			pwIndEndIndex = jsonString.indexOf('\"', valueStart);
			if (pwIndEndIndex > valueStart + 1) {
				sb.append("yes");
			} else {
				sb.append("no");
			}
			pwIndStartIndex = pwIndEndIndex;
			keyIndex = jsonString.indexOf(findString, pwIndEndIndex);
		}

		sb.append(jsonString.substring(pwIndStartIndex, jsonString.length()));

		return sb.toString();

	}

}
