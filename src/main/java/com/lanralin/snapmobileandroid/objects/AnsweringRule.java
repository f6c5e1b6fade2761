package com.lanralin.snapmobileandroid.objects;

import android.content.Context;
import android.os.AsyncTask;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.AnsweringRuleFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The primary object for Answering Rules. They are created by GetAnsweringRulesTask in onPostExecute.
 */
public class AnsweringRule implements Comparable<AnsweringRule> {

    private static final String TAG = AnsweringRule.class.getSimpleName();
    /**
     * Set by GetAnsweringRulesTask before any rule is built. The constructor reads it for the
     * sim-ring label and falls back to a literal if that fails.
     */
    private static Context context;
    //order that 'icons' and 'parameters' should be added to these arrays
    public static final int simIndex = 0;
    public static final int offlineIndex = 1;
    public static final int unansweredIndex = 2;
    public static final int busyIndex = 3;
    public static final int alwaysIndex = 4;
    public static final int onActiveIndex = 5;
    /**
     * Every constructed rule adds itself here. The list is cleared on each successful read and by
     * destroyAnsweringRules, and it is sorted by order.
     */
    public static ArrayList<AnsweringRule> myAnsweringRules = new ArrayList<AnsweringRule>();
    public String name;
    public int priority; //the 'order' of the rules as placed in the array list from back end
    /**
     * This is the working position used for sorting. It starts equal to priority and differs only
     * after setPrimary, until ReorderAnsweringRulesTask copies it back.
     */
    public int order;
    public boolean isDisabled;
    public boolean isActive;
    //Icons are placed in order in the array.
    //'numOfIcons' holds how many actual values are in the array due to it being a set array size
    public int numOfIcons = 0;
    public int icons[];
    //Empty spots in timeFrame means that day does not have active times, and can be ignored
    public String timeFrames[];
    public ArrayList<String> specificDates = new ArrayList<String>();
    //List of parameters for each action
    public String parameters[];
    //List of all delay parameters
    public String delayParams;
    /**
     * intialize the data member lists and add to the list of myAnsweringRules
     * @param name
     * @param priority
     * @param isDisabled
     * @param isActive
     * @param isSimRing
     * @param isOffline
     * @param isUnanswered
     * @param isBusy
     * @param isForward
     * @param isScreen
     * @param isDnd
     */
    public AnsweringRule(String name, int priority, boolean isDisabled, boolean isActive, boolean isSimRing, boolean isOffline, boolean isUnanswered, boolean isBusy, boolean isForward, boolean isScreen, boolean isDnd, String[] params, String[] times, boolean isOnActive){

        this.name = name;
        this.priority = priority;
        order = priority;
        this.isDisabled = isDisabled;
        this.isActive = isActive;
        // At most five icons can be set (screen, on-active, busy or sim ring, unanswered,
        // offline), so six slots never overflow. Unused slots stay 0 and match no case in the
        // switch below.
        icons = new int[6];

        //initialize all the icons to zero
        for (int i = 0; i < icons.length; i++) {
            icons[i] = 0;
        }

        if (isDnd) { //If do not disturb is on, show only the DND icon
            icons[numOfIcons++] = R.drawable.ic_ns_rule_dnd;

        } else {

            if (isScreen) { //Else, show all other active rules
                icons[numOfIcons++] = R.drawable.ic_ns_rule_screen;
            }
            // Unconditional forward hides the conditional icons. Screening is still shown
            // alongside it.
            if (isForward) {
                icons[numOfIcons++] = R.drawable.ic_ns_rule_forward;
            } else {
                if(isOnActive) {
                    icons[numOfIcons++] = R.drawable.ic_ns_rule_on_active;
                }

                if (isBusy) {
                    icons[numOfIcons++] = R.drawable.ic_ns_rule_busy;
                }
                if (isUnanswered) {
                    icons[numOfIcons++] = R.drawable.ic_ns_rule_unanswered;
                }
                if (isOffline) {
                    icons[numOfIcons++] = R.drawable.ic_ns_rule_offline;
                }
                //sim ring is only shown when busy is not set
                if (!isBusy && isSimRing) {
                    icons[numOfIcons++] = R.drawable.ic_ns_rule_simring;
                }
            }
        }

        // times must hold at most seven entries, one per day index. Its elements are copied, so
        // the caller may reuse the array.
        timeFrames = new String[7];
        for(int i = 0; i < times.length; i++)
            timeFrames[i] = times[i];

        // parameters[i] describes icons[i], so it follows icon slot order rather than
        // simIndex..onActiveIndex. params, by contrast, is read by those fixed indexes.
        parameters = new String[6];
        delayParams = "";
        //Do api calls on all actions in 'icons' to retrieve necessary parameters
        for(int i = 0; i < icons.length; i++) {
            switch (icons[i]) {
                case R.drawable.ic_ns_rule_simring: //For sim ring, replace <OwnDevices> with a label and concatenate the rest before putting in parameters
                    // Each space-separated token is handled in turn. Example with extension 100:
                    // "confirm_200 300" gives "100, 200, 300". A token containing ';' goes to
                    // delayParams instead, each prefixed with ", ".
                    String[] tempSimArray = params[simIndex].split(" ");
                    parameters[i] = User.getExtension();
                    for (int y = 0; y < tempSimArray.length; y++) {
                        // This replaces everything collected so far, including the extension, so
                        // only tokens after it are appended.
                        if (tempSimArray[y].equals("<OwnDevices>")) {
                             try {
                                //get the string that says "All My Devices"
                                parameters[i] = context.getString(R.string.all_my_devices);
                            } catch (Exception e) {
                                e.printStackTrace();
                                 parameters[i] = "All My Devices";
                            }
                        } else if (tempSimArray[y].length() > 8 && tempSimArray[y].substring(0, 8).equals("confirm_")) {
                            if(tempSimArray[y].contains(";"))
                                delayParams = delayParams.concat(", " + tempSimArray[y].substring(8));
                            else
                                parameters[i] = parameters[i] + ", " + tempSimArray[y].substring(8);
                        } else {
                            if(tempSimArray[y].contains(";"))
                                delayParams = delayParams.concat(", " + tempSimArray[y]);
                            else
                                parameters[i] = parameters[i] + ", " + tempSimArray[y];
                        }
                    }
                    break;
                case R.drawable.ic_ns_rule_forward: //for Unconditional Forward
                    // These lookups run asynchronously, so parameters[i] holds the raw match rule
                    // until each one finishes.
                    new GetForwardDetailsTask().execute(params[alwaysIndex], Integer.toString(i));
                    break;
                case R.drawable.ic_ns_rule_offline: //for Offline/not reachable
                    new GetForwardDetailsTask().execute(params[offlineIndex], Integer.toString(i));
                    break;
                case R.drawable.ic_ns_rule_unanswered: //for Unanswered
                    new GetForwardDetailsTask().execute(params[unansweredIndex], Integer.toString(i));
                    break;
                case R.drawable.ic_ns_rule_busy: //for Busy
                    new GetForwardDetailsTask().execute(params[busyIndex], Integer.toString(i));
                    break;
                case R.drawable.ic_ns_rule_on_active: //for On Active
                    new GetForwardDetailsTask().execute(params[onActiveIndex], Integer.toString(i));
                    break;
            }
        }

        myAnsweringRules.add(this);
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the old primary answering rule to the index of the given rule.
     * Makes the given rule to have the old primary's order.
     * @param index The index in the ListView of the rule being set as primary
     */
    public static void setPrimary(int index){
        // Orders are rotated among the existing priorities. Example: priorities 10, 20, 30 and
        // index 2 give orders 20, 30, 10, so after sorting the third rule comes first. index must
        // be within the list.
        int tempOrder = myAnsweringRules.get(0).priority;
        for(int i = 0; i < index; i++)
            myAnsweringRules.get(i).order = myAnsweringRules.get(i + 1).priority;
        myAnsweringRules.get(index).order = tempOrder;
        Collections.sort(myAnsweringRules);
    }

    @Override
    public int compareTo(AnsweringRule other)
    {
        // Ascending order: the lowest order sorts first.
        return order - other.order;
    }

    public static void destroyAnsweringRules(){
        myAnsweringRules.clear();
    }

    private class GetForwardDetailsTask extends AsyncTask<String, Void, JSONObject> {
        int arrayIndex;

        @Override
        protected JSONObject doInBackground(String... params) throws InvalidParameterException {
            String[] parameterParts = params;
            // params[0] is the match rule and params[1] is the icon slot as text. The raw rule is
            // stored first so the slot is filled even if the lookup fails.
            arrayIndex = Integer.parseInt(parameterParts[1]);
            parameters[arrayIndex] = parameterParts[0];
            /////-----Get Forward Details Call-----\\\\\
            String mainurl = SNAPApplication.hostname + "/ns-api/"; // The NS API endpoint to call
            String postData = "object=dialrule&action=read&format=json&domain=" + User.getDomain() + "&user=" + User.getExtension() + "&dialplan=" + User.getDialplan() + "&matchrule=" + parameterParts[0];  //Create post data and add domain & Username
            JSONObject dialRuleData = null;

            try {
                // Try to parse the clients json response
                String call = SNAPApplication.getApiData(mainurl, postData, new MutableInteger(-1));
                JSONArray dialRuleDataArray = new JSONArray(call);

                // Only the first returned dial rule is used; an empty array leaves the raw value
                // in place.
                if (dialRuleDataArray.length() > 0) {
                    dialRuleData = dialRuleDataArray.getJSONObject(0);
                }

            } catch (Exception e) {
                // Write to log
                e.printStackTrace();
                System.err.println(R.string.general_exception_dob_get_forward_details);
            }

            return dialRuleData;
        }

        @Override
        protected void onPostExecute(JSONObject result){
            if (result!=null){
                try {
                    // The first 16 characters are dropped. A shorter or missing description throws
                    // and is caught, keeping the raw value.
                    String ruleString = result.getString("plan_description").substring(16);
                    parameters[arrayIndex] = ruleString;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * reorder the rules when the list has been changed by the user
     */
    public static class ReorderAnsweringRulesTask extends AsyncTask<Object, Boolean, Boolean>{

        AnsweringRuleFragment frag;
        MainActivityTabbed ma;

        @Override
        protected Boolean doInBackground(Object... param) throws InvalidParameterException {
            // Expects the fragment first and the activity second.
            frag = (AnsweringRuleFragment) param[0];
            ma = (MainActivityTabbed) param[1];

            /////-----Reorder Answering Rules-----\\\\\
            String mainurl = SNAPApplication.hostname + "/ns-api/"; // The NS API endpoint to call
            String postData = "object=answerrule&action=reorder&domain=" + User.getDomain() + "&user=" + User.getExtension();  //Create post data and add domain & Username
            // priority still holds the last synced value, listed here in the new display order. It
            // must be sent before the loop below overwrites it with order.
            for(int i = 0; i < myAnsweringRules.size(); i++)
                postData += "&priority[" + i +"]=" + Integer.toString(myAnsweringRules.get(i).priority);

            try {
                SNAPApplication.getApiData(mainurl, postData, new MutableInteger(-1));

            } catch (Exception e) {
                // Write to log
                e.printStackTrace();
                System.err.println(R.string.general_exception_dob_reorder_answering_rules);
            }

            // This runs even when the request threw, so local priorities match order whatever the
            // server did.
            for(int i = 0; i < myAnsweringRules.size(); i++)
                myAnsweringRules.get(i).priority = myAnsweringRules.get(i).order;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean viewAll){
        }
    }

    public static class GetAnsweringRulesTask extends AsyncTask<Object, Void, JSONArray>{

        MainActivityTabbed frag;
        AnsweringRuleFragment arf;

        @Override
        protected JSONArray doInBackground(Object... params) throws InvalidParameterException {

            // Expects the activity, a Context and optionally the fragment. The Context goes into
            // the static field for the constructors run in onPostExecute.
            frag = (MainActivityTabbed) params[0];
            context = (Context) params[1];
            arf = null;
            if(params.length >= 3)
                arf = (AnsweringRuleFragment) params[2];

            /////-----Get User Answering Rules-----\\\\\
            String mainurl = SNAPApplication.hostname + "/ns-api/"; // The NS API endpoint to call
            String postData = "object=answerrule" + "&action=read";
            postData += "&domain=" + User.getDomain();
            postData += "&user=" + User.getExtension();
            postData += "&format=json";
            JSONArray answeringRuleData = null;

            try {
                // Try to parse the clients json response
                String call = SNAPApplication.getApiData(mainurl, postData, new MutableInteger(-1));
                answeringRuleData = new JSONArray(call);
            } catch (JSONException jsonEx) {
                // An exception will be thrown when the response is not a normal json array.
                System.err.println(context.getString(R.string.no_data_read_get_answering_rules));
            } catch (Exception e) {
                // Write to log
                e.printStackTrace();
                System.err.println(context.getString(R.string.general_exception_dob_get_answering_rules));
            }

            // Null on any failure, which leaves the existing rule list untouched.
            return answeringRuleData;
        }

        @Override
        protected void onPostExecute(JSONArray answeringRules){

            // Parsing the date using SimpleDateFormat
            SimpleDateFormat dated = new SimpleDateFormat("HH:mm");
            SimpleDateFormat timed = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM dd, yyyy");
            SimpleDateFormat simpleDated = new SimpleDateFormat("yyyy-MM-dd");


            // Both arrays are shared by every rule; param is refilled and time reset for each rule
            // below.
            String param[] = new String[6];
            String time[] = new String[7];
            if (answeringRules != null) {
                try {
                    // Cleared only after a non-null response, so a failed read keeps the previous
                    // list.
                    myAnsweringRules.clear();
                    // Loop through response and process each rule
                    for (int i = 0; i < answeringRules.length(); i++) {
                        AnsweringRule tempRule;
                        // Create a JSONObject containing the data for a given rule
                        JSONObject answeringRuleData = answeringRules.getJSONObject(i);
                        JSONArray trd = null;
                        // Only the assignment is conditional. The reset and loop below run for
                        // every rule, so a rule without time_range_data gets no day times.
                        if(answeringRuleData.has("time_range_data"))
                            trd = answeringRuleData.getJSONArray("time_range_data");

                            for(int j = 0; j < time.length; j++)
                                time[j] = null;
                            for(int j = 0; trd != null && j < trd.length(); j++) {
                                JSONObject tempJSON = trd.getJSONObject(j);
                                // A "*" entry is a date range, handled after the rule is built.
                                // Otherwise days indexes time and must be 0–6. Ranges on one day
                                // are joined by newlines, e.g. "09:00 AM to 12:00 PM\n01:00 PM to
                                // 05:00 PM".
                                if(!tempJSON.getString("days").contentEquals("*")) {
                                    String from = tempJSON.getString("tod_from");
                                    String to = tempJSON.getString("tod_to");
                                    Date dfrom = dated.parse(from);
                                    Date dto = dated.parse(to);

                                    if(time[tempJSON.getInt("days")] == null)
                                        time[tempJSON.getInt("days")] = timed.format(dfrom) + " to " + timed.format(dto);
                                    else
                                        time[tempJSON.getInt("days")] += "\n" + timed.format(dfrom) + " to " + timed.format(dto);
                                }
                            }

                        String timeFrame = answeringRuleData.getString("time_frame");

                        // Missing keys become empty strings rather than leftovers from the
                        // previous rule.
                        param[simIndex] = "";
                        param[offlineIndex] = "";
                        param[unansweredIndex] = "";
                        param[busyIndex] = "";
                        param[alwaysIndex] = "";
                        param[onActiveIndex] = "";
                        if (answeringRuleData.has("sim_parameters"))
                            param[simIndex] = answeringRuleData.getString("sim_parameters");
                        if (answeringRuleData.has("fnr_parameters"))
                            param[offlineIndex] = answeringRuleData.getString("fnr_parameters");
                        if (answeringRuleData.has("fna_parameters"))
                            param[unansweredIndex] = answeringRuleData.getString("fna_parameters");
                        if (answeringRuleData.has("fbu_parameters"))
                            param[busyIndex] = answeringRuleData.getString("fbu_parameters");
                        if (answeringRuleData.has("for_parameters"))
                            param[alwaysIndex] = answeringRuleData.getString("for_parameters");
                        if (answeringRuleData.has("foa_parameters"))
                            param[onActiveIndex] = answeringRuleData.getString("foa_parameters");


                        boolean onActive = answeringRuleData.has("active") && answeringRuleData.getBoolean("active");
                        boolean onActiveControl = answeringRuleData.has("foa_control") && answeringRuleData.getString("foa_control").contentEquals("e");
                        // The time frame "*" is shown under the default rule name.
                        String timeFrameName = timeFrame.contentEquals("*") ? context.getString(R.string.answering_rules_default_name) : timeFrame;
                        // The key name for priority comes from a string resource.
                        int priority = answeringRuleData.getInt(context.getString(R.string.answering_rules_priority));
                        boolean isDisabled = answeringRuleData.getString("enable").contentEquals("no");
                        boolean isSimRing = answeringRuleData.has("sim_control") && answeringRuleData.getString("sim_control").contentEquals("e");
                        boolean isOffline = answeringRuleData.has("fnr_control") && answeringRuleData.getString("fnr_control").contentEquals("e");
                        boolean isUnanswered = answeringRuleData.has("fna_control") && answeringRuleData.getString("fna_control").contentEquals("e");
                        boolean isBusy = answeringRuleData.has("fbu_control") && answeringRuleData.getString("fbu_control").contentEquals("e");
                        boolean isForward = answeringRuleData.has("for_control") && answeringRuleData.getString("for_control").contentEquals("e");
                        boolean isScreen = answeringRuleData.has("scr_control") && answeringRuleData.getString("scr_control").contentEquals("e");
                        boolean isDnd = answeringRuleData.has("dnd_control") && answeringRuleData.getString("dnd_control").contentEquals("e");

                        // The constructor adds the rule to myAnsweringRules itself; the reference
                        // is kept only to attach specific dates.
                        tempRule = new AnsweringRule(timeFrameName, priority, isDisabled, onActive, isSimRing, isOffline, isUnanswered, isBusy, isForward, isScreen, isDnd, param, time, onActiveControl);

                        for(int j = 0; trd != null && j < trd.length(); j++) {
                            JSONObject tempJSON = trd.getJSONObject(j);
                            // Date ranges, except those starting at "now", are listed as "from to
                            // to" using the raw strings. A value that fails to parse ends
                            // processing of the response.
                            if(tempJSON.getString("days").contentEquals("*") && !tempJSON.getString("date_from").contentEquals("now")) {
                                String datefrom = tempJSON.getString("date_from");
                                String dateto = tempJSON.getString("date_to");
                                Date dfrom1 = simpleDated.parse(String.format(datefrom));
                                Date dto1 = simpleDated.parse(String.format(dateto));

                                tempRule.specificDates.add(datefrom + " to " + dateto);
                            }
                        }
                    }
                } catch (JSONException jsonEx) {
                    // An exception will be thrown when the response is not a normal json array.
                    jsonEx.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Sorts even when the read failed, so the list always ends up in ascending order.
            Collections.sort(myAnsweringRules);
        }
    }

}
