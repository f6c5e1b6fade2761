/*
 * Drives a list of voicemail greetings in which each row expands to one child panel with a player,
 * a seek bar and "select" and "delete" actions. Binding a child panel resets the shared play-state
 * flags, rebinds the static views and prepares one static MediaPlayer for that greeting's remote
 * file. When the player is ready, the seek bar is revealed. Pressing play starts the player plus a
 * polling thread, which sends positions through a static Handler that redraws the time and the
 * bar. Select and delete confirm in a dialog, then call the server off the main thread and refresh
 * the owning fragment.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.objects.Greeting;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.uicomponents.AnimatedExpandableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GreetingAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private static final String TAG = "GreetingAdapter";

    private final Context context;

    /**
     * One player shared by every adapter instance; each constructor releases the previous one, so
     * only the newest adapter can play.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Static so the static handler can update whichever child panel was bound last.
     */
    private static TextView currentTime;
    private TextView totalTime;
    private static SeekBar seekBar;

    private ImageView playButton;

    private ProgressBar progressBar;

    private RelativeLayout seekBarLayout;

    /**
     * Holds the greeting length in seconds while a child is bound, then the player's length in
     * milliseconds once it is prepared.
     */
    static int duration;
    /**
     * Share of the track the seek bar has advanced to, 0 to 100; the handler adds one per update
     * and the drag handler recomputes it.
     */
    static int percent;

    private GreetingsFragment greetingsFragment;

    public Thread thread;

    /**
     * True once the user has pressed play or dragged the bar; if set before preparation finishes,
     * onPrepared starts playback automatically.
     */
    boolean initialPlayButtonPress = false;
    /**
     * Loop flag for the polling thread; cleared on an error so the loop ends.
     */
    boolean threadIsRunning = false;
    /**
     * Set by onPrepared; play, seek and drag are ignored until the source is ready.
     */
    boolean isBuffered = false;
    boolean isPaused = false;
    boolean isPlay = true;

    public boolean completed = false;

    private final ArrayList<Greeting> data;

    private LayoutInflater inflater;

    public GreetingAdapter(Context context, GreetingsFragment greetingsFragment, ArrayList<Greeting> greetings) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.greetingsFragment = greetingsFragment;
        this.data = greetings;
        this.context = context;

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // A fresh player is needed because the old one was released above and can no longer be
        // used.
        mediaPlayer = new MediaPlayer();
    }

    public List<Greeting> getData() {
        return data;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public Greeting getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Greeting getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the greeting object's hashCode, which is what hasStableIds relies on.
        return data.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        GroupHolder groupHolder;
        if (view == null) {

            view = inflater.inflate(R.layout.item_greeting, parent, false);

            groupHolder = new GroupHolder();
            groupHolder.name = (TextView) view.findViewById(R.id.greeting_title);
            groupHolder.selected = (ImageView) view.findViewById(R.id.greeting_selected);

            view.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) view.getTag();
        }

        // The check mark is shown only on the greeting flagged as default and tinted with the fade
        // colour; INVISIBLE rather than GONE keeps the row layout the same.
        Greeting greeting = data.get(groupPosition);
        groupHolder.name.setText(greeting.getName());
        if (greeting.isDefaultGreeting()) {
            groupHolder.selected.setVisibility(View.VISIBLE);
            groupHolder.selected.setColorFilter(ContextCompat.getColor(context, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        } else
            groupHolder.selected.setVisibility(View.INVISIBLE);
        groupHolder.selected.setTag(groupPosition);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildHolder childHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_greeting_sub, parent, false);

            childHolder = new ChildHolder();
            childHolder.selectText = (TextView) view.findViewById(R.id.item_greeting_sub_select_text);
            childHolder.deleteText = (TextView) view.findViewById(R.id.item_greeting_sub_delete_text);

            view.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) view.getTag();
        }

        final Greeting greeting = data.get(groupPosition);
        // Seconds from the greeting record; this is a placeholder until onPrepared replaces it
        // with milliseconds.
        duration = Integer.parseInt(greeting.getLength());

        // The group position is stored on both actions so the shared click listeners know which
        // greeting was tapped.
        childHolder.selectText.setTag(groupPosition);
        childHolder.deleteText.setTag(groupPosition);

        //Initialization
        currentTime = (TextView) view.findViewById(R.id.greeting_current_time);
        totalTime = (TextView) view.findViewById(R.id.greeting_total_time);
        progressBar = (ProgressBar) view.findViewById(R.id.seekbarProgressBar);
        seekBarLayout = (RelativeLayout) view.findViewById(R.id.item_greeting_sub_play_layout);
        seekBar = (SeekBar) view.findViewById(R.id.greeting_seek_bar);
        playButton = (ImageView) view.findViewById(R.id.greeting_play);

        // Every bind starts a fresh play session for this child, because the player is reset for
        // the new greeting below.
        initialPlayButtonPress = false;
        threadIsRunning = false;
        isBuffered = false;
        isPaused = false;
        isPlay = true;
        completed = false;
        percent = 0;

        // The spinner shows and the bar stays hidden until onPrepared swaps them.
        progressBar.setVisibility(View.VISIBLE);
        seekBarLayout.setVisibility(View.INVISIBLE);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress updates from the handler also fire this listener, so only
                // user drags on a prepared source are acted on.
                if (!fromUser || !isBuffered) {
                    return;
                }
                // A drag before any play press starts and pauses the player, and the button then
                // shows "paused", so a later release or play press is treated as an already begun
                // session.
                if (!initialPlayButtonPress) {
                    mediaPlayer.start();
                    mediaPlayer.pause();
                    initialPlayButtonPress = true;
                    playButton.setImageResource(R.drawable.paused);

                }
                mediaPlayer.seekTo(seekBar.getProgress());
                if (duration != 0) {
                    // Keeps the handler's percent counter in step with the drag, for example 15000
                    // ms into a 30000 ms track gives 50.
                    percent = (progress * 100) / duration;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The player is held still while the thumb moves and resumed or left paused on
                // release.
                if (initialPlayButtonPress) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback resumes only if it was running before the drag; a paused session stays
                // paused, and a session that never started snaps back to zero.
                if (initialPlayButtonPress && isBuffered && !isPaused) {
                    MainActivityTabbed.vmailOrGreetingPlaying = true;
                    mediaPlayer.start();
                    startThread();
                } else if (initialPlayButtonPress && isBuffered && isPaused) {
                } else {
                    seekBar.setProgress(0);
                }
            }
        });

        int time = Integer.parseInt(greeting.getLength());
        // For example, 75 seconds gives 15 and shows "1:15", while 65 seconds gives 5, is padded
        // to "05" and shows "1:05".
        int inSeconds = time % 60;
        String seconds;

        if (inSeconds < 10) {
            seconds = "0" + inSeconds;
        } else {
            seconds = Integer.toString(inSeconds);
        }
        currentTime.setText("0:00");
        totalTime.setText((time / 60) + ":" + seconds);

        // The button must be wired before the player is prepared, because onPrepared checks the
        // press flag the button sets.
        setupPlayButton();
        setupMediaPlayer(greeting);

        childHolder.selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptSelect((Integer) view.getTag());
            }
        });

        childHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptDelete((Integer) view.getTag());
            }
        });

        return view;
    }

    private void setupPlayButton() {
        playButton.setImageResource(R.drawable.play);
        seekBar.setProgress(0);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first branch pauses a running session; every other state, whether paused,
                // unstarted, unbuffered or completed, falls to the play branch.
                if (!isPaused && initialPlayButtonPress && isBuffered && !completed) {
                    playButton.setImageResource(R.drawable.play);
                    isPaused = true;

                    MainActivityTabbed.vmailOrGreetingPlaying = false;
                    mediaPlayer.pause();

                } else {
                    // Within the play branch this test holds only after completion, so a resume
                    // from pause keeps its position while a finished track restarts from zero.
                    if ((initialPlayButtonPress && isBuffered && !isPaused) || completed) {
                        mediaPlayer.seekTo(0);
                        seekBar.setProgress(0);
                        percent = 0;
                    }

                    // If preparation has not finished yet, only the flags below are set, and
                    // onPrepared starts playback when ready.
                    if (isBuffered) {
                        playButton.setImageResource(R.drawable.paused);

                        AndroidSoftphone.androidSoftphone.requestAudioFocus();

                        mediaPlayer.start();
                        MainActivityTabbed.vmailOrGreetingPlaying = true;

                        startThread();
                    }

                    isPaused = false;
                    completed = false;
                    // Marks the session as begun even when not buffered, which lets onPrepared
                    // autostart.
                    initialPlayButtonPress = true;
                }
            }
        });
    }

    private void startThread() {
        // Only one polling thread runs at a time; onCompletion and deleteGreeting clear the field
        // so the next play can start a new one.
        if (thread == null) {
            // The player is captured so the loop can tell when a newer adapter has swapped the
            // static instance.
            final MediaPlayer player = mediaPlayer;
            thread = new Thread(new Runnable() {
                public void run() {
                    threadIsRunning = true;

                    // A newer adapter releases and replaces the player, which then never
                    // completes, so this thread ends with it.
                    while (threadIsRunning && !completed && player == mediaPlayer) {
                        float currentPostion = 0;
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                currentPostion = mediaPlayer.getCurrentPosition();
                            } else if (mediaPlayer == null) {
                                MainActivityTabbed.vmailOrGreetingPlaying = false;
                                thread.interrupt();
                            }
                            // A position is posted only once playback reaches the percent already
                            // drawn, for example 9000 ms of 30000 ms is 30, so with percent at 30
                            // an update is sent and the bar moves to 31 percent.
                            if (duration != 0 && ((100 * currentPostion) / duration) >= percent) {
                                //update ProgressBar
                                sendMessage(currentPostion);
                            }
                            if (duration != 0) {
                                // Each sleep is one percent of the track, for example 300 ms for a
                                // 30000 ms greeting, matching the handler's one-percent step.
                                Thread.sleep(duration / 100);
                            } else {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            // If the field already holds a different thread, a newer poller has
                            // taken over, so this one quits without touching the shared flags.
                            if (thread != null && thread != Thread.currentThread()) {
                                break;
                            }
                            threadIsRunning = false;
                            MainActivityTabbed.vmailOrGreetingPlaying = false;
                            if (thread != null) {
                                thread.interrupt();
                            }
                            Log.e(TAG, " Interrupted Exception: " + e.getMessage());
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            threadIsRunning = false;
                            MainActivityTabbed.vmailOrGreetingPlaying = false;
                            if (thread != null) {
                                thread.interrupt();
                            }
                            Log.e(TAG, " Illegal State Exception: " + e.getMessage());
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            threadIsRunning = false;
                            MainActivityTabbed.vmailOrGreetingPlaying = false;
                            if (thread != null) {
                                thread.interrupt();
                            }
                            Log.e(TAG, " Null Pointer Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                // The position in milliseconds travels in the message's what field, which
                // truncates it to whole milliseconds.
                private void sendMessage(float currentPosition) {
                    Message msg = Message.obtain();
                    msg.what = (int) currentPosition;
                    mHandler.sendMessage(msg);
                }
            });

            MainActivityTabbed.vmailOrGreetingPlaying = true;

            thread.start();
        }
    }

    private void setupMediaPlayer(Greeting greeting) {

        // With no call lines in use, the greeting is routed to the speaker before playback.
        if (IVService.getInstavoipMgr().linesInUseCount() == 0)
            EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Speaker));

        // reset is required before setDataSource because the shared player may still hold the
        // previous greeting's source.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(greeting.getRemotePath());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.prepareAsync();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                progressBar.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.VISIBLE);
                // Replaces the seconds value with milliseconds, which the seek bar, thread timing
                // and handler all rely on.
                duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                isBuffered = true;
                if (initialPlayButtonPress) {
                    playButton.setImageResource(R.drawable.paused);
                    mediaPlayer.start();
                    startThread();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The completed flag ends the polling loop and makes the next play press rewind;
                // clearing the thread field lets a new poller start.
                playButton.setImageResource(R.drawable.play);
                completed = true;
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }
            }
        });
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Every greeting has exactly one child, its player and action panel.
        return 1;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupHolder {
        TextView name;
        ImageView selected;
    }

    private static class ChildHolder {
        TextView selectText;
        TextView deleteText;
    }

    private void promptDelete(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_greeting);
        builder.setMessage(R.string.delete_greeting_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteGreeting(index);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    private void promptSelect(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.set_active_greeting);
        builder.setMessage(R.string.set_active_greeting_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectGreeting(index);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * The default flag is changed on the shared greeting list and the fragment refreshed first, so
     * the check mark moves before the server call finishes.
     */
    private void selectGreeting(int index) {
        final Greeting tmp = data.get(index);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The server update identifies the subscriber as extension@domain and passes the
                // chosen greeting index.
                SNAPApplication.getApiData("subscriber", "update", "&vmail_greeting=" + tmp.getIndex() + "&uid=" + User.getExtension() + "@" + User.getDomain());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        for (int i = 0; i < Greeting.myGreetings.size(); i++) {
            Greeting greeting = Greeting.myGreetings.get(i);
            if (greeting.getIndex() == tmp.getIndex()) {
                greeting.setDefaultGreeting(true);
                SNAPApplication.DefaultGreetingIndex = tmp.getIndex();
            } else {
                greeting.setDefaultGreeting(false);
            }
        }
        greetingsFragment.onUpdate();

        task.execute();
    }

    /**
     * Playback and polling are stopped before the delete request, because the greeting being
     * deleted may be the one playing.
     */
    private void deleteGreeting(int index) {
        final Greeting tmp = data.get(index);
        greetingsFragment.displayLoading();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        greetingsFragment.displayLoading();
                    }
                });

                // The delete request runs on the background thread; onPostExecute then runs on the
                // main thread and reloads the list from the fragment.
                SNAPApplication.getApiData("audio", "delete", "owner_domain=" + User.getDomain() + "&index=" + tmp.getIndex() + "&owner=" + User.getExtension() + "&type=greeting");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                greetingsFragment.forceUpdate();
            }
        }.execute();
    }

    /**
     * This Handler binds to the looper of the thread that first loads the class; because it
     * updates views, that has to be the main thread.
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String seconds;
            // msg.what is in milliseconds, for example 65000 becomes 65 seconds and shows "1:05".
            int inSeconds = (msg.what / 1000) % 60;
            if (inSeconds >= 10) {
                seconds = Integer.toString(inSeconds);
            } else {
                seconds = "0" + Integer.toString(inSeconds);
            }

            currentTime.setText((msg.what / 1000) / 60 + ":" + seconds);
            // The bar moves one percent per message rather than to the exact position, for example
            // percent 31 on a 30000 ms track sets progress 9300.
            seekBar.setProgress(((++percent) * duration) / 100);
        }
    };
}
