/*
 * Records a named voice greeting, lets the user replay it, and then uploads it or discards it to
 * record again. A single round button drives a small state machine held in three flags: the first
 * tap starts recording, the second stops it and shows the length and the redo/save bar, and later
 * taps toggle playback. Redo resets the flags and releases the recording. Save uploads on a
 * background thread behind a modal progress dialog and then leaves the screen. The public static
 * unsavedGreeting flag is raised when recording starts and lowered on redo or save, so it is
 * visible beyond this instance.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.Greeting;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Fragment that allows the user to record a new Greeting and then upload it to the server
 */
public class AddGreetingFragment extends Fragment{
    public static final String TAG = "AddGreetingFragment";
    public static boolean unsavedGreeting = false;
    protected Tracker mTracker;
    Greeting greeting;
    private ImageView recordIcon;
    private TextView recordText;
    private TextView recordingDuration;
    /**
     * recording and finished together give the phase: neither set means idle, recording means
     * capturing, and finished means a take exists; playing only matters once finished is set.
     */
    private boolean recording = false;
    private boolean finished = false;
    private boolean playing = false;
    private EditText greetingName;
    ProgressDialog pd;
    private CircleImageView fab;
    private LinearLayout bottomBar;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A fresh Greeting is made for each fragment, and its recorder is prepared here, before
        // the view and its button exist.
        greeting = new Greeting("New Greeting", -1);
        greeting.setupRecorder(getContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_new_greeting));

        View view = inflater.inflate(R.layout.fragment_new_greeting, container, false);
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        // Send a screen view.
        Log.i(TAG, "Setting screen name: Add Greeting");
        mTracker.setScreenName("Add Greeting Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        recordIcon = (ImageView) view.findViewById(R.id.greetings_recording_icon);
        recordText = (TextView) view.findViewById(R.id.greeting_record_text);
        recordingDuration = (TextView) view.findViewById(R.id.greeting_recording_duration);

        greetingName = (EditText) view.findViewById(R.id.greeting_name);

        setupBottomBar(view);
        fab = (CircleImageView) view.findViewById(R.id.greetings_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGreetingOnClick(v);
            }
        });
        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        // requestFocus returns true only when the name field took focus; the soft keyboard is then
        // forced open so the name can be typed first.
        if (greetingName.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(greetingName, InputMethodManager.SHOW_FORCED);
        }
    }

    private void addGreetingOnClick(View v){
        // An empty name blocks every tap, including stop and playback, so a name must be present
        // before recording begins; a name of only spaces is not empty and passes.
        if ("".equals(greetingName.getText().toString())) {
            Toast.makeText(getContext(), getContext().getString(R.string.must_name_new_greeting), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!finished){
            if(!recording){
                try {
                    greeting.startRecord();
                    recordText.setText(R.string.recording);
                    recordIcon.setImageResource(R.drawable.ic_stop_white_48dp);
                    unsavedGreeting = true;
                    recording = true;
                    finished = false;
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
            }else{
                greeting.stopRecord();
                recording = false;
                finished = true;
                recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                recordText.setText(R.string.greeting_sound_good);
                recordingDuration.setVisibility(View.VISIBLE);
                // The length and the bar holding redo and save appear only after recording stops.
                recordingDuration.setText(greeting.getLength());
                bottomBar.setVisibility(View.VISIBLE);
            }
        }else{
            if(!playing){
                recordIcon.setImageResource(R.drawable.ic_stop_white_48dp);
                // The completion listener resets the icon and the flag when the clip ends on its
                // own, so the next tap replays instead of pausing.
                greeting.playbackRecording().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                        playing = false;
                    }
                });
                playing = true;
            }else{
                recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                // Tapping during playback pauses and clears playing, so the next tap goes through
                // playbackRecording again.
                greeting.pauseRecording();
                playing = false;
            }
        }
    }

    private void setupBottomBar(View view){
        bottomBar = (LinearLayout) view.findViewById(R.id.greeting_new_bottom_bar);
        Button redo = (Button) view.findViewById(R.id.new_greeting_redo_button);
        Button save = (Button) view.findViewById(R.id.new_greeting_save_button);

        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redo returns to the idle state, releases the take and hides the duration and
                // bottom bar; the typed name is kept.
                unsavedGreeting = false;
                recording = false;
                finished = false;
                playing = false;
                recordIcon.setImageResource(R.drawable.ic_mic_white_48dp);
                recordText.setText(R.string.touch_to_record);
                greeting.release();
                recordingDuration.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd = new ProgressDialog(getActivity());
                pd.setMessage(getActivity().getString(R.string.uploading_greeting));
                pd.setIndeterminate(true);
                // The dialog cannot be cancelled, so the user stays on this screen until the
                // upload task reports back.
                pd.setCancelable(false);
                pd.show();
                unsavedGreeting = false;
                // The name is read here on the UI thread and captured as final for the background
                // task, so the EditText is never touched off the main thread.
                final String name = greetingName.getText().toString();
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the UI thread; the analytics event is sent right after this
                        // call no matter what it returned.
                        SNAPApplication.saveGreetingToServer(name, "upload", "", true, getContext());


                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Greetings")
                                .setAction("Added to Server")
                                .build());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pd.dismiss();
                        Toast.makeText(AddGreetingFragment.this.getActivity(), AddGreetingFragment.this.getActivity().getString(R.string.uploaded_greeting), Toast.LENGTH_SHORT).show();
                        // After the dialog is dismissed and the toast is shown, a simulated back
                        // press leaves this screen.
                        AddGreetingFragment.this.getActivity().onBackPressed();
                    }
                };
                task.execute();
            }
        });
    }
}
