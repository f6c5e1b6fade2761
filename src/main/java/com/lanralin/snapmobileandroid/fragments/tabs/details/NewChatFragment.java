/*
 * Shows a filterable list of contacts to start a chat with, plus a row that opens a chat with
 * whatever text is typed. One static CallAutocompleteAdapter is shared by every instance:
 * onCreateView or onResume builds it from chatContacts when it is null, and onDestroy or
 * eraseContactAdapter clears it so the next build picks up current contact data. Each keystroke
 * filters that adapter and copies the text into the new-number row. Tapping a contact with at most
 * one number, or tapping the new-number row, hands a number string to MainActivityTabbed.showChat.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.CallAutocompleteAdapter;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;

import java.util.ArrayList;

public class NewChatFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = "NewChatFrag";
    /**
     * Static, so the adapter and its contact snapshot outlive a single fragment instance; null is
     * the signal that it must be rebuilt from ServerContact and PhoneContact.
     */
    private static CallAutocompleteAdapter contactAdapter;

    /**
     * Lets other code force the next onCreateView or onResume to rebuild the list, for example
     * after the contact lists change.
     */
    public static void eraseContactAdapter(){
        contactAdapter = null;
    }

    /**
     * Both strings go into the argument bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static NewChatFragment newInstance(String param1, String param2) {
        NewChatFragment fragment = new NewChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept as a field so onResume can attach a rebuilt adapter without inflating the view again.
     */
    private ListView contactSuggestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_chat, container, false);

        final EditText filterView = (EditText) view.findViewById(R.id.new_chat_filter);
        final TextView newNumber = (TextView) view.findViewById(R.id.new_chat_filter_number);
        final RelativeLayout newLayout = (RelativeLayout) view.findViewById(R.id.new_chat_new_number_layout);
        // Passes the raw typed text, not a formatted number, so the chat opens with exactly what
        // the user entered.
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                ((MainActivityTabbed)getActivity()).showChat(filterView.getText().toString());
            }
        });
        contactSuggestions = (ListView) view.findViewById(R.id.call_contact_suggestions);

        // Build the contact list once, keeping only contacts that have a number
        if(contactAdapter == null) {

            contactAdapter = new CallAutocompleteAdapter(getActivity(), chatContacts());

        }

        //This is to clear up previous filtered results, if any
        //calls the performFiltering of the CallAutocompleteAdapter to show all the contacts
        contactAdapter.getFilter().filter("");

        filterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //calls the performFiltering of the CallAutocompleteAdapter to filter with the query string in the edit text
                contactAdapter.getFilter().filter(charSequence);

                // The row mirrors the query and is hidden again once the query is cleared back to
                // empty.
                newNumber.setText(charSequence);
                if(charSequence.length() == 0){
                    newLayout.setVisibility(View.GONE);
                } else {
                    newLayout.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The adapter is shared, so a new view reuses the existing filtered data rather than
        // copying it.
        contactSuggestions.setAdapter(contactAdapter);

        contactSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                contactClicked(position);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the shared adapter was erased while this fragment stayed alive, rebuild it from the
        // same contacts as onCreateView and reattach it to the list.
        if(contactAdapter == null) {
            // Reapplies the current query to the fresh adapter; otherwise the list would show
            // every contact while the box still held text.
            contactAdapter = new CallAutocompleteAdapter(getActivity(), chatContacts());
            contactSuggestions.setAdapter(contactAdapter);
            EditText filterView = (EditText) getView().findViewById(R.id.new_chat_filter);
            contactAdapter.getFilter().filter(filterView.getText());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the static adapter here means a later instance never reuses contacts captured
        // by a destroyed one.
        contactAdapter = null;
    }

    /** The contacts a new chat can be opened with. */
    private static ArrayList<Contact> chatContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();

        // Server contacts are added before phone contacts, and a contact whose first available
        // number is the empty string is skipped.
        for(Contact c : ServerContact.serverContacts)
            if(! "".equals(c.getFirstAvailableNumber()))
                contacts.add(c);

        // Phone contacts are included only when the user has at least one SMS number; with none,
        // only server contacts are offered.
        if( User.user.getSmsNumbers().size() > 0 ) {
            for(Contact c : PhoneContact.myPhoneContacts)
                if(! "".equals(c.getFirstAvailableNumber()))
                    contacts.add(c);
        }
        return contacts;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure from the activity cast or the action bar is printed and ignored, so the
        // fragment still shows.
        try {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getContext().getString(User.getChatAndSmsResource()));

            // The spinner belongs to the activity layout, not this fragment, so it may be absent
            // and is null-checked.
            Spinner domainSpinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
            if (domainSpinner != null)
                domainSpinner.setVisibility(View.GONE);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void contactClicked(int position) {

        // Position comes from the list bound to this same adapter. A contact with two or more
        // numbers does nothing when tapped.
        Contact contact = contactAdapter.getItem(position);

        // Only contacts with a single number open a chat directly
        if (contact.getTotalNumbers() <= 1) {
            ((MainActivityTabbed) getActivity()).showChat(contact.getFirstAvailableNumber());
        }
    }
}
