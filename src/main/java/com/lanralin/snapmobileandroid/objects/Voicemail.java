/*
 * Holds one voicemail's caller, timestamp, duration, transcription and audio URL, and each
 * constructed instance adds itself to one of VoicemailFragment's two shared lists, so creating an
 * object also registers it. getReadableDate turns the stored "yyyy-MM-dd HH:mm:ss" timestamp into
 * a long display string, and compareTo orders voicemails newest first by that same timestamp.
 */
package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Voicemail implements Comparable<Voicemail> {
	public String fromName;
	public String recordTime;
	public String duration;
	public String fromNumber;
	public String transcription;
	public String index;
	public String vmailUrl;
	
	private static final String TAG = "Voicemail";
	
	public Voicemail(String fromName, String recordTime, String duration, String vmailUrl, String fromNumber, String transcription, String type, String index, boolean preLoading) {
		this.fromName = fromName;
		this.recordTime = recordTime;
		this.duration = duration;
		this.index = index;
		this.fromNumber = fromNumber;
		this.transcription = transcription;
		// Turns HTML-escaped ampersands back into plain ones, so "a=1&amp;b=2" becomes "a=1&b=2".
		this.vmailUrl = vmailUrl.replace("amp;", "");
		
		// Only the exact type "vmail/save" goes to the saved list; any other type, including
		// unknown ones, lands in the new list. Preloaded entries are inserted at the front, others
		// are appended.
		if(type.contentEquals("vmail/save")) {
			if(preLoading)
				VoicemailFragment.savedVoicemails.add(0, this);
			else
				VoicemailFragment.savedVoicemails.add(this);
		}
		else {
			if(preLoading)
				VoicemailFragment.newVoicemails.add(0, this);
			else		
				VoicemailFragment.newVoicemails.add(this);
		}
		
	}

	
	/**
	 * Get the transcription of the recorded voicemail
	 * @return The string of the content of the message
	 */
	public String getTranscription() {
		if(transcription != null)
			return transcription;
		else
			return "";
	}
	
	
	/**
	 * Returns a string representation of the time (and converts the server time to local); used for voicemail list
	 */
	public String getReadableDate() {
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar pdt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar.getInstance().getTimeZone();
		String systemTimeZoneId = TimeZone.getDefault().getID();
		
		try {
			// If parsing fails, pdt keeps the current time from getInstance, so the method shows
			// the present moment instead of failing.
			pdt.setTime(sdf.parse(recordTime));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		Calendar tstCal = pdt;
		long time = tstCal.getTime().getTime(); //returns the time in UTC format
		TimeZone systemTz = TimeZone.getTimeZone(systemTimeZoneId);
		int systemOffset = systemTz.getRawOffset();
		// Shifts by the system zone's standard offset, for example −28,800,000 ms for a zone eight
		// hours behind GMT, and then adds the DST offset only when the shifted time falls in
		// daylight time.
		time += systemOffset;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(systemTimeZoneId));
		cal.setTimeInMillis(time);
		if (TimeZone.getTimeZone(systemTimeZoneId).inDaylightTime(cal.getTime())) {
			time += cal.get(Calendar.DST_OFFSET);
		}
		
		Date date = new Date(time);
		
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm aaa");
			String format_time = format.format(date);
			return format_time;
		}catch(Exception e) {e.printStackTrace();}
		
		return "";
    }
	
	@Override
	public int compareTo(Voicemail other) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			java.util.Date theirDate = dateFormat.parse(other.recordTime);
			java.util.Date myDate = dateFormat.parse(recordTime);
			// Comparing theirs to mine reverses natural order, so later recordings sort first; an
			// unparseable time compares as equal.
			return theirDate.compareTo(myDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
