/*
 * Shows the "More" tab as a fixed list of labels and passes each tap to the host activity, which
 * must be a MainActivityTabbed since getActivity() is cast to it. When the tab becomes visible, it
 * shows the action bar with its title and hides the navigation spinner that the contacts tab uses.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.dummy.DummyContent;

public class MoreFragment extends Fragment {

    /**
     * The order is significant: an item's index is the position passed to showNavItemSelected,
     * except "Submit Log", which opens the bug report, and "Log Out", which is the activity's 4.
     */
    private String [] mobileArray = {
                "Answering Rules",
                "Greetings",
                "Settings",
                "About",
                "Submit Log",
                "Log Out"
                                } ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View moreView = inflater.inflate(R.layout.fragment_more_list, container, false);
        ArrayAdapter adapter = new ArrayAdapter<String>(this.getContext(),
                android.R.layout.select_dialog_item, mobileArray);

        ListView listView = (ListView) moreView.findViewById(R.id.more_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Position 4, "Submit Log", opens the bug report; position 5, "Log Out", is sent
                // as 4; positions 0 to 3 are passed through unchanged.
                if (position == 4) ((MainActivityTabbed)getActivity()).showBugReport();
                else ((MainActivityTabbed)getActivity()).showNavItemSelected(position == 5 ? 4 : position);
            }
        });
        return moreView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fragmentVisible();
        }
    }

    private void fragmentVisible() {
        // Any failure, e.g. a null activity or action bar when visibility changes before
        // attachment, is logged and the title update is skipped.
        try {
            // show title and hide spinner
            ((MainActivityTabbed)getActivity()).getSupportActionBar().show();
            ((MainActivityTabbed)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((MainActivityTabbed)getActivity()).getSupportActionBar().setTitle( getContext().getString(R.string.title_more));
            // The spinner may be absent from the activity layout, so it is hidden only when found.
            Spinner navigationSpinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
            if (navigationSpinner != null) {
                navigationSpinner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnMoreFragmentInteractionListener {
        void onMoreFragmentInteraction(DummyContent.DummyItem item);
    }

}
