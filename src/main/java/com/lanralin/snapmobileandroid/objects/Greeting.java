/*
 * Models one voicemail greeting and also drives recording and playback of a new one.
 * GetGreetingsTask reads the user's greetings from the server, builds a Greeting for each entry,
 * and appends them to the static myGreetings. It stores the highest index in maxGreetingIndex,
 * sorts the list by index and calls GreetingsFragment.onUpdate. For recording, call setupRecorder
 * first, because startRecord, stopRecord and playbackRecording all use the WavFormatHelper it
 * creates. stopRecord turns the elapsed time into an "mm:ss" length, and release frees the player.
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.utilities.helpers.WavFormatHelper;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Greeting implements Comparable<Greeting> {
    private static final String TAG = "Greeting";

    /**
     * The task appends to this list and never clears it.
     */
    public static ArrayList<Greeting> myGreetings = new ArrayList<>();

    /**
     * length is an "mm:ss" string when set by stopRecord; server values are kept as received.
     */
    String name, fileDate, length, remotePath, filename;
    int index;
    boolean defaultGreeting;

    public static final String greetingFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_new_greeting.wav";
    /**
     * Reset to 0 at the start of each fetch and set only after the whole reply has been parsed.
     */
    public static int maxGreetingIndex = 0;



    //GREETING RECORDING
    private MediaRecorder greetingRecorder  = null;
    /**
     * Kept between calls so that pause and resume act on the same player; release sets it back to
     * null.
     */
    private MediaPlayer greetingPlayer   = null;
    /**
     * Set by startRecord and read by stopRecord to measure the recording.
     */
    long startTime;
    WavFormatHelper wavFormatHelper = null;



    public Greeting(String name, int index) {
        this.name = name;
        this.index = index;
        this.defaultGreeting = false;
    }

    public String getName() {
        return this.name;
    }
    public int getIndex() { return this.index; }
    public String getFilename() { return this.filename; }
    public String getLength() { return this.length; }
    public String getFileDate() { return this.fileDate; }
    public String getRemotePath() { return this.remotePath; }

    public void setName(String name) {
        this.name = name;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public void setDefaultGreeting(boolean b) {
        this.defaultGreeting = b;
    }
    public void setLength(String length) { this.length = length; }
    public void setFileDate(String fileDate) { this.fileDate = fileDate; }

    /**
     * Stored without further decoding.
     */
    public void setRemotePath(String path) {
        // Removes every "amp;" so that "&amp;" becomes "&". For example, "a?x=1&amp;y=2" becomes
        // "a?x=1&y=2".
        this.remotePath = path.replace("amp;","");
    }
    public boolean isDefaultGreeting() {
        return this.defaultGreeting;
    }

    /**
     * Orders greetings by ascending index, so indexes 3, 1, 2 sort to 1, 2, 3. Equal indexes
     * compare as 0.
     */
    @Override
    public int compareTo(Greeting g) {
        if (this.index>g.index)return +1;
        else if (this.index==g.index)return 0;
        else return -1;
    }

    /**
     * Must run before startRecord, stopRecord or playbackRecording, which dereference
     * wavFormatHelper.
     */
    public void setupRecorder(Context context){
        //CREATE NEW WAVHELPER OBJECT TO HANDLE RECORDING
        wavFormatHelper = new WavFormatHelper(context);
    }


    public void startRecord() throws IllegalStateException, IOException {
        startTime = System.currentTimeMillis();
        wavFormatHelper.startRecording();

    }

    /**
     * Minutes are taken modulo 60 and seconds modulo 60. For example, 125000 ms gives 2 minutes
     * and 5 seconds, so "02:05". A recording of 61 minutes shows "01:00".
     */
    public void stopRecord() {
        long timeInMills = System.currentTimeMillis() - startTime;
        //TO SET LENGTH
        length = String.format("%02d:%02d",

                TimeUnit.MILLISECONDS.toMinutes(timeInMills)%
                        TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(timeInMills) %
                        TimeUnit.MINUTES.toSeconds(1));
        // The helper is stopped after the elapsed time is taken, so stopping does not count toward
        // the length.
        wavFormatHelper.stopRecording();
    }

    /**
     * The first call creates, prepares and starts a player on the recorded file. Later calls
     * resume it only when it is not playing. After an IOException, the player is released and
     * returned but not kept, so the next call builds a fresh one.
     */
    public MediaPlayer playbackRecording(){
        if (greetingPlayer == null) {
            greetingPlayer = new MediaPlayer();
            try {
                greetingPlayer.setDataSource(wavFormatHelper.getFilename());
                greetingPlayer.prepare();
                greetingPlayer.start();

            } catch (IOException e) {
                System.err.println("prepare() failed in playback recording");
                greetingPlayer.release();
                MediaPlayer failedPlayer = greetingPlayer;
                greetingPlayer = null;
                return failedPlayer;
            }
        } else if (!greetingPlayer.isPlaying()) {
            greetingPlayer.start();
        }
        return greetingPlayer;
    }

    /**
     * Does nothing before the first playback or after release.
     */
    public void pauseRecording(){
        if (greetingPlayer != null) {
            greetingPlayer.pause();
        }
    }

    /**
     * Both references are nulled, so the next playbackRecording builds a new player.
     */
    public void release() {
        if (greetingRecorder != null) {
            greetingRecorder.release();
            greetingRecorder = null;
        }

        if (greetingPlayer != null) {
            greetingPlayer.release();
            greetingPlayer = null;
        }
    }


    public static class GetGreetingsTask extends AsyncTask< Object, Void, JSONObject > {
        GreetingsFragment frag;
        Context context;

        public GetGreetingsTask() {}

        @Override
        protected JSONObject doInBackground( Object... params ) throws InvalidParameterException {
            JSONObject json;
            frag = (GreetingsFragment)params[0];
            context = (Context)params[1];

            // May return null; onPostExecute handles that by skipping the parse.
            json = SNAPApplication.getApiJSONObjectData(
                    "audio",
                    "read",
                    "user=" + User.getExtension() + "&domain=" + User.getDomain() + "&type=greeting&format=json" );

            return json;
        }

        @Override
        protected void onPostExecute( JSONObject result ) {
            int max = 0;
            maxGreetingIndex = 0;
            if ( result != null ) {
                try {
                    // Each value in the reply is one greeting object; the keys themselves are not
                    // used.
                    Iterator keys = result.keys();

                    while (keys.hasNext()) {
                        String key = (String)keys.next();
                        JSONObject jgreet = result.getJSONObject( key );
                        String name = jgreet.getString( "moh_script" );
                        String filename = jgreet.getString( "filename" );
                        // The index is parsed as an int. A non-numeric value raises
                        // NumberFormatException, which the JSONException catch below does not
                        // handle.
                        String index = jgreet.getString( "index" );
                        String length = jgreet.getString( "length" );
                        String fileDate = jgreet.getString( "filedate" );
                        String remotePath = jgreet.getString( "remotepath" );

                        //Get max greeting index
                        int i = Integer.parseInt(index);
                        if(i > max){
                            max = i;
                        }

                        //Display filename if no MOH script exists
                        if (name == null || name.length() == 0)
                            name = filename;

                        Greeting greeting = new Greeting( name, Integer.parseInt( index ) );
                        greeting.setFileDate(fileDate);
                        greeting.setLength(length);
                        greeting.setRemotePath(remotePath);
                        // Marks the greeting whose index equals
                        // SNAPApplication.DefaultGreetingIndex.
                        if ( Integer.parseInt( index ) == SNAPApplication.DefaultGreetingIndex ) {
                            greeting.setDefaultGreeting( true );
                        }
                        myGreetings.add( greeting );
                    }

                    // Reached only if every entry parsed. After a JSON error, maxGreetingIndex
                    // stays 0 while the greetings added so far remain in myGreetings.
                    maxGreetingIndex = max;
                } catch ( JSONException e ) {
                    // The context is used only to look up this error message.
                    System.err.println( context.getString( R.string.general_exception_pe_get_answering_rules ) );
                }
            }

            // Also runs when result is null, so the existing list is sorted and the fragment is
            // still notified.
            Collections.sort(myGreetings);
            frag.onUpdate();
        }
    }
}
