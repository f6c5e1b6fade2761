package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is created from the CallHistory API data
 */
public class CallHistory {

    /**
     * The history lists and the date window are static, so every task and every fragment shares
     * them.
     */
    private static final String TAG = "CallHistory";

    //Date range of the next CDR request
    private static Date endDate = new Date(System.currentTimeMillis());
    /**
     * The window is 72 * 3600000 = 259,200,000 ms (72 hours). This still fits in an int, so the
     * product does not overflow.
     */
    private static Date startDate = new Date(endDate.getTime() - (72 * 3600000));
    /**
     * latestDate starts as the same Date object as endDate. The in-place setTime in decrementDates
     * therefore moves it too, until a refresh assigns it a new object.
     */
    private static Date latestDate = endDate;

    //All Call Histories in the Call History Tab
    public static ArrayList<CallHistory> myCallHistories = new ArrayList<>();

    //All Call Histories DIVIDED into types.
    public static ArrayList<CallHistory> missedHistories = new ArrayList<>();
    public static ArrayList<CallHistory> incomingHistories = new ArrayList<>();
    public static ArrayList<CallHistory> outgoingHistories = new ArrayList<>();

    /**
     * Both outgoing types go to outgoingHistories. INCMISSED goes to missedHistories and
     * INCRECIEVED goes to incomingHistories.
     */
    public static final int INCRECIEVED = 0;
    public static final int OUTRECIEVED = 1;
    public static final int INCMISSED = 2;
    public static final int OUTMISSED = 3;
    public int contactArrayPosition = -1;
    private int duration;
    private String time;
    private int type;
    public String number;
    public String name;


    /**
     * Constructor. Adds the new entry to the static history lists.
     * @param duration - Duration of the call
     * @param time - Time of the call (yyyy-MM-dd HH:mm:ss)
     * @param type - The type of call (INC, OUT, or MISSED)
     * @param number - The receiver's or the calling party's number
     * @param name - the receiver's or the calling party's name
     * @param checkDuplicates - Indicates the checking of duplicates
     * @param arrayPosition - Sets the position of the ArrayList that the contact resides in
     */
    public CallHistory(int duration, String time, int type, String number, String name, boolean checkDuplicates, int arrayPosition) {
        this.duration = duration;
        this.time = time;
        this.type = type;
        this.number = number;
        this.name = name;
        this.contactArrayPosition = arrayPosition;
        boolean isUnique = true;
        //Search for duplicates (CDR buffer)
        if(checkDuplicates) {
            for (int i = 0; i < myCallHistories.size(); i++) {
                CallHistory ch = myCallHistories.get(i);
                // An entry is a duplicate only when its duration, time string and number all match
                // an existing entry.
                if ((ch.duration == duration && ch.time.equals(time)) && number.equals(ch.number)) {
                    isUnique = false;
                }
            }
        }
        if(isUnique) {
            //Entries newer than the current first one go to the front
            String currentFirstCHTime = "";
            try {
                SimpleDateFormat comperator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date newTime = comperator.parse(time);
                // On an empty list get(0) throws, so the catch block handles the very first entry.
                currentFirstCHTime = myCallHistories.get(0).getTime();
                java.util.Date firstTime = format.parse(currentFirstCHTime);
                // Only a strictly newer time goes to the front. Equal or older times are appended
                // at the back.
                if(newTime.after(firstTime)) {
                    //Add at the front
                    myCallHistories.add(0, this);
                    if (type == INCMISSED) {
                        missedHistories.add(0, this);
                    }
                    if (type == INCRECIEVED) {
                        incomingHistories.add(0, this);
                    }
                    if (type == OUTRECIEVED || type == OUTMISSED) {
                        outgoingHistories.add(0, this);
                    }
                }else {
                    //Add at the back
                    myCallHistories.add(this);
                    if (type == INCMISSED) {
                        missedHistories.add(this);
                    }
                    if (type == INCRECIEVED) {
                        incomingHistories.add(this);
                    }
                    if (type == OUTRECIEVED || type == OUTMISSED) {
                        outgoingHistories.add(this);
                    }
                }

            } catch (Exception e) {
                //No comparable first entry: refreshed data goes to the front, the rest to the back
                myCallHistories.add(checkDuplicates ? 0 : myCallHistories.size(), this);
                if (type == INCMISSED) {
                    missedHistories.add(this);
                }
                if (type == INCRECIEVED) {
                    incomingHistories.add(this);
                }
                if (type == OUTRECIEVED || type == OUTMISSED) {
                    outgoingHistories.add(this);
                }
            }
        }
    }

    /**
     * Get the duration of the CallHistory
     * @return Duration (int)
     */
    public int getDuration() { return duration; }

    /**
     * Get the time of CallHistory
     * @return Time (String)
     */
    public String getTime() { return time; }

    /**
     * Get the type of the CallHistory
     * @return Type (int)
     */
    public int getType() { return type; }

    /**
     * Both outgoing types read "Outgoing". An unknown type gives "".
     */
    public String getReadableType(){
        switch(getType()) {
            case OUTMISSED: return "Outgoing";
            case INCMISSED: return "Missed";
            case OUTRECIEVED: return "Outgoing";
            case INCRECIEVED: return "Incoming";
        }
        return "";
    }

    /**
     * Formats seconds as m:ss, or h:mm:ss once an hour is reached. Examples: 5 gives "0:05", 125
     * gives "2:05", 3725 gives "1:02:05".
     */
    public String getReadableDuration(){
        int seconds = duration % 60;
        int minutes = (duration / 60) % 60;
        int hours = (duration / 60) / 60;
        String ss = "";
        String mm = "";
        if(seconds < 10) { ss += "0" + seconds; }
        else { ss += seconds; }
        if(minutes < 10 && hours > 0) { mm += "0" + minutes; }
        else { mm += minutes; }
        if(hours > 0) { return hours+":"+mm+":"+ss; }
        else { return mm+":"+ss; }
    }

    public String getReadableTime() {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String sToTimeZone = TimeZone.getDefault().getID();

        // Coming in as GMT, need to convert to local time zone.
        try {
            // If parsing fails, the calendar keeps the current instant, so the current time is
            // shown instead.
            c.setTime(formatter.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long milliSecs = c.getTime().getTime();
        // Adds the default zone's raw offset, and then its DST offset when the shifted instant
        // falls in daylight time.
        milliSecs += TimeZone.getTimeZone(sToTimeZone).getRawOffset();
        Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone(sToTimeZone));
        c2.setTimeInMillis(milliSecs);
        if(TimeZone.getTimeZone(sToTimeZone).inDaylightTime(c2.getTime())) {
            milliSecs += c2.get(Calendar.DST_OFFSET);
        }
        java.util.Date a = new java.util.Date(milliSecs);
        String formattedTime = "";
        // Uses the default locale for the day and month names and the AM/PM marker.
        SimpleDateFormat AEFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm aaa");
        try {
            formattedTime = AEFormat.format(a);
        } catch (Exception e){
            e.printStackTrace();
        }
        return formattedTime;

    }

    /**
     * Gets the number that the user dialed or the number that called them
     * @return Number(String)
     */
    public String getNumber() { return number; }

    /**
     * Gets the name associated with the number if there was one
     * @return Name[String]
     */
    public String getName() { return name; }

    /**
     * Resets the Array lists of CallHistories to restart the process of accessing the API
     */
    public static void resetCallHistories() {
        // A cancelled AsyncTask skips onPostExecute, so an in-flight request cannot refill the
        // lists after they are cleared.
        if(CallHistoryFragment.callHistoryTask != null) {
            CallHistoryFragment.callHistoryTask.cancel(true);
        }
        myCallHistories.clear();
        missedHistories.clear();
        incomingHistories.clear();
        outgoingHistories.clear();
        CallHistoryFragment.listViewNotifyDataSetChanged();
        revertDates();
        // Resets the empty-result retry counter together with the lists.
        GetCallHistoryTask.timesRun = 0;
    }

    /**
     * Reverts the dates compared to the EndDate and StartDate back to its starting positions
     */
    private static void revertDates() {
        endDate = new Date(System.currentTimeMillis());
        startDate = new Date(endDate.getTime() - (72 * 3600000));
    }

    /**
     * Decrements the previous dates of the API call by 72 hours
     */
    public static void decrementDates() {
        // Mutates the existing Date objects rather than replacing them, so any holder of the same
        // object sees the shift.
        endDate.setTime(endDate.getTime() - (72 * 3600000));
        startDate.setTime(startDate.getTime() - (72 * 3600000));
    }

    /**
     * Given a String number, takes out the "sip:" prefix and the "@domain" part and turns it into ext
     * @param number - Number input (String)
     * @return number - edited String number (String)
     */
    private static String formatNumber(String number){
        try {
            //If the sip has and @ sign then we will strip off the domain part
            String[] s = number.split("@");
            String user = s[0];
            //And then we will split off the "sip:". Without that prefix the input is returned unchanged.
            String[] s2 = user.split("sip:");
            // "sip:1234@host" splits to "sip:1234", then to ["", "1234"], giving "1234". Without
            // "sip:", index 1 throws and the input is returned unchanged, domain included; a null
            // input also comes back as null.
            number = s2[1];
        } catch (Exception e) {}
        return number;
    }

    /**
     * Inner class for background thread
     */
    public static class GetCallHistoryTask extends AsyncTask<Object, Void, JSONArray> {
        CallHistoryFragment frag;
        public static int timesRun = 0;
        boolean isRefreshed;

        @Override
        protected JSONArray doInBackground(Object... objects) throws InvalidParameterException {
            // This return happens before frag and isRefreshed are assigned.
            if("".equals(User.getDomain()) || "".equals(User.getExtension())) {
                Log.e(TAG, "Null user or domain during CDR Retrieval!");
                return null;
            }
            JSONArray rc = null;
            frag = (CallHistoryFragment) objects[0];
            // objects[0] must be a CallHistoryFragment. objects[1] must be a String; "1" means a
            // refresh, anything else loads the next older 72-hour page.
            isRefreshed = ((String) objects[1]).contentEquals("1");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Dates are sent to the server formatted in UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date currentDate = new Date(System.currentTimeMillis());
            //Refreshes cover the last two hours
            Date lastDate = new Date(currentDate.getTime() - ((1440 * 60000)/12));
            String params;

            // If the server does not support the cdr2 api, issue the old-style request to retrieve the calllog
            if (User.user.getMajorApiVersion() < 36) {
                // Ordered by start time
                params = "format=json&object=cdr&action=read&domain=" + User.getDomain() + "&user=" + User.getExtension() + "&format=json";
                params += "&showPromptRetrieve=no";
                params += "&fields=orig_to_user,orig_from_name,orig_to_uri,orig_from_uri,term_to_uri,duration,time_answer,orig_sub,time_start";
            } else {
                params = "format=json&object=cdr2&action=read&uid=" + User.getUid();
            }
            // A refresh asks for the last two hours up to now. A page load asks for the current
            // startDate to endDate window.
            params += "&start_date=" + formatter.format(isRefreshed ? lastDate : startDate);
            params += "&end_date=" + formatter.format(isRefreshed ? currentDate : endDate);
            if(isRefreshed) {
                params += "&is_asc=true";
            }
            try {
                MutableInteger statusCodeInt = new MutableInteger(-1);
                String results = SNAPApplication.getApiData(User.user.getApiHostName(), params, statusCodeInt);
                rc = new JSONArray(results);
            } catch (JSONException jex) {
                Log.w(TAG, "No data read in getCallHistoryTask");
            }catch (IOException ioex){
                Log.w(TAG, "IO Exception encountered!");
                Log.e(TAG, "Message: "+ioex.getMessage());
                ioex.printStackTrace();
            } catch (Exception e) {
                try{
                    Log.e(TAG, "Exception: "+e.getClass().getName());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }
            // This runs even when the request failed. A failed page load still moves the window 72
            // hours back, unless a reset cancelled the task and reverted the window meanwhile.
            if(isRefreshed) {
                latestDate = currentDate;
            }else if(!isCancelled()) {
                decrementDates();
            }
            return rc;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            int size = 0;
            try {
                Calendar currentCal = Calendar.getInstance();
                Calendar endDateCal = Calendar.getInstance();
                endDateCal.setTime(endDate);
                //First load: the end date is still the current date
                if(endDateCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR) && endDateCal.get(Calendar.WEEK_OF_YEAR) == currentCal.get(Calendar.WEEK_OF_YEAR) && endDateCal.get(Calendar.DAY_OF_MONTH) == currentCal.get(Calendar.DAY_OF_MONTH)) {
                    myCallHistories.clear();
                }
                if(jsonArray != null) {
                    // size doubles as the count of processed entries. It stays 0 for a null or
                    // empty array, and it holds the index reached if an entry throws.
                    for (size = 0; size < jsonArray.length(); size++) {
                        JSONObject callHistoryObject = jsonArray.getJSONObject(size);
                        // Only the old cdr format carries orig_to_user. The other branch reads the
                        // cdr2 fields.
                        if(callHistoryObject.has("orig_to_user")) {
                            if (callHistoryObject.getString("orig_to_user").equals("MoveMyCall")) { continue; }
                            int type = INCRECIEVED;
                            String name = null;
                            String number = null;
                            String rawTime = callHistoryObject.getString("time_start");
                            //Calls from the current user (outgoing)
                            if(callHistoryObject.getString("orig_sub").contentEquals(User.getExtension())) {
                                if(callHistoryObject.getString("term_to_uri").contentEquals("VMail") || callHistoryObject.getString("time_answer").contentEquals("0")){
                                    type = OUTMISSED;
                                }else {
                                    type = OUTRECIEVED;
                                }
                                number = callHistoryObject.getString("orig_to_user"); //Recipients number
                                name = number;
                            } else {
                                // An incoming call counts as missed when it went to voicemail or
                                // when time_answer is empty, all zeros or "0".
                                if(callHistoryObject.getString("term_to_uri").contentEquals("VMail") || callHistoryObject.getString("time_answer").contentEquals("") || callHistoryObject.getString("time_answer").contentEquals("0000-00-00 00:00:00") || callHistoryObject.getString("time_answer").contentEquals("0")){
                                    type = INCMISSED;
                                }
                                number = callHistoryObject.getString("orig_from_uri"); //Calling parties number
                                name = callHistoryObject.getString("orig_from_name"); //Calling parties name
                            }
                            // isRefreshed doubles as checkDuplicates. Only refreshes, whose
                            // two-hour window can overlap loaded data, are deduplicated and put at
                            // the front.
                            new CallHistory(callHistoryObject.getInt("duration"), rawTime, type, formatNumber(number), name, isRefreshed, -1);
                        } else {
                            String number = null;
                            String name = callHistoryObject.getString("name");
                            // The literal text "null" is treated as no name.
                            if("null".equals(name)) {
                                name = null;
                            }
                            int origType = Integer.parseInt(callHistoryObject.getString("type"));
                            int type = origType;
                            //The cdr2 API reports incoming and outgoing the other way round
                            if(origType == 0) {
                                type = 1;
                            }
                            else if(origType == 1) {
                                type = 0;
                            }
                            String origTime = callHistoryObject.getString("time_start");
                            // time_start is in epoch seconds. The 1000L multiplier makes the
                            // product a long, for example "90" becomes 90000 ms.
                            Date unixTime = new Date(Integer.parseInt(origTime) * 1000L);
                            SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The time is formatted in GMT to match the string format the cdr
                            // branch stores.
                            formattedDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                            String time = formattedDate.format(unixTime);
                            number = callHistoryObject.getString("number");
                            new CallHistory(callHistoryObject.getInt("duration"), time, type, formatNumber(number), name, isRefreshed, -1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Nothing read yet: try again with the previous date range
            if(size == 0 && timesRun < 3 && !isRefreshed) {
                CallHistoryFragment.callHistoryTask = new GetCallHistoryTask().execute(frag, "0");
                timesRun++;
            }else {
                if (frag != null) {
                    frag.onUpdate();
                }
                // The counter is cleared once a page load returns data or the retries run out.
                timesRun = 0;
            }
        }
    }
}
