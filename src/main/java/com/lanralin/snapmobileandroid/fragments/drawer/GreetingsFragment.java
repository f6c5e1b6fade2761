/*
 * Shows the user's greetings in an expandable list that Greeting.GetGreetingsTask fills, with an
 * add action that swaps in AddGreetingFragment. onCreateView starts the fetch, empties the shared
 * Greeting.myGreetings list and binds a new GreetingAdapter over it. displayLoading and onUpdate
 * switch between the list, the empty view and the progress bar. onGroupExpand stops the adapter's
 * running thread and collapses the group that was open before. onDestroy gives back the audio
 * focus taken in onCreate and stops this instance's adapter thread.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.GreetingAdapter;
import com.lanralin.snapmobileandroid.objects.Greeting;

import org.json.JSONObject;

/**
 * Lists greetings in an expandable list that keeps at most one group open. The list, adapter and
 * task fields are static and reassigned each time a view is created, so they always point at the
 * most recent instance. The list and adapter are cleared when that instance's view is destroyed.
 */
public class GreetingsFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {
    public static ExpandableListView listView;
    public static AsyncTask<Object, Void, JSONObject> getGreetings;
    public static GreetingAdapter greetingsAdapter;
    public static final String TAG = "GreetingsFragment";
    //To collapse expanded views if one of them was manipulated.
    private int lastExpandedGroupPosition = -1;
    public static final int DEFAULT_GREETING = -1;

    private MainActivityTabbed mainActivity;
    private static boolean firstView = true;
    protected Tracker mTracker;
    /**
     * Adapter created by this instance. It is compared against the static greetingsAdapter so that
     * tearing down an older instance neither clears nor stops a newer instance's adapter.
     */
    private GreetingAdapter ownAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Captured here and used later by onCreateView, forceUpdate and the add action; the cast
        // requires the host activity to be a MainActivityTabbed.
        mainActivity = (MainActivityTabbed) getActivity();
        // Audio focus requested here is abandoned in onDestroy.
        AndroidSoftphone.androidSoftphone.requestAudioFocus();
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: " + "Greetings");
        mTracker.setScreenName("Greetings Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuId = item.getItemId();

        if (menuId == R.id.action_bar_add) {
            mainActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.containerView, new AddGreetingFragment(), "AddGreetingFragment")
                    .addToBackStack(null)
                    .commit();
        }
        // Returns false even when the add action was handled, so the selection is not reported as
        // consumed.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity()
                .getString(R.string.title_greetings));

        // The fetch starts before the list and adapter below are set up, and receives this
        // fragment and the activity.
        getGreetings = new Greeting.GetGreetingsTask().execute(this, mainActivity);

        View v = inflater.inflate(R.layout.fragment_greetings, container, false);
        listView = (ExpandableListView) v.findViewById(R.id.greetings_list_view);

        // Empties the shared list so the new adapter starts without entries left from an earlier
        // instance.
        Greeting.myGreetings.clear();
        if (firstView) {
            firstView = false;
        }

        greetingsAdapter = new GreetingAdapter(mainActivity, this, Greeting.myGreetings);
        ownAdapter = greetingsAdapter;
        listView.setAdapter(greetingsAdapter);

        listView.setOnScrollListener(this);
        listView.setOnGroupExpandListener(this);
        listView.setOnChildClickListener(this);

        return v;
    }

    /**
     * Requires a created view, because it uses the static adapter and getView().
     */
    public void displayLoading() {
        Greeting.myGreetings.clear();
        greetingsAdapter.notifyDataSetChanged();

        // The progress bar is looked up through the activity, not the fragment's view.
        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.greetings_progress_bar);
        getView().findViewById(R.id.greetings_list_view).setVisibility(View.GONE);
        getView().findViewById(R.id.greetings_empty_view).setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a fresh fetch and replaces the stored task reference.
     */
    public void forceUpdate() {
        getGreetings = new Greeting.GetGreetingsTask().execute(this, mainActivity);
    }

    public void onUpdate() {
        // Skips all UI work when the fragment is no longer attached.
        if (getActivity() != null){
            // Hide the progress bar
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.greetings_progress_bar);
            if (progressBar != null) progressBar.setVisibility(View.GONE);

            try {
                // With no data, only the empty view is shown. Otherwise only the list is shown.
                if (greetingsAdapter.getData().size() == 0) {
                    getView().findViewById(R.id.greetings_list_view).setVisibility(View.GONE);
                    getView().findViewById(R.id.greetings_empty_view).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.greetings_progress_bar).setVisibility(View.GONE);
                }
                else {
                    getView().findViewById(R.id.greetings_list_view).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.greetings_empty_view).setVisibility(View.GONE);
                    getView().findViewById(R.id.greetings_progress_bar).setVisibility(View.GONE);

                    // Collapses every expanded group before the refresh, so no group stays open
                    // over changed data.
                    for(int i = 0; i < greetingsAdapter.getData().size() ; i++) {
                        if(listView.isGroupExpanded(i)) {
                            listView.collapseGroup(i);
                        }
                    }
                    greetingsAdapter.notifyDataSetChanged();
                }
            } catch (NullPointerException e) {
                // Reached when the view, the static adapter or the list is already null after
                // onDestroyView; the update is then dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        view.clearAnimation();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Expanding any group marks the adapter's work as completed and interrupts its thread, so
        // work started for the previous group stops.
        greetingsAdapter.completed = true;
        if (greetingsAdapter.thread != null) {
            greetingsAdapter.thread.interrupt();
            greetingsAdapter.thread = null;
        }

        // Keeps one group open. For example, expanding group 3 while group 1 is open collapses 1
        // and records 3.
        if(groupPosition != lastExpandedGroupPosition) {
            listView.collapseGroup(lastExpandedGroupPosition);
        }
        lastExpandedGroupPosition = groupPosition;
    }

    @Override
    public void onDestroyView() {
        // Clears the statics only while they still point at this instance's adapter and list.
        if (greetingsAdapter == ownAdapter) {
            greetingsAdapter = null;
            listView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AndroidSoftphone.androidSoftphone.abandonAudioFocus();

        // Uses ownAdapter rather than the static field, so this instance's thread is stopped even
        // after the statics were cleared or reassigned.
        if (ownAdapter != null) {
            ownAdapter.completed = true;
            if (ownAdapter.thread != null) {
                ownAdapter.thread.interrupt();
                ownAdapter.thread = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        return false;
    }
}
