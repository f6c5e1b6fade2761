/*
 * Fetches, refreshes, forwards and updates or deletes the user's voicemails through the SNAP API,
 * running the network work off the UI thread in AsyncTask subclasses. Each task builds a
 * form-style query string from User's domain and extension and passes it to
 * SNAPApplication.getApiData. The two reading tasks then parse the JSON reply in onPostExecute,
 * turn each keyed entry into a Voicemail, sort VoicemailFragment's static new and saved lists and
 * ask the fragment to redraw. Static fields shared by every task hold the paging state: newStart
 * and savedStart are the next server offsets, and isGetting marks a paged fetch in progress. The
 * reset methods cancel the fragment's stored tasks before clearing the lists, so a cancelled fetch
 * skips onPostExecute and adds nothing afterwards.
 */
package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailHelper {
    private static final String TAG = "VoicemailHelper";

    /**
     * Set true when GetVoicemailTask starts its background work and false at the end of its
     * onPostExecute, so it stays set until the page's entries are in the lists;
     * RefreshVoicemailTask never touches it.
     */
    public static boolean isGetting = false;

    /**
     * Server offsets for the next load-more page of new and saved voicemails; a first load resets
     * the matching one to 0, and GetVoicemailTask's onPostExecute moves it past the rows read.
     */
    static int newStart = 0;
    static int savedStart = 0;
    /**
     * Zeroed by the reset methods; nothing in this class increments them.
     */
    public static int numSaved = 0;
    public static int numNew = 0;
    public static int statusLineGet = 0;
    public static int statusLineDelete = 0;


    /**
     * Loads one page of voicemails of one type, either a first load from offset 0 or a load-more
     * page continuing from the stored offset; objects[0] is not read.
     */
    public static class GetVoicemailTask extends AsyncTask<Object, Void, JSONObject> {
        boolean newVoicemail;
        String type;
        boolean isRefresh;

        @Override
        protected JSONObject doInBackground(Object... objects) throws InvalidParameterException {
            JSONObject result = null;
            // Cleared at the start so that only this request's outcome decides whether the
            // fragment shows an API error.
            VoicemailFragment.apiError = false;
            isGetting = true;
            // objects[1] must be the type string, either "vmail/new" or "vmail/save". objects[2]
            // must be a String, and only "true" makes this a refresh.
            type = (String) objects[1];
            newVoicemail = type.equals("vmail/new");
            isRefresh = ((String) objects[2]).contentEquals("true");

            String message = "";

            message += "object=audio&action=read&format=json&type=" + type;
            message += "&domain=" + User.getDomain();
            message += "&user=" + User.getExtension();

            //add refresh
            if(isRefresh) {
                if(newVoicemail) {
                    message += "&start=" + Integer.toString(newStart);

                } else {
                    message += "&start=" + Integer.toString(savedStart);

                }
                message += "&limit=20";
            } else {
                if (newVoicemail) {
                    newStart = 0;
                } else {
                    savedStart = 0;
                }
                message += "&limit=30";
            }

            try {
                MutableInteger statusCode = new MutableInteger(-1);
                String apiResponse = SNAPApplication.getApiData(User.user.getApiHostName(), message, statusCode);
                // A body of exactly "400" flags an API error; that body is not a JSON object, so
                // the parse then throws and result stays null.
                if (apiResponse.equals("400")) {
                    VoicemailFragment.apiError = true;
                }
                result = new JSONObject(apiResponse);

            } catch (JSONException e) {
                Log.e(TAG, "No data read in getVoicemail task.");
            } catch (Exception e) {
                Log.e(TAG, "No data read in getVoicemail task.");
                e.printStackTrace();
                VoicemailFragment.apiError = true;
            }

            return result;

        }

        /**
         * Runs on the UI thread. A null result makes resultVoice.keys() throw, which the
         * NullPointerException catch below reports as no more voicemails for this type; in every
         * case both lists are then sorted, isGetting is cleared and the fragment is asked to
         * redraw.
         */
        @Override
        protected void onPostExecute(JSONObject resultVoice) {
            try {

                Contact c;
                // Ends up describing only the last entry the loop handled: true if it was built,
                // false if it failed or the loop stopped at the known bottom; it decides whether
                // the offset advances.
                boolean exists = false;
                Iterator<String> voicemailTraverse = resultVoice.keys();

                // Read voicemail objects from the json request
                while (voicemailTraverse.hasNext()) {
                    try {
                        String key = voicemailTraverse.next();
                        JSONObject current = resultVoice.getJSONObject(key);

                        // On a load-more page the key is compared with the index of the final
                        // element of the list for this type. If that list is empty, get(-1) throws
                        // and the inner catch skips this key with exists false.
                        if(isRefresh && key.contentEquals(type.contentEquals("vmail/new") ? VoicemailFragment.newVoicemails.get(VoicemailFragment.newVoicemails.size() -1).index : VoicemailFragment.savedVoicemails.get(VoicemailFragment.savedVoicemails.size() - 1).index)) {
                            //we are at bottom stop loading
                            exists = false;
                            break;
                        }

                        String recordTime = "";
                        // Missing name, caller and time fields default to empty strings, but
                        // "length" and "remotepath" are read with getString below, so an entry
                        // lacking either throws and is skipped.
                        String fromName = current.has("FromName") ? current.getString("FromName") : "";
                        String fromUser = current.has("FromUser") ? current.getString("FromUser") : "";
                        recordTime = current.has("RecordTime") ? current.getString("RecordTime") : "";
                        String transcription = "";
                        if (current.has("transcription")) {
                            transcription = current.getString("transcription");
                        }

                        // use the name of a matching server contact if there is one
                        if (ServerContact.serverContacts != null) {
                            // Formatting is stripped from the caller number before matching; an
                            // empty number never matches, and the first server contact holding the
                            // number supplies the displayed name.
                            String shortfromUser = FormatPhoneNumber.removeFormat(fromUser);
                            for (Iterator<Contact> contactItr = ServerContact.serverContacts.iterator(); contactItr.hasNext(); ) {
                                c = contactItr.next();
                                if (!"".equals(shortfromUser) && c.hasNumber(shortfromUser)) {
                                    fromName = c.getWholeName();
                                    break;
                                }
                            }
                        }
                        // The reference is not kept here; the constructor receives the type, the
                        // JSON key as index and the refresh flag.
                        new Voicemail(fromName, recordTime, current.getString("length"), current.getString("remotepath"), fromUser, transcription, type, key, isRefresh);

                        exists = true;
                    } catch (JSONException jE) {
                        jE.printStackTrace();
                        exists = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        exists = false;
                    }
                }

                // Traced: a first load of new voicemails takes newStart from 0 to 31; the next
                // load-more page requests start=31 and, if its last entry was built, moves
                // newStart to 52.
                if(isRefresh && exists) {
                    //don't increment when the last entry wasn't loaded
                    if(newVoicemail) {
                        newStart += 21;
                    } else {
                        savedStart += 21;
                    }

                } else if (!isRefresh) {
                    if(newVoicemail) {
                        newStart += 31;
                    } else {
                        savedStart += 31;

                    }
                }


            } catch (NullPointerException npE) {
                /* A null object in the result data should mean that there are no
                 * voicemails available */
                Log.i(TAG, "The object is null, do whatever to display 'no voicemails'");
                // Only a null resultVoice reaches this catch, since every exception thrown while
                // handling an entry is caught inside the loop.
                if(newVoicemail) {
                    VoicemailFragment.noMoreNewVoicemails();
                } else {
                    VoicemailFragment.noMoreSavedVoicemails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both lists are sorted whatever the type; for either expected type the two onUpdate
            // calls pass true once and false once, so both lists redraw.
            Collections.sort(VoicemailFragment.newVoicemails);
            Collections.sort(VoicemailFragment.savedVoicemails);
            isGetting = false;
            VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
            VoicemailFragment.onUpdate(type.contentEquals("vmail/save"));

        }
    }

    /**
     * Re-reads the first page with no start or limit, so the server's default page size applies,
     * and adds only entries missing from the list for this type; objects[1] is the type and the
     * paging offsets are left unchanged.
     */
    public static class RefreshVoicemailTask extends AsyncTask<Object, Void, JSONObject> {
        boolean newVoicemail;
        String type;

        @Override
        protected JSONObject doInBackground(Object... objects) throws InvalidParameterException {
            JSONObject result = null;
            VoicemailFragment.apiError = false;
            type = (String) objects[1];
            newVoicemail = type.equals("vmail/new");

            String message = "";

            message += "object=audio&action=read&format=json&type=" + type;
            message += "&domain=" + User.getDomain();
            message += "&user=" + User.getExtension();

            try {
                MutableInteger statusCode = new MutableInteger(-1);
                String apiResponse = SNAPApplication.getApiData(User.user.getApiHostName(), message, statusCode);
                if (apiResponse.equals("400")) {
                    VoicemailFragment.apiError = true;
                }
                // On any failure result stays null; unlike GetVoicemailTask, apiError is set only
                // for the "400" body.
                result = new JSONObject(apiResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(JSONObject resultVoice) {
            String recordTime;
            String fromName;
            String fromUser;
            String transcription;
            boolean exists;
            Voicemail temp;
            // A null result still asks the fragment to redraw; for a saved type the argument is
            // false.
            if(resultVoice == null) {
                VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
                return;
            }
            try {
                Iterator<String> voicemailTraverse = resultVoice.keys();

                while (voicemailTraverse.hasNext()) {
                    try {
                        String key = voicemailTraverse.next();
                        JSONObject current = resultVoice.getJSONObject(key);
                        recordTime = "";
                        fromName = "";
                        fromUser = "";
                        transcription = "";
                        exists = false;

                        if (current.has("FromName"))
                            fromName = current.getString("FromName");

                        if (current.has("FromUser"))
                            fromUser = current.getString("FromUser");

                        if (current.has("RecordTime"))
                            recordTime = current.getString("RecordTime");

                        if (current.has("transcription")) {
                            transcription = current.getString("transcription");
                        }

                        //check for duplicates
                        if(type.contentEquals("vmail/new")) {
                            // An entry counts as present when a stored voicemail has equal
                            // recordTime and fromName; the JSON key plays no part, and this task
                            // does no contact-name lookup, so fromName is the raw FromName.
                            for(Iterator<Voicemail> voicemailIterator = VoicemailFragment.newVoicemails.iterator(); voicemailIterator.hasNext();) {
                                temp = voicemailIterator.next();
                                if(recordTime.equals(temp.recordTime)
                                        && fromName.equals(temp.fromName)) {
                                    exists = true;
                                }
                            }
                        } else {
                            for(Iterator<Voicemail> voicemailIterator = VoicemailFragment.savedVoicemails.iterator(); voicemailIterator.hasNext();) {
                                temp = voicemailIterator.next();
                                if(recordTime.equals(temp.recordTime)
                                        && fromName.equals(temp.fromName)) {
                                    exists = true;
                                }
                            }
                        }
                        if (!exists) {
                            // New entries are built with the refresh flag true, as load-more pages
                            // are.
                            new Voicemail(fromName, recordTime, current.getString("length"), current.getString("remotepath"), fromUser, transcription, type, key, true);

                        }
                    } catch (JSONException jE) {
                        jE.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } catch(Exception npE) {
                npE.printStackTrace();
            }
            // Only the list for this type is sorted; onUpdate receives true for new and false for
            // saved.
            if(newVoicemail) {
                Collections.sort(VoicemailFragment.newVoicemails);
                VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
            } else {
                Collections.sort(VoicemailFragment.savedVoicemails);
                VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
            }

        }
    }

    /**
     * Forwards one voicemail: objects[0] is the Voicemail, objects[1] the destination placed in
     * forward=, and objects[2] the list type; the API reply is discarded.
     */
    public static class ForwardVoicemailTask extends AsyncTask<Object, Void, Void> {
        Voicemail voicemail;
        String forwardTo = "";
        String type = "vmail/";
        String newVoicemail = "";

        @Override
        protected Void doInBackground(Object... objects) throws InvalidParameterException {
            voicemail = (Voicemail) objects[0];
            forwardTo = (String) objects[1];
            newVoicemail = (String) objects[2];
            String message = "";

            message += "format=json" + "&object=audio&action=update";
            message += "&owner_domain=" + User.getDomain();
            message += "&index=" + voicemail.index;
            message += "&owner=" + User.getExtension();


            // Both the short "new" and the full "vmail/new" select the new folder; every other
            // value selects vmail/save.
            if (newVoicemail.equals("new") || (newVoicemail.equals(type + "new"))) {
                message += "&type=" + type + "new";
            } else {
                message += "&type=" + type + "save";
            }
            message += "&forward=" + forwardTo;

            try {
                MutableInteger statusCode = new MutableInteger(-1);
                SNAPApplication.getApiData(User.user.getApiHostName(), message, statusCode);
            } catch (Exception e) {
                // A failure only prints a localized message and the stack trace; the caller gets
                // no signal.
                System.err.println(AndroidSoftphone.androidSoftphone.getApplicationContext().getString(R.string.general_exception_forward_voicemail));
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Sends one update or delete request for a voicemail, identified by its index: objects[1]
     * becomes the action value and objects[2] the type, and the reply and status code are ignored.
     */
    public static class UpdateDeleteVoicemailTask extends AsyncTask<Object, Void, Void> {
        Voicemail voicemail;
        String typeUD = "";
        String type;

        @Override
        protected Void doInBackground(Object... objects) throws InvalidParameterException {
            voicemail = (Voicemail) objects[0];
            typeUD = (String) objects[1];
            type = (String) objects[2];
            String message = "";

            // Unlike the other requests, no format parameter is sent here.
            message += "object=audio&action=" + typeUD + "&type=" + type;
            message += "&owner_domain=" + User.getDomain();
            message += "&owner=" + User.getExtension();
            message += "&index=" + voicemail.index;

            try {
                MutableInteger statusCode = new MutableInteger(-1);
                SNAPApplication.getApiData(User.user.getApiHostName(), message, statusCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Cancels every stored fetch task first; cancel(true) interrupts a running background thread
     * and makes AsyncTask skip onPostExecute, so a late reply cannot refill the lists after they
     * are cleared. The paging offsets are not reset here.
     */
    public static void resetVoicemailHelper() {
        if(VoicemailFragment.getNewVoicemailsTask != null) {
            VoicemailFragment.getNewVoicemailsTask.cancel(true);
        }

        if(VoicemailFragment.getSavedVoicemailsTask != null) {
            VoicemailFragment.getSavedVoicemailsTask.cancel(true);
        }

        if(VoicemailFragment.refreshNewVoicemailsTask != null) {
            VoicemailFragment.refreshNewVoicemailsTask.cancel(true);
        }

        if(VoicemailFragment.refreshSavedVoicemailsTask != null) {
            VoicemailFragment.refreshSavedVoicemailsTask.cancel(true);
        }

        VoicemailFragment.newVoicemails.clear();
        VoicemailFragment.savedVoicemails.clear();

        numSaved = 0;
        numNew = 0;

        VoicemailFragment.onUpdateCleanup();
    }

    /**
     * Same steps as resetVoicemailHelper for new voicemails only, ending with onUpdate(true) so
     * the emptied list redraws.
     */
    public static void resetNewVoicemail() {
        if(VoicemailFragment.getNewVoicemailsTask != null) {
            VoicemailFragment.getNewVoicemailsTask.cancel(true);
        }
        if(VoicemailFragment.refreshNewVoicemailsTask != null) {
            VoicemailFragment.refreshNewVoicemailsTask.cancel(true);
        }

        numNew = 0;
        VoicemailFragment.newVoicemails.clear();
        VoicemailFragment.onUpdate(true);
    }

    /**
     * Mirror of resetNewVoicemail for saved voicemails, ending with onUpdate(false).
     */
    public static void resetSavedVoicemail() {
        if(VoicemailFragment.getSavedVoicemailsTask != null) {
            VoicemailFragment.getSavedVoicemailsTask.cancel(true);
        }
        if(VoicemailFragment.refreshSavedVoicemailsTask != null) {
            VoicemailFragment.refreshSavedVoicemailsTask.cancel(true);
        }

        numSaved = 0;
        VoicemailFragment.savedVoicemails.clear();
        VoicemailFragment.onUpdate(false);
    }
}
