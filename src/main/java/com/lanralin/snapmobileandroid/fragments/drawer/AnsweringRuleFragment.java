/*
 * Lists the user's answering rules in a drag-and-drop list so their order can be changed, and
 * opens a detail screen when a rule's info view is clicked. When the fragment is destroyed, it
 * starts one task to send the new order and another to reload the rules, and it keeps the reload
 * in a static field. The next time a view is created, a background thread waits on that reload
 * behind a progress dialog before the list is built on the UI thread. The list view is also
 * static, so it is cleared when the view goes away, and long clicks check it before dragging.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.AnsweringRuleAdapter;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import org.json.JSONArray;

/**
 * Fragment that shows an overview of the user's Answering Rules and their execution order
 */
public class AnsweringRuleFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{
    public static final String TAG = "AnsweringRuleFragment";
    public static AsyncTask<Object, Void, JSONArray> getAnsweringRulesTask = null;
    /**
     * Private and static, so it outlives this instance; the code here only ever assigns a new
     * task, so after the first destroy every later view waits on it, and get returns at once if
     * the task has finished.
     */
    private static AnsweringRule.GetAnsweringRulesTask getRulesTask = null;
    private static DynamicListView listView;
    private MainActivityTabbed mainActivity;
    private ProgressDialog pd;
    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mainActivity = (MainActivityTabbed) getActivity();

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        // Send a screen view.
        Log.i(TAG, "Setting screen name: Answering Rules");
        mTracker.setScreenName("Answering Rules Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs in onDestroy rather than onDestroyView, so opening the info screen does not trigger
        // a save or a reload, because that screen only replaces the view and keeps this fragment
        // on the back stack. Under AsyncTask's default serial executor, the reorder finishes
        // before the reload starts.
        new AnsweringRule.ReorderAnsweringRulesTask().execute(this , mainActivity);
        getRulesTask = new AnsweringRule.GetAnsweringRulesTask();
        getRulesTask.execute(mainActivity, mainActivity);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_answering_rules));

        View view = inflater.inflate(R.layout.fragment_answering_rule, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        if(getRulesTask != null){
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.loading_answering_rules));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();

            // Wait for the pending rules refresh before building the list
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // get blocks this worker thread, not the UI thread; a failed or interrupted
                    // wait is only logged, and the list is built anyway.
                    try {
                        getRulesTask.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final FragmentActivity activity = getActivity();
                    // If the fragment was detached during the wait, there is no activity to post
                    // to, so the list is not built.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            setupView(view);
                        }
                    });
                }
            });
            thread.start();
        }else{
            setupView(view);
        }
    }

    private void setupView(View view){
        listView = (DynamicListView) view.findViewById(R.id.answeringRuleDynamicListView);
        listView.enableDragAndDrop();
        AnsweringRuleAdapter adapter = new AnsweringRuleAdapter(mainActivity, this);
        listView.setAdapter(adapter);
        // Drags start from the view with the grip id inside each row.
        TouchViewDraggableManager tvdm = new TouchViewDraggableManager(R.id.answeringRuleGrip);
        listView.setDraggableManager(tvdm);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answeringRuleInfo:
                AnsweringRuleInfoFragment infoFrag = new AnsweringRuleInfoFragment();
                Bundle bundle = new Bundle();
                // The clicked view's tag holds the rule's position as text, and it is passed to
                // the detail fragment under this key.
                bundle.putInt("AnsweringRule Position", Integer.parseInt(v.getTag().toString()));
                infoFrag.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().
                        replace(R.id.containerView, infoFrag,
                                "AnsweringRuleInfoFragment")
                        .addToBackStack(null)
                        .commit();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            if (listView != null && v != null && v.getTag() instanceof Integer) {
                // The header count is subtracted from the tag, so with one header view a tag of 3
                // drags item 2.
                listView.startDragging((((Integer)v.getTag()).intValue() - listView.getHeaderViewsCount()));
                // Returning true consumes the long click; any other case, including a failure
                // while starting the drag, returns false.
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "unable to move view.");
        }
        return false;
    }
}
