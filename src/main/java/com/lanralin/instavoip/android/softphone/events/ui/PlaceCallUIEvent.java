/*
 * Builds a call request around a Participant made from a Contact or from a raw number, plus
 * optional extra headers. Both constructors strip formatting from the number and write it into the
 * shared static DialerFragment.mLastDialed. That value therefore changes as soon as the event is
 * constructed, even if no call is ever placed. The header map starts null. addHeader and
 * addHeaders create it on first use, while setAdditionalHeaders replaces it outright.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.dialpad.DialerFragment;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.util.HashMap;

public class PlaceCallUIEvent {
	private Participant mParticipant;
	private HashMap<String, String> additionalHeaders = null;

	public PlaceCallUIEvent(final Contact contact) {
		DialerFragment.mLastDialed = FormatPhoneNumber.removeFormat(contact.getNumber());
		mParticipant = new Participant(contact);
	}
	public PlaceCallUIEvent(final String number) {
		
		// The chained assignment stores the unformatted number in mLastDialed and reuses it as the
		// Participant's number, with an empty second argument.
		String unformatted = DialerFragment.mLastDialed = FormatPhoneNumber.removeFormat(number);
		mParticipant = new Participant(unformatted, "");
	}
	
	public Participant getParticipant() {
		return mParticipant;
	}
	 
	public void setParticipant(Participant participant) {
		mParticipant = participant;
	}

	public void setAdditionalHeaders(HashMap<String, String> additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}

	public void addHeader(String header, String value) {
		if (this.additionalHeaders == null) {
			this.additionalHeaders = new HashMap<>();
		}
		// A repeated header name overwrites the earlier value, because this is a HashMap put.
		this.additionalHeaders.put(header, value);
	}

	public void addHeaders(HashMap<String, String> headers) {
		if (this.additionalHeaders == null) {
			this.additionalHeaders = new HashMap<>();
		}
		this.additionalHeaders.putAll(headers);
	}

	/**
	 * Returns null when nothing was added or set, so callers must check before iterating.
	 */
	public HashMap<String, String> getAdditionalHeaders() {
		return additionalHeaders;
	}
}
