/*
 * Shows a tab listing recent conversations from the shared ConversationsList.recentMessages list.
 * It starts a fetch by running ConversationsList.GetRecentMessages with this fragment, and
 * onUpdate, when called, refreshes the adapter and moves to the DATA state. Views, adapter, load
 * state and the last task are static, so every instance of the fragment shares them. While the tab
 * is visible, a background thread refetches every two minutes unless a fetch is running or
 * pending. That thread blocks while paused and exits once the activity or listener is gone.
 * refreshStateUI decides which of the loading, empty or list views is shown.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.adapters.MyChatAndSMSRecyclerViewAdapter;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.objects.User;

import org.json.JSONArray;

public class ChatAndSMSFragment extends Fragment {
    private static final String TAG = "ChatAndSMSFragment";
    /**
     * These views are static, so resetMessages, updateAdapter and a newly created instance all
     * reach the views set by the latest onCreateView.
     */
    private static RecyclerView dataView;
    private static MyChatAndSMSRecyclerViewAdapter messagesAdapter;
    private static View loadingView;
    private static View emptyView;
    private static SwipeRefreshLayout dataParentView;
    private OnChatAndSMSFragmentInteraction mListener;
    /**
     * START means no fetch has been started yet. Because onCreate only fetches in START, a
     * recreated fragment keeps the loaded list until resetMessages sets START again.
     */
    private static TabFragment.State currentState = TabFragment.State.START;
    /**
     * This is true while a pull-to-refresh is in progress and is cleared in onUpdate. While it is
     * set, the loading state does not show loadingView, because the swipe layout shows its own
     * indicator.
     */
    private static boolean swipeToRefresh = false;
    /**
     * Holds the last task launched. The updater thread checks its status so that fetches do not
     * overlap.
     */
    private static AsyncTask<Object, Void, JSONArray> recentMessagesTask = null;
    private Thread chatUpdater = null;
    /**
     * Guarded by mPauseLock. While it is true, the updater thread waits on the lock after each
     * sleep.
     */
    private boolean mPaused;
    private final Object mPauseLock = new Object();

    /**
     * Clears the shared list and returns to START so the next onCreate fetches again. With the
     * adapter null, updateAdapter does nothing until a view rebuilds it.
     */
    public static void resetMessages() {
        messagesAdapter = null;
        ConversationsList.recentMessages.clear();
        currentState = TabFragment.State.START;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        dataView = (RecyclerView) view.findViewById(R.id.list);

        // Set the adapter
        dataView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        dataView.setLayoutManager(layoutManager);

        // The adapter wraps the shared list itself, so after the task fills the list only a notify
        // is needed.
        messagesAdapter = new MyChatAndSMSRecyclerViewAdapter(ConversationsList.recentMessages, mListener);
        Log.d(TAG, "1 UCSize: " + ConversationsList.recentMessages.size());

        dataView.setAdapter(messagesAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager calls this as tabs change. Only becoming visible starts the updater and sets
        // the action bar; becoming hidden changes nothing here.
        if (isVisibleToUser) {
            // Refresh tab data:
            fragmentVisible();
        }
    }

    private void fragmentVisible() {
        Log.d(TAG, "fragmentVisible");
        Log.d(TAG, "2 UCSize: " + ConversationsList.recentMessages.size());

        // Still update the chat window, but with the caveat that if
        // an AsyncTaskRunner is already running, don't start another.
        // Less flickering.
        if (chatUpdater == null || !chatUpdater.isAlive()) {
            // The check above keeps one updater per instance. A thread that is still alive is
            // reused rather than duplicated.
            chatUpdater = new Thread(new Runnable() {
                @Override
                public void run() {
                // Each round fetches if allowed, sleeps, then blocks while paused. The loop ends
                // when getActivity returns null or the listener was cleared by onDetach.
                while (getActivity() != null) {
                    // A fetch starts when there is no task or the last one has FINISHED. A RUNNING
                    // or PENDING task skips this round.
                    if (recentMessagesTask == null ||
                            (recentMessagesTask.getStatus() != AsyncTask.Status.RUNNING &&
                                    recentMessagesTask.getStatus() != AsyncTask.Status.PENDING)) {
                        refreshMessages();
                    }

                    try {
                        // 1000 * 60 * 2 = 120000 ms. An interrupt is only logged and the loop goes
                        // on to the pause check.
                        Thread.sleep(1000 * 60 * 2); //2 minute
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Here's where we pause
                    synchronized (mPauseLock) {
                        // Waiting inside a loop covers spurious wakeups. onResume and onDetach
                        // both call notifyAll. A null listener means detached, so the thread never
                        // waits then.
                        while (mPaused && mListener != null) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // After detach the thread leaves the outer loop instead of fetching again.
                        if (mListener == null) {
                            break;
                        }
                    }
                }
                }
            });
            chatUpdater.start();
        }

        // Any failure here is caught and logged, such as a null activity or one that is not
        // MainActivityTabbed, so visibility handling cannot crash the tab.
        try {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getContext().getString(User.getChatAndSmsResource()));

            // The navigation spinner belongs to the activity and may be missing, hence the null
            // check before hiding it.
            final Spinner dropdown = (Spinner) getActivity().findViewById(R.id.nav_spinner);
            if (dropdown != null) {
                dropdown.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Reapplies visibility for the stored state, since a load may have finished while views
        // were rebuilt.
        refreshStateUI();

        super.onResume();
        // Clearing the flag and notifying under the same lock wakes an updater blocked in wait.
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
        // This only sets the flag. An updater in the middle of its sleep sees it after waking, so
        // a fetch already started still completes.
        synchronized (mPauseLock) {
            mPaused = true;
        }

        Log.d(TAG, "4 UCSize: " + ConversationsList.recentMessages.size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Only the first creation after START or a reset fetches and enters LOADING. Otherwise the
        // existing list is shown as it is.
        if (currentState == TabFragment.State.START) {
            Log.v(TAG, "Executing GetCallHistoryTask from onCreate");
            refreshMessages();
            updateState(TabFragment.State.LOADING);
        }
        Log.d(TAG, "5 UCSize: " + ConversationsList.recentMessages.size());
        super.onCreate(savedInstanceState);
    }

    /**
     * Static, so code without a fragment reference can refresh the list. It does nothing when no
     * adapter exists.
     */
    public static void updateAdapter() {
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the end of a fetch. It notifies the adapter, stops the swipe indicator and enters
     * DATA, which picks the list or empty view by list size.
     */
    public void onUpdate() {
        Log.d(TAG, "onUpdate");
        Log.d(TAG, "6 UCSize: " + ConversationsList.recentMessages.size());
        if (messagesAdapter != null)
            messagesAdapter.notifyDataSetChanged();

        swipeToRefresh = false;
        if (dataParentView != null) {
            dataParentView.setRefreshing(false);
        }


        Log.d(TAG, "Retrieved " + ConversationsList.recentMessages.size() + " conversations");

        updateState(TabFragment.State.DATA);
        Log.d(TAG, "7 UCSize: " + ConversationsList.recentMessages.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        Log.d(TAG, "8 UCSize: " + ConversationsList.recentMessages.size());

        View view = inflater.inflate(R.layout.fragment_chatandsms, container, false);
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(User.getChatAndSmsResource()));

        // Find view groups:
        dataParentView = ((SwipeRefreshLayout) view.findViewById(R.id.call_history_data_parent_view));
        dataView = (RecyclerView) view.findViewById(R.id.call_history_data_view);
        loadingView = view.findViewById(R.id.call_history_loading_view);
        emptyView = view.findViewById(R.id.call_history_empty_view);

        // An adapter is attached here only when the inflated root is itself a RecyclerView.
        // Otherwise onViewCreated sets it.
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            messagesAdapter = new MyChatAndSMSRecyclerViewAdapter(ConversationsList.recentMessages, mListener);
            recyclerView.setAdapter(messagesAdapter);
        }

        // A pull sets swipeToRefresh so refreshStateUI will not show loadingView. It fetches
        // without checking whether a task is already running.
        dataParentView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeToRefresh = true;
                        refreshMessages();
                    }
                }
        );

        Log.d(TAG, "9 UCSize: " + ConversationsList.recentMessages.size());

        return view;
    }


    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");

        super.onAttach(context);
        // Host activities must implement the interface. The listener goes to the adapter and also
        // tells the updater that the fragment is still attached.
        if (context instanceof OnChatAndSMSFragmentInteraction) {
            mListener = (OnChatAndSMSFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener under the lock and notifying releases a paused updater, which then
        // breaks out of its loop.
        synchronized (mPauseLock) {
            mListener = null;
            // Wakes the updater so it can exit.
            mPauseLock.notifyAll();
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnChatAndSMSFragmentInteraction {
        void onChatAndSMSFragmentInteraction(ConversationsList message);
    }

    //**********************************************************************************************
    // HELPER METHODS:
    //**********************************************************************************************
    private void updateState(TabFragment.State newState) {
        Log.d(TAG, "UpdateState: currentState: " + currentState + " newState: " + newState);
        // The state is static, so later instances and resetMessages see this value.
        currentState = newState;
        refreshStateUI();
    }

    private void refreshStateUI() {
        Log.d(TAG, "refreshStateUI " + currentState);
        // Before onCreateView these views are null, so only the state is stored. It is applied by
        // a later call, such as onResume.
        if (dataView == null || emptyView == null || loadingView == null)
            return;

        switch (currentState) {
            case START:
            case LOADING:
                Log.d(TAG, "Loading State");
                dataParentView.setVisibility(View.GONE);
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                //If refresh by swipe, no need of loading view.
                if (!swipeToRefresh) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            case DATA:
                // A fetch that returns zero conversations gives size 0, so the empty view shows
                // instead of the list.
                if (ConversationsList.recentMessages.size() > 0) {
                    Log.d(TAG, "Data State, has items.");
                    dataParentView.setVisibility(View.VISIBLE);
                    dataView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "Data State, no items.");
                    dataParentView.setVisibility(View.GONE);
                    dataView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }


    //////
    ////// AsyncTasks
    //////
    private void refreshMessages() {
        Log.d(TAG, "refreshMessages");
        // This fragment is the task's only parameter. Keeping the returned task lets the updater
        // check its status.
        recentMessagesTask = new ConversationsList.GetRecentMessages().execute(this);
    }
}
