/*
 * Shows the new and saved voicemail lists in one tab and plays a voicemail inside its expanded
 * row. Static fields hold the views, adapters, lists, load states and player, so static methods
 * such as onUpdate and refreshStateUI can update the screen without an instance. refreshStateUI
 * shows the list, empty or loading view according to the state of whichever list the spinner
 * selects. VoicemailHelper tasks do the fetching: on first visibility, when the list asks for
 * more, on swipe, and from the empty-screen button. Tapping a row prepares the MediaPlayer
 * asynchronously, and a background thread posts position ticks to a Handler that moves the seek
 * bar and time label.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.TabFragment.State;
import com.lanralin.snapmobileandroid.fragments.adapters.VoicemailAdapter;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Acts as the list's endless-load listener and row click listener; both scroll callbacks are left
 * empty.
 */
public class VoicemailFragment extends Fragment implements LazyListView.EndlessListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "VoicemailFragment";
    /**
     * Static so the static callbacks can reach them; each onCreateView overwrites them with the
     * newest inflated views, and the null checks in onUpdate and refreshStateUI cover the time
     * before any view exists.
     */
    private static SwipeRefreshLayout dataParentView, emptyParentView;
    private static LazyListView dataView;
    private static View loadingView;
    private static Button emptyRefreshButton;
    /**
     * Static because the static mHandler writes to this and seekBar; setupMedia points both at the
     * views of the row being expanded.
     */
    private static TextView currentTime;
    private static SeekBar seekBar;
    /**
     * Total length as m:ss, built in setupMedia and put back into the time label when playback
     * completes.
     */
    private String totalTimeString;
    private TextView totalTime, emptyText;
    private ImageView playButton;
    private ImageView speakerButton;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private RelativeLayout seekBarLayout;
    private Activity activity;
    private Tracker mTracker;
    private TextView transcriptionText;
    private LinearLayout transcriptionMoreImageLayout;
    /**
     * Progress polling thread; startThread only creates one while this is null, and each stop path
     * interrupts it and clears the field.
     */
    public Thread thread;
    /**
     * Row currently expanded, collapsed before a different row opens and on pause.
     */
    private View lastExpandedView;

    /**
     * Load state of each list; START means nothing was fetched yet, so fragmentVisible starts a
     * fetch, and onDestroy puts both back to START.
     */
    private static State newVoicemailState = State.START;
    private static State savedVoicemailState = State.START;

    /**
     * Kept so loadData can refuse to start another page fetch while the previous task for the same
     * list is still RUNNING.
     */
    public static AsyncTask<Object, Void, JSONObject> getNewVoicemailsTask, getSavedVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> refreshNewVoicemailsTask, refreshSavedVoicemailsTask;
    /**
     * Built in onCreate around the static lists; refreshStateUI reads their counts and the search
     * box filters both.
     */
    public static VoicemailAdapter newVoicemailAdapter, savedVoicemailAdapter;

    /**
     * Which list the spinner shows; static, so it outlives one instance until onDestroy sets it
     * back to true.
     */
    private static boolean viewingNewVoicemail = true;
    /**
     * Set by a swipe so refreshStateUI keeps the separate loading view from being shown while the
     * swipe indicator is active; onUpdate and onUpdateCleanup clear it.
     */
    private static boolean swipeToRefresh = false;
    private String voicemailType = "";
    /**
     * Read by refreshStateUI: when true, an empty list shows the retry button, otherwise the
     * button is made invisible.
     */
    public static boolean apiError = false;
    private boolean firstAudioRun = true;

    private final int VOICEMAIL_NEW = 0;
    private final int VOICEMAIL_SAVED = 1;

    /**
     * Backing lists for the adapters; onUpdate sorts them in place by their natural order, and
     * onDestroy swaps in fresh empty lists.
     */
    public static ArrayList<Voicemail> newVoicemails = new ArrayList<>(), savedVoicemails = new ArrayList<>();
    /**
     * noMoreNewVoicemail starts false as a static boolean default. Once either flag is set,
     * loadData stops requesting further pages of that list until resetVoicemail or onDestroy
     * clears it.
     */
    private static boolean noMoreNewVoicemail, noMoreSavedVoicemail = false;
    /**
     * One player shared by every row; setupMediaPlayer resets and reuses it for each expanded
     * voicemail.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * duration is the player length in milliseconds, set in onPrepared and zero before that; the
     * polling loop and seek listener check for zero before dividing by it.
     */
    static int duration = 0, percent = 0; //increment percent in handler to keep track of where you are, then calc the progress using this!
    /**
     * Per-row playback flags, reset in setupMedia. initialPlayButtonPress means the play button or
     * a seek has begun playback. isBuffered means onPrepared has run. isPaused means the user
     * paused. threadIsRunning keeps the polling loop alive.
     */
    boolean initialPlayButtonPress = false, threadIsRunning = false, isBuffered = false, isPaused = false, isPlay = true;

    public static boolean isViewingNewVoicemail() {
        return viewingNewVoicemail;
    }


    /**
     * Finishes a fetch for one list. It stops both swipe indicators, marks that list DATA
     * (updateState redraws the screen) and sorts the list, then tells the list view its data
     * changed.
     */
    public static void onUpdate(boolean newVoicemail) {
        swipeToRefresh = false;
        if (dataParentView != null)
            dataParentView.setRefreshing(false);

        if (emptyParentView != null)
            emptyParentView.setRefreshing(false);

        // newVoicemail picks the list; for example onUpdate(false) sets savedVoicemailState to
        // DATA and sorts savedVoicemails.
        if (newVoicemail) {
            updateState(true, State.DATA);
            Collections.sort(newVoicemails);
        } else {
            updateState(false, State.DATA);
            Collections.sort(savedVoicemails);
        }

        if (dataView != null)
            dataView.notifyDataSetChanged();
    }

    /**
     * Puts both lists back to START, so the next fragmentVisible starts fresh first fetches for
     * each.
     */
    public static void onUpdateCleanup() {
        swipeToRefresh = false;
        if (dataParentView != null)
            dataParentView.setRefreshing(false);

        if (emptyParentView != null)
            emptyParentView.setRefreshing(false);

        updateState(true, State.START);
        updateState(false, State.START);
        if (dataView != null)
            dataView.notifyDataSetChanged();
    }

    public static void noMoreNewVoicemails() {
        noMoreNewVoicemail = true;
    }

    public static void noMoreSavedVoicemails() {
        noMoreSavedVoicemail = true;
    }

    /**
     * Runs each time the tab becomes visible. It reports a screen view and rewires the spinner.
     * Then it either redraws from the current states or starts first-time fetches.
     */
    public void fragmentVisible() {
        Log.i(TAG, "Setting screen name: " + voicemailType + " Contacts");
        mTracker.setScreenName(voicemailType + " Contacts Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupUISpinner();

        // When both lists have left START, only the screen is redrawn. A list still in START moves
        // to LOADING before its fetch starts, so becoming visible again during loading does not
        // start a second fetch.
        if ((newVoicemailState != State.START) && (savedVoicemailState != State.START)) {
            refreshStateUI();
        }

        if (newVoicemailState == State.START) {
            updateState(true, State.LOADING);
            // First fetches pass "false" as the third argument, while loadData passes "true" for
            // the pages that follow.
            getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/new", "false");
        }

        if (savedVoicemailState == State.START) {
            updateState(false, State.LOADING);
            getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/save", "false");
        }
    }


    public VoicemailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentVisible uses mTracker without a null check, so it relies on this assignment
        // having run.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        // Starts as New; the spinner handler switches it between New and Saved for screen names.
        voicemailType = "New";
        setHasOptionsMenu(true);
        // The player is held in a static field, so mediaPlayerIsPlaying and the other static
        // members see the player of the latest instance; the previous instance's player is
        // released here.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // The adapters wrap the current static lists; because onDestroy replaces those lists,
        // adapters built here see the new ones.
        newVoicemailAdapter = new VoicemailAdapter(getActivity(), newVoicemails);
        savedVoicemailAdapter = new VoicemailAdapter(getActivity(), savedVoicemails);
        // Kept for the keep-screen-on flag changes in the audio callbacks, onPause and onDestroy.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail, container, false);

        // These static assignments make the newest view tree the one every static method updates.
        dataParentView = (SwipeRefreshLayout) view.findViewById(R.id.voicemail_data_parent_view);
        dataView = (LazyListView) view.findViewById(R.id.voicemail_data_view);
        loadingView = view.findViewById(R.id.voicemail_loading_view);

        emptyParentView = (SwipeRefreshLayout) view.findViewById(R.id.voicemail_empty_parent_view);
        emptyText = (TextView) view.findViewById(R.id.voicemail_empty_text);
        emptyRefreshButton = (Button) view.findViewById(R.id.voicemail_empty_button);

        // The empty screen's button starts the current list over from its first page.
        emptyRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetVoicemail();
            }
        });

        // One listener serves both swipe layouts; swipeToRefresh is set before the refresh so
        // refreshStateUI does not show the full-screen loading view meanwhile.
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeToRefresh = true;
                refreshVoicemail();
            }
        };

        dataParentView.setOnRefreshListener(onRefreshListener);
        emptyParentView.setOnRefreshListener(onRefreshListener);

        // Restores the list last chosen in the spinner, since viewingNewVoicemail is static and
        // may already be false.
        if (!viewingNewVoicemail) {
            dataView.setAdapter(savedVoicemailAdapter);
            emptyText.setText(R.string.no_voicemail_saved_message);
        } else {
            dataView.setAdapter(newVoicemailAdapter);
            emptyText.setText(R.string.no_voicemail_new_message);
        }

        // Registers this fragment for the list's loadData and row click callbacks.
        dataView.setListener(this);

        dataView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        firstAudioRun = true;
        // Collapses the open row so its player controls are hidden when the user returns.
        collapseItem(lastExpandedView);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The shared speaker flag goes off so the next playback starts with the speaker off. The
        // AudioManager mode and speaker are reset only when IVService.getInstavoipMgr() reports
        // zero participants.
        SNAPApplication.voicemailSpeakerphone = false;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (IVService.getInstavoipMgr().totalParticipants() == 0) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        // Pausing and setting completed make the polling loop exit on its next check; the
        // interrupt wakes it from its sleep so it stops without waiting.
        mediaPlayer.pause();
        completed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fresh lists and START states make a later instance load everything again instead of
        // reusing these results.
        newVoicemails = new ArrayList<>();
        savedVoicemails = new ArrayList<>();
        viewingNewVoicemail = true;
        noMoreNewVoicemail = false;
        noMoreSavedVoicemail = false;
        newVoicemailState = State.START;
        savedVoicemailState = State.START;
        completed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_tabs_menu, menu);
        // Shares this menu with TabFragment through its static field.
        TabFragment.menu = menu;
        MenuItem searchItem = menu.findItem(R.id.action_bar_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        // Search and add-contact items are hidden on this tab; the search view is still wired, so
        // any query filters both adapters together.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchItem.setVisible(false);
        }
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    newVoicemailAdapter.getFilter().filter(newText);
                    savedVoicemailAdapter.getFilter().filter(newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i(TAG, "onQueryTextSubmit" + query);
                    return true;
                }
            });
        }

        MenuItem addContactMenuItem = menu.findItem(R.id.action_bar_add_contact);
        if (addContactMenuItem != null)
            addContactMenuItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            fragmentVisible();
        }
    }

    @Override
    public void loadData() {
        // Page requests are ignored until fragmentVisible has started the first fetch for both
        // lists.
        if ((getNewVoicemailsTask == null) || (getSavedVoicemailsTask == null))
            return;

        // Only the list on screen is paged. A new task starts only if the previous task for that
        // list is not RUNNING and the list has not reported its end. Example: while
        // getNewVoicemailsTask is RUNNING, a second call only logs a warning.
        if (viewingNewVoicemail) {
            if (getNewVoicemailsTask.getStatus() != AsyncTask.Status.RUNNING && !noMoreNewVoicemail)
                getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/new", "true");
            else
                Log.w(TAG, "Too many new voicemail tasks running, cancelling task.");
        } else {
            if (getSavedVoicemailsTask.getStatus() != AsyncTask.Status.RUNNING && !noMoreSavedVoicemail)
                getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/save", "true");
            else
                Log.w(TAG, "Too many saved voicemail tasks running, cancelling task.");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Any tap stops the polling thread first; setting completed ends its loop even if the
        // interrupt lands between checks.
        completed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        // Tapping the open row again skips this collapse, so toggleExpandItem closes it; tapping
        // another row closes the old one and opens the new one.
        if (lastExpandedView != view)
            collapseItem(lastExpandedView);

        toggleExpandItem(view, position);

        lastExpandedView = view;
    }

    /**
     * Hides the player part of a row and returns its transcription to one line. Unlike the
     * collapse branch of toggleExpandItem, it leaves ViewPager paging and the speaker icon as they
     * are.
     */
    public void collapseItem(View view) {
        if ((view != null) && (view.findViewById(R.id.voicemailExpandedLayout) != null)) {
            view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
            view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);

            //Show single line transcription.
            ((TextView) view.findViewById(R.id.voicemailTranscriptionTextView)).setMaxLines(1);
            // Clears the listener on the transcription view stored by the last expansion, which is
            // this row's view when called with lastExpandedView.
            transcriptionText.setOnClickListener(null);
        }
    }

    /**
     * Opens a collapsed row or closes an open one, according to whether its expanded layout is
     * GONE; a view without that layout is ignored.
     */
    public void toggleExpandItem(View view, int position) {
        if ((view != null) && (view.findViewById(R.id.voicemailExpandedLayout) != null)) {
            if (view.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.GONE) {
                // Truncation is judged on the separate full-text view, while the visible
                // transcription view is the one that grows.
                TextView fullTranscriptionTextView = (TextView) view.findViewById(R.id.voicemailTranscriptionFullTextView);
                transcriptionText = (TextView) view.findViewById(R.id.voicemailTranscriptionTextView);
                // Up to ten lines show at once; if the full text was ellipsized, a tap on the text
                // or the more image lifts the limit entirely.
                transcriptionText.setMaxLines(10);

                //Disable viewPager gesture movement so user can use the seekBar
                TabFragment.viewPager.setPagingEnabled(false);

                // setupMedia runs before the layout is shown, so the player is already resetting
                // and preparing for this row when it appears.
                setupMedia(view, position);
                view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.GONE);

                transcriptionMoreImageLayout = (LinearLayout) view.findViewById(R.id.voicemailTranscriptionMoreImage);

                // If the full-text view has not been laid out yet, its Layout is null, the check
                // returns false and no more image appears.
                if (isTextTruncated(fullTranscriptionTextView)) {
                    View.OnClickListener transcriptionExpandedListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            transcriptionText.setMaxLines(Integer.MAX_VALUE);
                            transcriptionMoreImageLayout.setVisibility(View.GONE);
                        }
                    };
                    view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(true);
                    transcriptionText.setOnClickListener(transcriptionExpandedListener);
                    transcriptionMoreImageLayout.setOnClickListener(transcriptionExpandedListener);
                    transcriptionMoreImageLayout.setVisibility(View.VISIBLE);
                } else {
                    transcriptionMoreImageLayout.setVisibility(View.GONE);
                }
            } else {
                //Enable viewPager gestures only when audio player is collapsed.
                TabFragment.viewPager.setPagingEnabled(true);
                view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);

                view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(false);
                //Show single line transcription.
                ((TextView) view.findViewById(R.id.voicemailTranscriptionTextView)).setMaxLines(1);

                ((ImageView) view.findViewById(R.id.voicemailSpeakerButton)).setImageResource(R.drawable.ic_volume_down_black_24dp);
                ((ImageView) view.findViewById(R.id.voicemailSpeakerButton)).setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * True only when the last line of the view's current layout ends in an ellipsis. Example: a
     * 3-line layout with 12 characters ellipsized on line index 2 gives true. A missing layout or
     * a layout with zero lines gives false.
     */
    private boolean isTextTruncated(TextView tv) {
        if (tv != null) {
            Layout layout = tv.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                if (lines > 0) {
                    int ellipsisCount = layout.getEllipsisCount(lines - 1);
                    if (ellipsisCount > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Swipe-to-refresh entry point. It refreshes only the list on screen, with
     * RefreshVoicemailTask rather than the paging task. So the RUNNING check in loadData does not
     * cover it.
     */
    void refreshVoicemail() {
        if (viewingNewVoicemail) {
            refreshNewVoicemailsTask = new VoicemailHelper.RefreshVoicemailTask().execute(this, "vmail/new", "false");
        } else {
            refreshSavedVoicemailsTask = new VoicemailHelper.RefreshVoicemailTask().execute(this, "vmail/save", "false");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Rewires the activity's navigation spinner each time the tab becomes visible. Position 0
     * selects the new list and 1 the saved list. A selection that matches the current list does
     * nothing.
     */
    void setupUISpinner() {
        final Spinner voicemailSpinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        voicemailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Switching lists swaps the adapter and empty message, requests the next
                        // page if loadData allows it, and redraws from the chosen list's own
                        // state.
                        if (!viewingNewVoicemail) {
                            voicemailType = "New";
                            Log.i(TAG, "Setting screen name: " + voicemailType + " Contacts");
                            mTracker.setScreenName(voicemailType + " Contacts Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            viewingNewVoicemail = true;
                            dataView.setAdapter(newVoicemailAdapter);
                            emptyText.setText(R.string.no_voicemail_new_message);
                            loadData();
                            refreshStateUI();
                        }
                        break;
                    case 1:
                        if (viewingNewVoicemail) {
                            voicemailType = "Saved";
                            Log.i(TAG, "Setting screen name: " + voicemailType + " Contacts");
                            mTracker.setScreenName(voicemailType + " Contacts Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            viewingNewVoicemail = false;
                            dataView.setAdapter(savedVoicemailAdapter);
                            emptyText.setText(R.string.no_voicemail_saved_message);
                            loadData();
                            refreshStateUI();
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Brings the spinner in line with a saved list kept from earlier; the listener then sees
        // position 1 while viewingNewVoicemail is already false, so it does nothing.
        if (!viewingNewVoicemail) {
            voicemailSpinner.setSelection(1);
        }
    }

    /**
     * Writes one list's state and redraws only on an actual change, so repeated LOADING or DATA
     * updates cause no redraw.
     */
    private static void updateState(boolean newVoicemail, State state) {
        if (newVoicemail) {
            if (newVoicemailState != state) {
                newVoicemailState = state;
                refreshStateUI();
            }
        } else {
            if (savedVoicemailState != state) {
                savedVoicemailState = state;
                refreshStateUI();
            }
        }
    }

    /**
     * Picks between the loading, list and empty screens for the list the spinner selects; it does
     * nothing until onCreateView has set the views.
     */
    public static void refreshStateUI() {
        if ((dataView != null) && (emptyParentView != null) && (loadingView != null)) {
            State state;

            if (viewingNewVoicemail) {
                state = newVoicemailState;
            } else {
                state = savedVoicemailState;
            }

            switch (state) {
                case START:
                case LOADING:
                    dataParentView.setVisibility(View.GONE);
                    dataView.setVisibility(View.GONE);
                    emptyParentView.setVisibility(View.GONE);
                    // During a swipe refresh the loading view is left as it was instead of being
                    // shown.
                    if (!swipeToRefresh)
                        loadingView.setVisibility(View.VISIBLE);
                    break;
                case DATA:
                    // DATA with at least one adapter row shows the list; DATA with zero rows shows
                    // the empty screen.
                    if (viewingNewVoicemail ? newVoicemailAdapter.getCount() > 0 : savedVoicemailAdapter.getCount() > 0) {
                        dataParentView.setVisibility(View.VISIBLE);
                        dataView.setVisibility(View.VISIBLE);
                        emptyParentView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                    } else {
                        dataParentView.setVisibility(View.GONE);
                        dataView.setVisibility(View.GONE);
                        emptyParentView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        if (apiError)
                            emptyRefreshButton.setVisibility(View.VISIBLE);
                        else
                            emptyRefreshButton.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Starts the current list over: it clears the end flag, has VoicemailHelper reset the list,
     * starts a fresh first fetch and shows the loading view.
     */
    void resetVoicemail() {
        if (viewingNewVoicemail) {
            noMoreNewVoicemail = false;
            VoicemailHelper.resetNewVoicemail();
            getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/new", "false");
            updateState(true, State.LOADING);
        } else {
            noMoreSavedVoicemail = false;
            VoicemailHelper.resetSavedVoicemail();
            getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/save", "false");
            updateState(false, State.LOADING);
        }
    }


    /**
     *
     * BELOW HERE: Audio Player Methods
     *
     */

    private void setupMedia(View view, int position) {
        // Reads the voicemail through the adapter of the list on screen, so the position matches
        // the rows as displayed.
        Voicemail voicemail;
        if(viewingNewVoicemail) {
            voicemail = newVoicemailAdapter.getItem(position);
        } else {
            voicemail = savedVoicemailAdapter.getItem(position);
        }

        // Binds the fields to this row's player views; after this, the static currentTime and
        // seekBar are the views mHandler updates.
        progressBar = (ProgressBar) view.findViewById(R.id.seekbarProgressBar);
        seekBarLayout = (RelativeLayout) view.findViewById(R.id.seekbarLayout);
        errorLayout = (RelativeLayout) view.findViewById(R.id.seekbarErrorLayout);
        currentTime = (TextView)view.findViewById(R.id.voicemailCurrentTime);
        seekBar = (SeekBar) view.findViewById(R.id.voicemailSeekBar);

        totalTime = (TextView) view.findViewById(R.id.voicemailTotalTime);
        playButton = (ImageView) view.findViewById(R.id.voicemailPlayButton);
        playButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        speakerButton = (ImageView) view.findViewById(R.id.voicemailSpeakerButton);
        // Toggles the speaker through the shared flag. Turning it on also switches the
        // AudioManager to MODE_IN_CALL before enabling the speaker. Turning it off only disables
        // the speaker. Audio focus is requested either way.
        View.OnClickListener speakerButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidSoftphone.androidSoftphone.requestAudioFocus();
                if (SNAPApplication.voicemailSpeakerphone) {
                    SNAPApplication.voicemailSpeakerphone = false;
                    AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(false);
                    ((ImageView) v).setImageResource(R.drawable.ic_volume_down_black_24dp);
                    ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
                } else {
                    SNAPApplication.voicemailSpeakerphone = true;
                    AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                    ((ImageView) v).setImageResource(R.drawable.ic_volume_up_black_24dp);
                    ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
                }
            }
        };
        speakerButton.setOnClickListener(speakerButtonListener);

        // The icon follows the shared flag, so a row opened while the speaker is on shows the
        // volume-up icon.
        if (SNAPApplication.voicemailSpeakerphone) {
            speakerButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
            speakerButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        } else {
            speakerButton.setImageResource(R.drawable.ic_volume_down_black_24dp);
            speakerButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        }

        // Every flag starts over for the new row; completed false lets a new polling loop run, and
        // percent 0 restarts the progress tick count.
        initialPlayButtonPress = false;
        threadIsRunning = false;
        isBuffered = false;
        isPaused = false;
        isPlay = true;
        completed = false;

        percent = 0;
        // Only the progress spinner shows until onPrepared reveals the seek bar or a failure
        // reveals the error layout.
        progressBar.setVisibility(View.VISIBLE);
        seekBarLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes made by mHandler arrive with fromUser false and are ignored
                // here.
                if (fromUser) {
                    //If the initial play was never pressed, then start the song, refresh the UI, and set flag.
                    if (isBuffered)
                    {
                        // A drag before any play press starts and at once pauses the player, so
                        // seekTo acts on a started player, and marks playback as begun.
                        if(!initialPlayButtonPress)
                        {
                            mediaPlayer.start();
                            mediaPlayer.pause();
                            initialPlayButtonPress = true;
                            playButton.setImageResource(R.drawable.paused);
                        }
                        // Seek bar units are milliseconds because setMax uses the player duration,
                        // so percent is recomputed to match. Example: progress 15000 of duration
                        // 30000 gives percent 50.
                        mediaPlayer.seekTo(seekBar.getProgress());
                        if (duration != 0) {
                            percent = (progress * 100) / duration;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Paging is off while dragging so the ViewPager does not take the gesture.
                TabFragment.viewPager.setPagingEnabled(false);
                if (initialPlayButtonPress)
                    mediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                completed = false;
                TabFragment.viewPager.setPagingEnabled(true);
                // Resumes after a drag. isPaused is set true before performClick, so the click
                // skips its pause branch. Because completed was cleared above, it also skips the
                // rewind. It then starts playback from the dragged position.
                if ((initialPlayButtonPress) && (isBuffered) && !isPaused)
                {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    isPaused = true;
                    playButton.performClick();
                }
                else if(isBuffered) {
                    float currentPosition = mediaPlayer.getCurrentPosition();

                    if (duration != 0) {
                        Message msg = Message.obtain();
                        msg.what = (int) currentPosition;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    //If the media player has not been buffered yet, reset the seekBar.
                    seekBar.setProgress(0);
                }
            }
        });

        // voicemail.duration holds whole seconds as a string. Example: "125" gives seconds 5,
        // padded to "05", and a total of "2:05".
        int durationSeconds = Integer.parseInt(voicemail.duration);

        int seconds = durationSeconds % 60;
        String secondsString = seconds < 10 ? "0" + seconds : Integer.toString(seconds); // pad with zeros as necessary

        currentTime.setText("0:00");
        totalTimeString = durationSeconds / 60 + ":" + secondsString;
        totalTime.setText(totalTimeString);
        // The play button is wired before preparation starts, so a press during buffering sets
        // initialPlayButtonPress and onPrepared then starts playback.
        setupPlayButton();
        setupMediaPlayer(voicemail);
    }

    /**
     * Gives the play button three behaviours: pause while playing, rewind after completion, and
     * start whenever the player is prepared.
     */
    private void setupPlayButton() {

        playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
        seekBar.setProgress(0);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Playing now: pause at the current position and drop the keep-screen-on flag.
                if((!isPaused) && initialPlayButtonPress && isBuffered && (!completed)) {
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
                    isPaused = true;

                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    MainActivityTabbed.vmailOrGreetingPlaying = false;
                    mediaPlayer.pause();
                    return;

                } else if((initialPlayButtonPress && isBuffered && (!isPaused)) || completed) {
                    mediaPlayer.seekTo(0);
                    seekBar.setProgress(0);
                    percent = 0;
                    currentTime.setText("0:00");
                }

                // Before onPrepared nothing starts here; the flags set below record the press so
                // onPrepared starts playback once buffered.
                if (isBuffered) {
                    playButton.setImageResource(R.drawable.ic_pause_black_18dp);
                    AndroidSoftphone.androidSoftphone.requestAudioFocus();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.start();
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    MainActivityTabbed.vmailOrGreetingPlaying = true;
                    startThread();
                }

                isPaused = false;
                completed = false;

                initialPlayButtonPress = true;
            }
        });
    }

    /**
     * Shared stop flag. True ends the polling loop and tells the play button that playback
     * finished. Completion, row taps, onPause and onDestroy set it.
     */
    public boolean completed = false;
    //This thread allows for the UI to update independently of any current tasks.
    private void startThread() {
        // A thread is created only when none is tracked, so repeated play presses reuse the
        // running loop.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    threadIsRunning = true;
                    // Each pass reads the position while playing and posts it to mHandler once it
                    // reaches the tick count in percent. It then sleeps a hundredth of the
                    // duration. Example: duration 30000 ms sleeps 300 ms; position 9000 gives
                    // percentGood 30, sent only while percent is at most 30.
                    while (threadIsRunning && !completed) {
                        float currentPosition = 0;
                        try {
                            if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
                                currentPosition = mediaPlayer.getCurrentPosition();
                            } else if (mediaPlayer == null){
                                MainActivityTabbed.vmailOrGreetingPlaying = false;
                                thread.interrupt();
                            }

                            if (duration != 0) {
                                float percentGood = ((currentPosition * 100) / duration);
                                if (percentGood >= percent)
                                    sendMessage(currentPosition);
                            }

                            // Sleeping duration/100 ms gives about a hundred ticks over the clip,
                            // matching mHandler moving the bar one percent per message; with
                            // duration still zero it polls every 100 ms.
                            if (duration != 0)
                                Thread.sleep(duration / 100);
                            else
                                Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // If the field holds a different thread, a newer loop has taken over
                            // and this one just leaves. Otherwise it clears its running flag and
                            // the loop ends.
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
                    // After the loop, audio routing returns to normal with the speaker off only
                    // when IVService.getInstavoipMgr() reports zero participants.
                    if (IVService.getInstavoipMgr().totalParticipants() == 0) {
                        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // On the main thread, a player still playing (its row was collapsed) is left
                    // paused at the start; one already loading the next voicemail is not playing.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                mediaPlayer.seekTo(0);
                            }
                        }
                    });
                }

                // Packs the position in milliseconds into msg.what for mHandler.
                private void sendMessage(float currentPosition) {
                    Message msg = Message.obtain();
                    msg.what = (int) currentPosition;
                    mHandler.sendMessage(msg);
                }

            });
            // The flag is set before the thread starts, so other code sees playback as active at
            // once.
            MainActivityTabbed.vmailOrGreetingPlaying = true;
            thread.start();
        }
    }

    /**
     * Static, and it writes to the static currentTime and seekBar, so it updates whichever row
     * setupMedia bound last; msg.what is a position in milliseconds.
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: msg.what 65000 gives time 65, seconds 5 padded to "05", and minutes
            // 65000/60000 = 1, so the label reads "1:05".
            int time = (msg.what) / 1000; //millis turned into seconds
            String sec;
            int totalSeconds = (time % 60);
            sec = ((totalSeconds >= 10) ? (Integer.toString(time % 60)) : ("0" + (Integer.toString(time % 60))) ); // pad with zeros as necessary
            currentTime.setText((msg.what / 60000) + ":" + sec);
            // The bar follows the tick count, not msg.what. Each message adds one to percent and
            // sets progress to that share of duration. Example: duration 30000 with percent going
            // from 9 to 10 sets progress 3000.
            seekBar.setProgress((++percent * duration) / 100);
        }
    };


    /**
     * Reuses the shared player; reset returns it to the idle state so a new data source can be set
     * even after the previous row's playback.
     */
    private void setupMediaPlayer(Voicemail voicemail) {
        mediaPlayer.reset();
        completed = false;
        try {
            mediaPlayer.setDataSource(voicemail.vmailUrl);
        } catch (Exception e){
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //Update the UI
                progressBar.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // Duration in milliseconds becomes the seek bar maximum, so seek bar progress and
                // player positions share units.
                duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // Switches the AudioManager to MODE_IN_COMMUNICATION once the audio is ready.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                currentTime.setText("0:00");
                isBuffered = true;
                // A play press made while buffering starts playback here.
                if(initialPlayButtonPress) {
                    playButton.setImageResource(R.drawable.ic_pause_black_18dp);
                    mediaPlayer.start();
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startThread();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion while isBuffered is still false means preparation never succeeded, so
                // the error layout replaces the spinner.
                if (!isBuffered){
                    Log.e(TAG, "MP Failed to load from URL! Displaying error message.");
                    progressBar.setVisibility(View.GONE);
                    seekBarLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);

                // Marks the end, so the polling loop exits and the next play press rewinds to the
                // start.
                completed = true;
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                try {
                    currentTime.setText(totalTimeString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // performClick runs the speaker listener's off branch, which turns the speaker off
                // and restores its icon; the flag is then forced false either way.
                if (SNAPApplication.voicemailSpeakerphone) {
                    speakerButton.performClick();
                }
                SNAPApplication.voicemailSpeakerphone = false;
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                if (IVService.getInstavoipMgr().totalParticipants() == 0) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * Static so it can be called without an instance; returns false when no player has been
     * created.
     */
    public static boolean mediaPlayerIsPlaying() {
        if (mediaPlayer == null)
            return false;
        else if (mediaPlayer.isPlaying())
            return true;
        else
            return false;
    }
}
