/*
 * Shows a contacts tab that switches between server contacts and the device's phone contacts, each
 * shown through an adapter over a static list kept in ServerContact or PhoneContact. A static
 * state (START, LOADING, DATA) decides which of the loading, empty and list views is visible. The
 * views, adapters and state are static so that static callbacks such as onUpdate can reach them.
 * On first becoming visible, the fragment loads phone contacts on a worker thread and starts a
 * loop thread that launches a GetServerContacts task about once a minute, and that loop waits
 * while the fragment is paused. A content observer reloads phone contacts when device contacts
 * change, and the toolbar spinner and search view swap or filter the two adapters.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.TabFragment.State;
import com.lanralin.snapmobileandroid.fragments.adapters.ContactAdapter;
import com.lanralin.snapmobileandroid.objects.Domain;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import java.util.Collections;

import org.json.JSONArray;

/**
 * Implements OnItemClickListener so that taps on list rows open contact details for the list now
 * shown.
 */
public class ContactFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String							TAG  		  		  = "ContactFragment";

    // Controls
    private static SwipeRefreshLayout 					dataParentView;
    /**
     * These views are static so that the static updateState, refreshStateUI and onUpdate can use
     * them; each onCreateView replaces them with the newest layout's views.
     */
    private static ListView 							dataView;
    private static View 								loadingView;
    private static View 								emptyView;

    private TextView 									emptyText;
    private Button 										emptyRefreshButton;

    // Menu
    private MenuItem 									addItem;

    // ASync Task
    public static AsyncTask <Object, Void, JSONArray> 	serverContactsTask;

    // Adapters
    public static ContactAdapter 						serverAdapter, phoneAdapter;

    // State
    private static State 								currentState 		  = State.START;
    /**
     * True shows the server adapter and false the phone adapter; being static, it outlives one
     * fragment instance until onDestroy sets it back to true.
     */
    public static boolean 								viewServer 			  = true;
    /**
     * Set when a refresh comes from the swipe gesture, so that refreshStateUI keeps the loading
     * view hidden while the SwipeRefreshLayout shows its own spinner; onUpdate clears it.
     */
    private static boolean 								swipeToRefresh 		  = false;
    private final int 									SERVER_CONTACTS 	  = 0, PHONE_CONTACTS = 1;

    // Personal Contact
    private boolean 									retrievedPersonalContacts = false;
    /**
     * Background loop that polls for server contacts; a new one is started only when this is null
     * or no longer alive.
     */
    private Thread 										contactUpdater 			  = null;
    /**
     * Created and registered once in onResume and unregistered in onDestroy.
     */
    private ContentObserver 							mObserver 				  = null;

    // GoogleAnalytics
    private Tracker 									mTracker;
    /**
     * Forms the analytics screen name, set to "Server" or "Phone" to match the list shown.
     */
    private String 										screenType 			  	  = "";

    public ContactFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The tracker may still be null here, which is why fragmentVisible checks it before use.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        screenType = "Server";
        ServerContact.resetContactNumber();

        // The adapters wrap the shared static lists, so changes made to those lists by loaders
        // appear after notifyDataSetChanged.
        phoneAdapter = new ContactAdapter(getActivity(), PhoneContact.myPhoneContacts);
        serverAdapter = new ContactAdapter(getActivity(), ServerContact.serverContacts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getUIView(inflater.inflate(R.layout.fragment_contact, container, false));
    }

    /**
     * Sets up the UI for the contact fragment
     * @param view top level View containing all UI elements
     * @return the top level View (same as argument)
     */
    private View getUIView(View view) {
        // Determine all view components
        loadingView 		= view.findViewById(R.id.contact_loading_view);
        dataParentView 		= (SwipeRefreshLayout) view.findViewById(R.id.contact_data_parent_view);
        dataView 			= (ListView) view.findViewById(R.id.contact_data_view);
        emptyView 			= view.findViewById(R.id.contact_empty_view);
        emptyText 			= (TextView) view.findViewById(R.id.contact_empty_text);
        emptyRefreshButton 	= (Button) view.findViewById(R.id.contact_empty_button);
    
        // Determine data view state according to default adapter
        dataView.setOnItemClickListener(this);
        // The adapter is chosen from viewServer, so a recreated view keeps whichever list was last
        // selected.
        dataView.setAdapter(viewServer ? serverAdapter : phoneAdapter);
    
        // Initialize empty view and refresh button according to default adapter
        emptyText.setText(viewServer ? R.string.no_contacts_server_message : R.string.no_contacts_phone_message);
        // The button only refreshes server contacts, so it is hidden while the phone list is
        // shown.
        emptyRefreshButton.setVisibility(viewServer ? View.VISIBLE : View.INVISIBLE);
        emptyRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServerContacts();
            }
        });

        // Create listener for swipe to refresh event
        dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is set before the refresh so that the LOADING state set by
                // refreshServerContacts does not show the full-screen loading view.
                swipeToRefresh = true;
                refreshServerContacts();
            }
        });
        // Swipe to refresh is enabled only for the server list, because it only reloads server
        // contacts.
        dataParentView.setEnabled(viewServer);

        return view;
    }

    // Lock used to prevent run after pause
    private boolean mPaused;
    /**
     * mPaused is guarded by mPauseLock; the updater thread waits on the lock while mPaused is
     * true, and onResume and onDestroy clear the flag and call notifyAll to wake it.
     */
    private final Object mPauseLock = new Object();

    @Override
    public void onResume() {
        super.onResume();

        //Release mPause
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }

        // Update UI
        registerContentObserver();
        refreshStateUI();
        // START means no load has begun, e.g. on first show or after onDestroy or
        // resetStateMachine, so a full load is started here.
        if (currentState == State.START) {
            fragmentVisible();
        }
        setupUISpinner();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Collapse Menu
        if (TabFragment.menu != null) {
            // Collapses an expanded search view so that it is not left open when the tab returns.
            MenuItem searchMenuItem = TabFragment.menu.findItem(R.id.action_bar_search);
            if (searchMenuItem != null)
                searchMenuItem.collapseActionView();
        }

        //Obtain mPause lock
        synchronized (mPauseLock) {
            // Set under the lock; the updater checks it after each sleep and then blocks until
            // resumed.
            mPaused = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Resets the shared static state so that the next instance starts with the server list
            // and a fresh load.
            viewServer = true;
            currentState = State.START;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Wakes a paused updater thread so it can see the START state and end.
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }

        if (mObserver != null) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            contentResolver.unregisterContentObserver(mObserver);
        }

    }

    /**
     * For any task that might need to update the dataview adapter
     * @param isCached true when the server contacts need no sorting or reloading
     */
    public static void onUpdate(boolean isCached) {

        // Needs the view to exist, because dataParentView is used without a null check.
        swipeToRefresh = false;

        dataParentView.setRefreshing(false);

        // A cached update, as sent by the phone loader, only stops the refresh spinner; the state
        // and the server list change only for a non-cached update.
        if(!isCached){
            Collections.sort(ServerContact.serverContacts);
            // With integer division, 200 contacts after 2 runs gives exactly 100, so another
            // GetServerContacts task starts; 250 after 3 gives 83, so fetching ends and the
            // adapter is refreshed. The timesRun != 0 check prevents division by zero.
            if (ServerContact.timesRun != 0 && ServerContact.serverContacts.size() / ServerContact.timesRun == 100) {
                serverContactsTask = new ServerContact.GetServerContacts().execute(null, Domain.getInstance().getResidential());
            } else {
                ServerContact.isGetting = false;
                CallHistoryFragment.syncContactNames(true); // sync names with history
                serverAdapter.notifyDataSetChanged();
            }
            CallHistoryFragment.syncContactNames(false); // sync names with history
            updateState(State.DATA);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.main_tabs_menu, menu);

        // keep track of the menu
        TabFragment.menu = menu;
        MenuItem item = menu.findItem(R.id.action_bar_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView mSearchView = null;
        if (item != null) {
            mSearchView = (SearchView) item.getActionView();
        }

        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // set the background of the search text field
            try {
                // In try because the search text view may not be found, and a null result would
                // throw here.
                mSearchView.findViewById(R.id.search_src_text)
                        .setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
            } catch (Exception e){
                e.printStackTrace();
            }

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String text) {
                    Log.i(TAG, "filtering with text: " + text);
                    // Both adapters are filtered, so switching lists keeps the current query
                    // applied.
                    serverAdapter.getFilter().filter(text);
                    phoneAdapter.getFilter().filter(text);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i(TAG, "onQueryTextSubmit" + query);
                    // Returning true marks the submit as handled; filtering has already happened
                    // as the text changed.
                    return true;
                }
            });
        }

        // Initialize Add Item
        addItem = menu.findItem(R.id.action_bar_add_contact);
        if (addItem != null)
            addItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (viewServer) {
            // The position is checked against the shown adapter's count and item, so a tap past
            // the current, possibly filtered, list does nothing.
            if (serverAdapter.getCount() > position && serverAdapter.getItem(position) != null) {
                Bundle contactInfo = new Bundle();
                contactInfo.putInt("Contact Position", position);
                // The position indexes the list now shown, so viewserver is passed along to say
                // which list that is.
                contactInfo.putBoolean("viewserver", viewServer);
                ((MainActivityTabbed) getActivity()).showContactDetails(contactInfo);
            }
        } else {
            if (phoneAdapter.getCount() > position && phoneAdapter.getItem(position) != null) {
                Bundle contactInfo = new Bundle();
                contactInfo.putInt("Contact Position", position);
                contactInfo.putBoolean("viewserver", viewServer);
                ((MainActivityTabbed) getActivity()).showContactDetails(contactInfo);

            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fragmentVisible();
        }
    }

    /**
     * Sends an analytics screen view, reattaches the spinner listener and then either starts the
     * first load or requests a server fetch if none is running; needs mTracker, so it returns
     * early without it.
     */
    public void fragmentVisible() {
        // Tracker not initialized yet
        if (mTracker == null) {
            Log.w(TAG, "Null mTracker, returning without executing.");
            return;
        }

        // Track contacts event
        Log.i(TAG, "Setting screen name: " + screenType + " Contacts");
        mTracker.setScreenName(screenType + " Contacts Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // update the spinner listener
        setupUISpinner();

        // First load: start the periodic server contact updater
        if(currentState == State.START){
            // LOADING is set before the thread starts, so the loop's condition currentState !=
            // START holds on its first check.
            updateState(State.LOADING);
            retrievePhoneContacts();
            if (contactUpdater == null || !contactUpdater.isAlive()) {
                contactUpdater = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends when the state returns to START (onDestroy or
                        // resetStateMachine) or the activity is gone, but this is checked only
                        // once per pass, so up to a minute can pass before it stops.
                        while (currentState != State.START && getActivity() != null) {
                            if (Domain.getInstance() == null) {
                                new Domain();
                            }
                            if (Domain.getInstance().getResidential() == null) {
                                Domain.getInstance().isResidential();
                            }

                            // A new task is launched only when the last one is neither RUNNING nor
                            // PENDING, so this loop never overlaps its own fetches.
                            if (serverContactsTask == null || (serverContactsTask.getStatus() != AsyncTask.Status.RUNNING && serverContactsTask.getStatus() != AsyncTask.Status.PENDING)) {
                                serverContactsTask = new ServerContact.GetServerContacts().execute(null, Domain.getInstance().getResidential());
                                if (getActivity() != null) {
                                    // Sorting and adapter notification are posted to the UI
                                    // thread, because adapter changes must happen there.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Collections.sort(ServerContact.serverContacts);
                                            serverAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            try {
                                // Waits 60000 ms, one minute, between fetch attempts; an interrupt
                                // is only logged and the loop carries on.
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After each sleep, the thread blocks while the fragment is paused, so
                            // no fetch is started in the background until onResume or onDestroy
                            // wakes it.
                            synchronized (mPauseLock) {
                                while (mPaused) {
                                    try {
                                        (mPauseLock).wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });

                contactUpdater.start();
            }
        }
        else {
            // This path uses Domain.getInstance() directly, so it assumes a Domain already exists,
            // as the first load creates one.
            if (serverContactsTask == null || (serverContactsTask.getStatus() != AsyncTask.Status.RUNNING && serverContactsTask.getStatus() != AsyncTask.Status.PENDING))
                serverContactsTask = new ServerContact.GetServerContacts().execute(null, Domain.getInstance().getResidential());
            refreshStateUI();
        }
    }

    private void registerContentObserver() {

        if (mObserver == null) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            // The Handler is created on the calling thread, the UI thread from onResume, so
            // onChange runs there.
            mObserver = new ContentObserver(new Handler()) {
                public boolean deliverSelfNotifications() {
                    return true;
                }

                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    // The flag is cleared and the old list destroyed first, so that
                    // retrievePhoneContacts starts a fresh load.
                    retrievedPersonalContacts = false;
                    PhoneContact.destroyPhoneContacts();
                    retrievePhoneContacts();
                }

            };

            try {
                // Without permission to read contacts, the SecurityException is ignored and no
                // change notifications arrive.
                contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mObserver);
            } catch (java.lang.SecurityException e) {
                // do nothing
            }
        }
    }

    /**
     * The flag is set before the thread starts, so repeated calls start no second load until an
     * observer change clears it.
     */
    private void retrievePhoneContacts() {
        if (!retrievedPersonalContacts) {
            retrievedPersonalContacts = true;
            // The context is captured now because getActivity() may return null by the time the
            // worker thread runs.
            final Context c = this.getActivity();
            Thread loadContactsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PhoneContact.getContacts(c);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                phoneAdapter.notifyDataSetChanged();
                                // onUpdate(true) only stops the refresh spinner and clears the
                                // swipe flag; the state is left unchanged.
                                onUpdate(true);
                            }
                        });
                    }
                }
            });
            loadContactsThread.start();
        }
    }

    /**
     * Refreshes the server contacts through a GetServerContacts task
     */
    private void refreshServerContacts() {
        // Shows the loading state and clears the server list before a fresh fetch; this fragment
        // is passed as the task's first argument.
        updateState(State.LOADING);
        ServerContact.resetServerContacts();
        serverContactsTask = new ServerContact.GetServerContacts().execute(this, Domain.getInstance().getResidential());
    }

    private void setupUISpinner() {

        // Assumes the hosting activity's layout contains the nav spinner; each call replaces the
        // previous listener.
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long arg3) {
                Log.d("ContactFragment", "Spinner Item Selected: " + selectedItemPosition + "viewServer: " + viewServer);

                // Acts only on a real change: position 0 selects the server list and position 1
                // the phone list, and a reselection of the current list is ignored.
                if (selectedItemPosition == 0 && !viewServer) {

                    // SERVER
                    if (ServerContact.serverContacts.size() == 0 && !ServerContact.isGetting)
                        serverContactsTask = new ServerContact.GetServerContacts().execute(this, Domain.getInstance().getResidential());

                    viewServer = true;
                    dataParentView.setEnabled(true);
                    dataView.setAdapter(serverAdapter);
                    ContactFragment.this.screenType = "Server";

                    Log.i(TAG, "Setting screen name: " + screenType + " Contacts");
                    mTracker.setScreenName(screenType + " Contacts Screen");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    emptyText.setText(R.string.no_contacts_server_message);
                    emptyRefreshButton.setVisibility(View.VISIBLE);
                    refreshStateUI();
                    // The add-contact action is shown only for the server list and hidden for
                    // phone contacts.
                    if (addItem != null)
                        addItem.setVisible(true);

                } else if (selectedItemPosition == 1 && viewServer) {

                    // Starts the phone load if it has not run, then switches the list view to the
                    // phone adapter.
                    retrievePhoneContacts();

                    viewServer = false;
                    dataParentView.setEnabled(false);
                    dataView.setAdapter(phoneAdapter);
                    ContactFragment.this.screenType = "Phone";
                    Log.i(TAG, "Setting screen name: " + screenType + " Contacts");
                    mTracker.setScreenName(screenType + " Contacts Screen");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    emptyText.setText(R.string.no_contacts_phone_message);
                    emptyRefreshButton.setVisibility(View.INVISIBLE);
                    refreshStateUI();
                    if (addItem != null)
                        addItem.setVisible(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Syncs the spinner with viewServer; because the listener ignores the current list, this
        // selection changes nothing when the two already match.
        if (viewServer)
            spinner.setSelection(0);
        else
            spinner.setSelection(1);
    }

    /**
     * The UI is refreshed only when the state actually changes.
     */
    private static void updateState(State newState) {

        if (currentState != newState) {
            currentState = newState;
            refreshStateUI();
        }
    }

    private static void refreshStateUI() {
        // UI Not initialized yet
        if (dataView == null || emptyView == null || loadingView == null) return;

        switch (currentState) {
            case START:
            case LOADING:
                dataParentView.setVisibility(View.GONE);
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // During a swipe refresh the loading view is left as it was, so the list area
                // simply hides behind the swipe spinner.
                if (!swipeToRefresh)
                    loadingView.setVisibility(View.VISIBLE);
                break;

            case DATA:
                // In DATA, the list is shown only if the adapter now in use has items; otherwise
                // the empty view with its message appears.
                if (viewServer ? serverAdapter.getCount() > 0 : phoneAdapter.getCount() > 0) {
                    dataParentView.setVisibility(View.VISIBLE);
                    dataView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    dataParentView.setVisibility(View.GONE);
                    dataView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Cancels any running server task, interrupting it if needed, and returns to START, so the
     * updater loop ends and the next fragmentVisible reloads from scratch.
     */
    public static void resetStateMachine() {
        try {
            if (serverContactsTask != null) {
                serverContactsTask.cancel(true);
            }
            currentState = State.START;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
