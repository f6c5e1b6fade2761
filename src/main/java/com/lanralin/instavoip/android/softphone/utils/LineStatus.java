/*
 * Holds the state of one phone line: its call status, the participants on it, a call type derived
 * from the sequence of statuses, and a mute flag. Status changes go through updateStatus. On a
 * failed or hung-up status it first drops the matching participant, and it moves the line to that
 * status only once nobody is left; it then recomputes the call type. Participants are added,
 * matched by URI or number, and renamed through participantList, which getParticipantList returns
 * directly, so callers work on the same list.
 */
package com.lanralin.instavoip.android.softphone.utils;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;

import java.util.ArrayList;
import java.util.Iterator;

public class LineStatus {
	
    public static final String TAG = "LineStatus";
	private int mLineID;
	private CallStatusEvent.CallStatus callStatus = CallStatusEvent.CallStatus.IDLE;
    /**
     * Stays null until the first INCOMING or OUTGOING_RINGBACK status, and no member here sets it
     * back to null.
     */
    private CallTypes callType = null;
	private boolean mLineMuted = false;
	private ArrayList<Participant> participantList = new ArrayList<>();

	public LineStatus(int lineID){
		this.mLineID = lineID;
		this.mLineMuted = false;
	}
	
	public LineStatus(int lineID,CallStatusEvent.CallStatus callStatus){
		this.mLineID = lineID;
		this.updateStatus(callStatus, "");
		this.mLineMuted = false;
	}

	public int getLineID(){
		return this.mLineID;
	}
	
	/**
	 * Gives back the participant with the first match to the 
	 * passed in URI from the line status's participants.
	 * Returns null if not found.
	 */
	public Participant getParticipantByURI(String uri){
		Iterator<Participant> iterator = this.participantList.iterator();
		while (iterator.hasNext()) {
			Participant p = iterator.next();
			if(p.hasUri(uri))
			{
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Removes the participants whose uri matches the passed in one,
	 * returns true if any was removed.
	 */
	private boolean removeParticipantByURI(String uri) {
		boolean wasParticipantRemoved = false;
		for(int i=0;i<this.participantList.size();i++){
			if(this.participantList.get(i).hasUri(uri)){
				// The post-decrement keeps the index on the element that shifts into this slot:
				// with [A, B] both matching, A is removed at index 0, the index goes back to 0,
				// and B is removed next.
				this.participantList.remove(i--);
				AppLog.d(TAG, "Removing participant with URI: " + uri);
				wasParticipantRemoved= true;
			}
		} 
		return wasParticipantRemoved;
		
	}
	
	public void updateParticipantDisplayNameByNumber(int number, String displayName) {
		Iterator<Participant> iterator = this.participantList.iterator();
		while (iterator.hasNext()) {
			Participant p = iterator.next();
			// Compares against the decimal form of number, so a stored number of 042 does not
			// match 42; every matching participant is renamed, not just the first.
			if(p.getNumber().compareTo(String.valueOf(number)) == 0)
			{
				p.setCallerIDString(displayName);
			}
		}
	}

	public void updateStatus(CallStatusEvent.CallStatus status, String uri) {
		AppLog.d(TAG, "Attempting to update line status on line: " + this.mLineID
				+ " to: " +status.toString());
		boolean shouldUpdateStatus = false;
		// With two participants, a HANGUP for one of them removes it and leaves the status
		// unchanged; only the HANGUP that empties the list ends the call on this line.
		if(status == CallStatusEvent.CallStatus.FAILED || status == CallStatusEvent.CallStatus.HANGUP){
			//If I removed the failed/hangup call and there are no other participants, the call has ended on this line
			this.removeParticipantByURI(uri);
			if (this.participantList.size() == 0) {
				shouldUpdateStatus = true;
			}
		} else {
			shouldUpdateStatus = true;
		}
		if(shouldUpdateStatus)
		{
			this.callStatus = status;
			setCallTypeByCurentStatus();
			AppLog.d(TAG, "Line status updated on line: " + this.mLineID
					+ " to: " +status.toString());
		}
		else
		{
			AppLog.d(TAG, "Line status not updated on line: " + this.mLineID);
		}
	}

	public CallStatusEvent.CallStatus getCallStatus() {
		return this.callStatus;
	}

	public ArrayList<Participant> getParticipantList() {
		return this.participantList;
	}

	public void clearParticipantList() {
		this.participantList.clear();
	}
	
	public void addParticipant(Participant participant) {
		if(this.participantList == null)
		{
			this.participantList = new ArrayList<Participant>();
		} 
		
		// The flag stays true only while no listed participant matches the new one; any match
		// leaves the list unchanged.
		boolean isExistingParticipant = true;
		
		for (Participant p : this.participantList) {
			if (p.matchParticipant(participant))
				isExistingParticipant = false;
		}
		
		if(isExistingParticipant)
			this.participantList.add(participant);
		
	}

    /*
     * Updates our CallType, taking into account current state, when the CallStatus changes.
     */
    private void setCallTypeByCurentStatus() {
        // Example: INCOMING sets INBOUND, a later ACTIVE makes it INBOUND_ANSWERED, and a final
        // HANGUP then keeps that; INCOMING followed directly by HANGUP gives INBOUND_MISSED.
        // OUTGOING_RINGBACK follows the same path with the OUTBOUND values.
        if (callType == null) {
            switch (this.callStatus) {
                case INCOMING:
                    callType = CallTypes.INBOUND;
                    break;
                case OUTGOING_RINGBACK:
                    callType = CallTypes.OUTBOUND;
                    break;
                default:
                    break;
            }
        } else if (this.callStatus == CallStatusEvent.CallStatus.ACTIVE) {
            if (this.callType == CallTypes.INBOUND) {
                this.callType = CallTypes.INBOUND_ANSWERED;
            } else if (this.callType == CallTypes.OUTBOUND) {
                    this.callType = CallTypes.OUTBOUND_CONNECTED;
            }
        } else if (this.callStatus == CallStatusEvent.CallStatus.FAILED ||
               this.callStatus == CallStatusEvent.CallStatus.HANGUP){
               if (this.callType == CallTypes.INBOUND) {
                   this.callType = CallTypes.INBOUND_MISSED;
               } else if (this.callType == CallTypes.OUTBOUND) {
                   this.callType = CallTypes.OUTBOUND_NOT_ANSWERED;
               }
        }
    }

    public CallTypes getCallType() { return this.callType; }

	public void addUriToParticipant(String uri) {
		if(this.participantList == null)
		{
			this.participantList = new ArrayList<Participant>();
		} else {
			// Matches by substring: the URI sip:1001@host is added to a participant numbered 1001
			// and to any other participant whose number occurs anywhere in it. When the list was
			// null it is only created, and the URI is not stored.
			for (Participant p : this.participantList) {
				// We match by number.
				if (p.getNumber() != null && uri.contains(p.getNumber()))
					p.addUri(uri);
			}
		}
	}

    public Participant getFirstParticipant() {
        if (this.participantList != null && this.participantList.size() > 0) {
            return this.participantList.get(0);
        }
        // Returns a newly built Participant instead of null when the line has none, so callers
        // need no null check.
        return new Participant("", "unknown");
    }


	public void setMuteState(boolean isMuted) {
		this.mLineMuted = isMuted;
		
	}

	public boolean isLineMuted() {
		return this.mLineMuted;
	}
}
