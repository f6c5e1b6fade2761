/*
 * A snapshot of one line's call state for subscribers. It holds the line ID, status, URI, caller
 * info, the call manager error and the phone line manager's call object, all fixed by the single
 * constructor.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.minovex.instavoip.callmgr.Call;

/**
 * Used to notify subscribers when a call status mCallStatus changes
 * 
 *
 */
public class CallStatusEvent 
{
	public enum CallStatus
	{
		/** represents a callstatus with no data */
		NONE,
		/** call is active */
		ACTIVE, 
		/** call has been removed/disconnected */
		HANGUP,
		/** the call failed */
		FAILED,
		INCOMING,
		OUTGOING,
		OUTGOING_RINGBACK,
		IDLE;

	}
	/**
	 * This call object comes from the phone line manager package. It is a different type from the
	 * imported call manager Call, whose Error type backs mError.
	 */
	private com.minovex.instavoip.phonelinemgr.Call plmCall;
	private CallStatus mCallStatus = CallStatus.NONE;
	private Call.Error mError = Call.Error.NONE;
	private String mUri = "";
	private String callerInfo = "";
	private int mLineID;

	public CallStatusEvent(int lineID, CallStatus mCallStatus, String uri, com.minovex.instavoip.phonelinemgr.Call callobject, Call.Error errorStatus, String callerInfo)
	{
		this.mLineID = lineID;
		this.mCallStatus = mCallStatus;
		this.mError = errorStatus;
		this.mUri = uri;
		this.callerInfo = callerInfo;
		plmCall = callobject;
	}
	
	public int getLineID()
	{
		return mLineID;
	}

	public CallStatus getCallStatus()
	{
		return mCallStatus;
	}
	
	public Call.Error getError()
	{
		return mError;
	}
	
	public boolean isError()
	{
		// A null error counts as no error, the same as Call.Error.NONE.
		return mError != null && mError != Call.Error.NONE;
	}
	
	public String getURI()
	{
		return mUri;
	}

	public boolean inUse()
	{
		return inUse(mCallStatus);
	}

	public String getCallerInfo()
	{
		return callerInfo;
	}
 
	/**
	 * Returns true only for ACTIVE, OUTGOING_RINGBACK and INCOMING. An OUTGOING, IDLE, NONE,
	 * HANGUP or FAILED status returns false.
	 */
	public static boolean inUse(CallStatus s)
	{
		boolean inUse = s == CallStatus.ACTIVE
				|| s == CallStatus.OUTGOING_RINGBACK
				|| s == CallStatus.INCOMING;

		return inUse;
	}

	public com.minovex.instavoip.phonelinemgr.Call getCall() {

		return plmCall;
	}
}
