/*
 * Shows the call history tab: it starts background fetches with CallHistory.GetCallHistoryTask,
 * shows one of four filtered lists in a LazyListView, and switches between loading, empty and data
 * views. The views, adapters, display state, selected filter and latest task are held in static
 * fields, so every instance and the static helpers share them. onUpdate decides from the list size
 * and a retry counter whether to fetch again or show the results, and then matches entries to
 * contact names. A spinner in the host activity picks which adapter the list shows, and search
 * text filters all four adapters at once.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.lanralin.snapmobileandroid.fragments.adapters.CallHistoryAdapter;
import com.lanralin.snapmobileandroid.fragments.tabs.details.CallHistoryDetailsFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Serves as the list's endless listener through loadData and its row click listener, and is passed
 * to each adapter as the click listener that onClick handles for info buttons.
 */
public class CallHistoryFragment extends Fragment implements LazyListView.EndlessListener, View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "CallHistoryFragment";
	/**
	 * Static, so it outlives a single fragment instance; nothing here ever sets it back to START,
	 * so the first fetch in onCreate happens only once.
	 */
	private static TabFragment.State currentState = TabFragment.State.START;
	private Tracker mTracker;
	/**
	 * Builds the analytics screen name, such as "Missed" giving "Missed Call History Screen".
	 */
	private String historyPage = "";
	/**
	 * Matches both the spinner position and the ALL_CALLS..OUTBOUND_CALLS constants; being static,
	 * the chosen filter survives the fragment being recreated.
	 */
	public static int viewingWhichHistory = 0;

	/**
	 * Recreated in every onCreate over the shared CallHistory lists, replacing the previous static
	 * adapters.
	 */
	public static CallHistoryAdapter allAdapter, missedAdapter, incomingAdapter, outgoingAdapter;

	/**
	 * refreshStateUI does nothing while any of these static views is still null.
	 */
	private static View loadingView, emptyView;
	private static LazyListView dataView;
	private static SwipeRefreshLayout dataParentView;
	/**
	 * While true, the loading state keeps the full-screen loading view hidden during a
	 * pull-to-refresh.
	 */
	private static boolean swipeToRefresh = false;

	private TextView emptyText;

	public static final int ALL_CALLS = 0;
	public static final int MISSED_CALLS = 1;
	public static final int INCOMING_CALLS = 2;
	public static final int OUTBOUND_CALLS = 3;

	/**
	 * The most recently started fetch; loadData and resetCallHistory check its status so that a
	 * new fetch does not overlap a running one.
	 */
	public static AsyncTask<Object, Void, JSONArray> callHistoryTask;

	/**
	 * Counts repeat fetches; onUpdate stops at 3 and loadData at 15, and only resetCallHistory
	 * sets it back to 0.
	 */
	private int timesUpdated = 0;
	/**
	 * Size recorded by loadData; onUpdate compares against it to detect a fetch that added no
	 * rows.
	 */
	private int lastSize = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Moving to LOADING straight after starting the fetch means later onCreate calls skip this
		// block.
		if (currentState == TabFragment.State.START) {
			callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "1");
			updateState(TabFragment.State.LOADING);
		}

		mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

		historyPage = "All";
		// Each adapter gets this fragment so info button clicks reach onClick.
		allAdapter = new CallHistoryAdapter(getActivity(), CallHistory.myCallHistories, this);
		missedAdapter = new CallHistoryAdapter(getActivity(), CallHistory.missedHistories, this);
		incomingAdapter = new CallHistoryAdapter(getActivity(), CallHistory.incomingHistories, this);
		outgoingAdapter = new CallHistoryAdapter(getActivity(), CallHistory.outgoingHistories, this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_call_history, container, false);
		dataParentView = view.findViewById(R.id.call_history_data_parent_view);
		dataView = view.findViewById(R.id.call_history_data_view);
		loadingView = view.findViewById(R.id.call_history_loading_view);
		emptyView = view.findViewById(R.id.call_history_empty_view);
		emptyText = view.findViewById(R.id.call_history_empty_text);
		Button refreshButton = view.findViewById(R.id.call_history_empty_button);
		// The button in the empty view does a full reset rather than a plain refresh.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetCallHistory();
			}
		});

		dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Set before the fetch so refreshStateUI will not show the loading view over the
				// swipe indicator.
				swipeToRefresh = true;
				refreshCallHistory();
			}
		});

		dataView.setLoadingView(R.layout.loading_layout);
		dataView.setListener(this);
		dataView.setOnItemClickListener(this);

		// Set the adapter that corresponds to the currently selected tab
		switch (viewingWhichHistory) {
			case ALL_CALLS:
				dataView.setAdapter(allAdapter);
				emptyText.setText(R.string.no_call_history_all_message);
				break;

			case MISSED_CALLS:
				dataView.setAdapter(missedAdapter);
				emptyText.setText(R.string.no_call_history_missed_message);
				break;

			case INCOMING_CALLS:
				dataView.setAdapter(incomingAdapter);
				emptyText.setText(R.string.no_call_history_incoming_message);
				break;

			case OUTBOUND_CALLS:
				dataView.setAdapter(outgoingAdapter);
				emptyText.setText(R.string.no_call_history_outgoing_message);
				break;

			default:
				dataView.setAdapter(allAdapter);
				emptyText.setText(R.string.no_call_history_all_message);
		}

		// The visible hint may arrive before attach; run the visible setup once the views exist.
		if (getUserVisibleHint()) {
			fragmentVisible();
		}

		return view;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main_tabs_menu, menu);
		// Shares the inflated menu through TabFragment's static field.
		TabFragment.menu = menu;

		MenuItem searchItem = menu.findItem(R.id.action_bar_search);

		final SearchView sv;

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		// Search is hidden on this tab, but its listener is still installed below.
		if (searchItem != null) {
			searchItem.setVisible(false);

			sv = (SearchView) searchItem.getActionView();
		} else {
			sv = null;
		}
		if (sv != null) {
			sv.setVisibility(View.GONE);
			sv.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

			// Filter the call history when the user enters a string.
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Applying the same query to all four adapters keeps the lists consistent when
					// the spinner switches between them.
					allAdapter.getFilter().filter(newText);
					missedAdapter.getFilter().filter(newText);
					incomingAdapter.getFilter().filter(newText);
					outgoingAdapter.getFilter().filter(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String newText) {
					Log.i(TAG,"onQueryTextSubmit" + newText);
					return true;
				}
			});
		}

		MenuItem addContact = menu.findItem(R.id.action_bar_add_contact);
		if (addContact != null) {
			addContact.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void loadData() {
		int currentSize = CallHistory.myCallHistories.size();
		// Recorded so onUpdate can tell whether the following fetch grew the list.
		lastSize = currentSize;

		// A repeat fetch needs an existing task that is not running and fewer than 15 attempts;
		// the else branch also runs while a task is running or when none has been started, and
		// then it only logs.
		if (callHistoryTask != null && callHistoryTask.getStatus() != AsyncTask.Status.RUNNING && timesUpdated < 15) {
			// The AsyncTask is not running, so let's call this task again
			++timesUpdated;
			callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "0");
		} else {
			Log.d(TAG, "Too many tasks in the Call History Fragment. Aborting");

			// If we've run out attempts, then remove the loading view and append the finished state.
			if (timesUpdated >= 15) {
				Log.e(TAG, "Removing Loading View");
				dataView.removeLoadingView();
				dataView.setLoadingView(R.layout.loading_finished_layout);
			}
		}

	}

	/**
	 * Example: 20 entries with timesUpdated at 0 starts another fetch and sets it to 1; this
	 * repeats until 3 fetches are made or 50 entries exist, and then the results are shown.
	 */
	public void onUpdate() {
		int currentSize = CallHistory.myCallHistories.size();

		// Any data at all ends the loading state and stops the swipe indicator.
		if (currentSize > 0) {
			swipeToRefresh = false;
			if (dataParentView != null) {
				dataParentView.setRefreshing(false);
			}
			updateState(TabFragment.State.DATA);
		}

		// if listview finished loading, stop refreshing.
		if (lastSize == currentSize && currentSize != 0) {
			dataView.removeLoadingView();
			dataView.dontFetchData();
			dataView.smoothScrollBy(-120, 0);
			swipeToRefresh = false;
			if (dataParentView != null) {
				dataParentView.setRefreshing(false);
			}
			updateState(TabFragment.State.DATA);
		}
		Log.i(TAG, "Times updated: " + timesUpdated + " currentSize: " + currentSize);
		// Call the async task
		if (timesUpdated < 3 && currentSize < 50) {
			Log.i(TAG, "Times updated <3, fetching call history again.");
			callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "0");
			++timesUpdated;
		} else {
			// Show our results
			swipeToRefresh = false;
			if (dataParentView != null) {
				dataParentView.setRefreshing(false);
			}
			updateState(TabFragment.State.DATA);
			// The empty view is attached only at this point, once fetching has stopped.
			dataView.setEmptyView(emptyView);
			// With zero entries the loading row is removed and fetching turned off, since nothing
			// is left to page through.
			if (currentSize == 0) {
				try {
					dataView.removeLoadingView();
					dataView.dontFetchData();
					dataView.smoothScrollBy(-120, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Only entries not yet matched to a contact are looked up here.
		syncContactNames(false);
	}

	// Onclick for the info button on Call History
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.InfoImageButton:
				// The tag holds the row position as a string; a tag equal to the list size is
				// ignored, and only smaller values open details.
				if (CallHistory.myCallHistories.size() != Integer.parseInt(v.getTag().toString())) {
					int position = Integer.parseInt(v.getTag().toString());

					//Opens call history details specific to the item that was clicked
					CallHistoryDetailsFragment callHistoryDetailsFragment = new CallHistoryDetailsFragment();

					// include info to describe the situation in the next fragment
					Bundle args = new Bundle();
					// Both the position and the current filter index are passed, so the details
					// screen receives the position together with the filter it was taken from.
					args.putInt("position", position);
					args.putInt("viewing", viewingWhichHistory);

					callHistoryDetailsFragment.setArguments(args);

					// Added to the back stack so Back returns to the history list.
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerView, callHistoryDetailsFragment, "CHDetailsFragment").addToBackStack(null).commit();
				}
				break;
		}

	}

	/**
	 * Entries with contactArrayPosition -1, or every entry when updateAll is true, are checked
	 * against server contacts first and then phone contacts; the first contact whose
	 * compareCallHistory matches supplies the name and its index. The index refers to whichever
	 * list matched, so 4 may mean server contact 4 or phone contact 4. Entries with no match keep
	 * -1 and are checked again on the next call.
	 */
	public static void syncContactNames(boolean updateAll) {
		boolean found;
		ArrayList<CallHistory> tempCallHistories = CallHistory.myCallHistories;
		for (int i = 0; i < tempCallHistories.size(); ++i) {
			CallHistory tempCH = tempCallHistories.get(i);
			if (tempCH.contactArrayPosition == -1 || updateAll) {
				found = false;
				for (int j = 0; j < ServerContact.serverContacts.size(); ++j) {
					Contact tempC = ServerContact.serverContacts.get(j);
					if (tempC.compareCallHistory(tempCH)) {
						found = true;
						tempCH.contactArrayPosition = j;
						tempCH.name = tempC.getWholeName();
						break;
					}
				}

				// check the phone contacts if we didn't find anything on the server
				if (!found) {
					for (int j = 0; j < PhoneContact.myPhoneContacts.size(); ++j) {
						Contact tempC = PhoneContact.myPhoneContacts.get(j);
						if (tempC.compareCallHistory(tempCH)) {
							found = true;
							tempCH.contactArrayPosition = j;
							tempCH.name = tempC.getWholeName();
							break;
						}
					}
				}
			}
		}

		// Redraws the rows so the newly filled names appear.
		if (dataView != null) {
			dataView.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/** Check to make sure this doesn't get called when the loading row is pressed */
		if (CallHistory.myCallHistories.size() > position) {
            CallHistoryAdapter currentAdapter;

            // Set the adapter that corresponds to the currently selected tab
            switch (viewingWhichHistory) {
                case ALL_CALLS:
                default:
                    currentAdapter = allAdapter;
                    emptyText.setText(R.string.no_call_history_all_message);
                    break;

                case MISSED_CALLS:
                    loadData();
                    currentAdapter = missedAdapter;
                    emptyText.setText(R.string.no_call_history_missed_message);
                    break;

                case INCOMING_CALLS:
                    currentAdapter = incomingAdapter;
                    emptyText.setText(R.string.no_call_history_incoming_message);
                    break;

                case OUTBOUND_CALLS:
                    currentAdapter = outgoingAdapter;
                    emptyText.setText(R.string.no_call_history_outgoing_message);
                    break;
            }

            // Get the item that was selected
            if (currentAdapter.getItem(position) != null) {
                String phone = currentAdapter.getItem(position).number;
                ((MainActivityTabbed) getActivity()).callNumber(phone);
            }
        }
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && getActivity() != null) {
			fragmentVisible();
		}
	}


	/**
	 * Runs each time the tab becomes visible: it installs the spinner listener on the activity's
	 * nav_spinner, restores a non-default selection, starts a fetch and redraws from the current
	 * state.
	 */
	public void fragmentVisible() {
		// switch the shown call history when another spinner entry is selected
		final Spinner spinner = getActivity().findViewById(R.id.nav_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long rowId) {
				// if the position is the same as before, do nothing
				if (viewingWhichHistory == position) {
					return;
				}

				// Stored first, because onItemClick and refreshStateUI read this value to pick the
				// adapter.
				viewingWhichHistory = position;

				switch (position) {
					case ALL_CALLS:
						dataView.setAdapter(allAdapter);
						historyPage = "All";
						Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
						mTracker.setScreenName(historyPage + " Call History Screen");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
						emptyText.setText(R.string.no_call_history_all_message);
						break;

					case MISSED_CALLS:
						loadData();
						dataView.setAdapter(missedAdapter);
						historyPage = "Missed";
						Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
						mTracker.setScreenName(historyPage + " Call History Screen");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
						emptyText.setText(R.string.no_call_history_missed_message);
						break;

					case INCOMING_CALLS:
						dataView.setAdapter(incomingAdapter);
						historyPage = "Incoming";
						Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
						mTracker.setScreenName(historyPage + " Call History Screen");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
						emptyText.setText(R.string.no_call_history_incoming_message);
						break;

					case OUTBOUND_CALLS:
						dataView.setAdapter(outgoingAdapter);
						historyPage = "Outgoing";
						Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
						mTracker.setScreenName(historyPage + " Call History Screen");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
						emptyText.setText(R.string.no_call_history_outgoing_message);
						break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// ALL_CALLS is the first position, so only other filters need restoring on the spinner.
		if (viewingWhichHistory != ALL_CALLS) {
			spinner.setSelection(viewingWhichHistory);
		}

		// A fresh fetch is started every time the tab is shown, regardless of any task already
		// running.
		callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "1");

		refreshStateUI();
	}


    /*	listViewNotifyDataSetChanged()
     *  Made to catch a potential exception occurring occasionally.
     */
	public static void listViewNotifyDataSetChanged() {
		try {
			if (dataView != null) {
				dataView.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws only when the state actually changes; a call that repeats the current state does
	 * nothing.
	 */
	private static void updateState(TabFragment.State state) {
		if (currentState != state) {
			currentState = state;
			refreshStateUI();
		}
	}

	private static void refreshStateUI() {
		// Before onCreateView the state is only stored; fragmentVisible calls this again once the
		// views exist.
		if (dataView == null || emptyView == null || loadingView == null) {
			return;
		}

		// START and LOADING hide the list and empty view; DATA shows either the list or the empty
		// view depending on the current filter's adapter count.
		switch (currentState) {
			case START:
			case LOADING:
				dataParentView.setVisibility(View.GONE);
				dataView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				if (!swipeToRefresh) {
					loadingView.setVisibility(View.VISIBLE);
				}
				break;
			case DATA:
				// A filter index outside 0 to 3 leaves every visibility unchanged.
				switch (viewingWhichHistory) {
					case ALL_CALLS:
						if (allAdapter.getCount() > 0) {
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
					case MISSED_CALLS:
						if (missedAdapter.getCount() > 0) {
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
					case INCOMING_CALLS:
						if (incomingAdapter.getCount() > 0) {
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
					case OUTBOUND_CALLS:
						if (outgoingAdapter.getCount() > 0) {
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
				break;
		}
	}

	/**
	 * Unlike loadData and resetCallHistory, this starts a fetch without checking for a running
	 * task or the retry counters.
	 */
	void refreshCallHistory() {
		callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "1");
	}

	void resetCallHistory() {
		// While a fetch is running the reset does nothing; otherwise the counters and stored
		// histories are cleared before the new fetch, and the loading view is shown.
		if (callHistoryTask == null || callHistoryTask.getStatus() != AsyncTask.Status.RUNNING) {
			timesUpdated = 0;
			lastSize = 0;
			CallHistory.resetCallHistories();
			callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "0");
			updateState(TabFragment.State.LOADING);
		}
	}
}
