/*
 * Shows a form to add a new server contact or edit an existing one, and pushes the result to the
 * server. Its mode comes from the "Contact Position" argument. onCreate resolves the existing
 * contact from ServerContact.serverContacts, and onCreateView fills the fields from it or from
 * prefill arguments. Text watchers then raise the shared static addingOrEditing flag. Tapping the
 * submit menu item runs submit(), which builds a new or copied ServerContact, starts a "create" or
 * "update" task, pops the fragment and resyncs call history names.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AddEditContactFragment extends Fragment {
    public static final String TAG = "AddEditContactFragment";
    /**
     * Shared across the app and set to true by any text change in the form. submit() clears it, so
     * it stays true only while the form holds unsubmitted edits.
     */
    public static boolean addingOrEditing = false;
    private EditText firstName;
    private EditText lastName;
    private EditText workNumber;
    private EditText cellNumber;
    private EditText homeNumber;
    private EditText email;
    /**
     * Null in add mode and set only in edit mode. submit() uses it to choose between creating and
     * updating.
     */
    private Contact originalContact;
    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is needed to make sure the on create options menu is called.
        setHasOptionsMenu(true);
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        // Bundle arguments
        int contactPosition = getArguments().getInt("Contact Position");
        // Edit mode only when the position is above -1; it indexes ServerContact.serverContacts, as
        // ContactDetailsFragment passes it. Callers must pass -1 for a new contact, because Bundle.getInt returns 0 when the
        // key is absent, which would open the first contact for editing.
        if (contactPosition > -1) {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_edit_contact));
            originalContact = ServerContact.serverContacts.get(contactPosition);
        }

        // Collapses the tab's expanded search view, if there is one, so it does not stay open over
        // this form.
        if (TabFragment.menu != null && TabFragment.menu.findItem(R.id.action_bar_search) != null) {
            TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_add_edit_contact, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();



        firstName = (EditText) rootView.findViewById(R.id.FirstNameEditText);
        lastName = (EditText) rootView.findViewById(R.id.LastNameEditText);
        workNumber = (EditText) rootView.findViewById(R.id.WorkNumberEditText);
        cellNumber = (EditText) rootView.findViewById(R.id.CellNumberEditText);
        homeNumber = (EditText) rootView.findViewById(R.id.HomeNumberEditText);
        email = (EditText) rootView.findViewById(R.id.EmailEditText);
        TextView ext = (TextView) rootView.findViewById(R.id.ExtensionSecondView);

        // Bundle arguments
        int contactPosition = getArguments().getInt("Contact Position");
        // If viewing or editing a contact
        if (contactPosition > -1) {
            // The fields are filled before any TextWatcher is attached below, so this prefill does
            // not set addingOrEditing.
            workNumber.setText(originalContact.getWorkNumber());
            cellNumber.setText(originalContact.getCellNumber());
            homeNumber.setText(originalContact.getHomeNumber());
            // Only the first stored email is shown and editable. Other entries are kept untouched
            // in the list.
            if (originalContact.email.size() >= 1)
                email.setText(originalContact.email.get(0));
            firstName.setText(originalContact.getFirstName());
            lastName.setText(originalContact.getLastName());

            // Do not change names if the contact has a presence
            if (originalContact.presence != -1) {
                firstName.setEnabled(false);
                lastName.setEnabled(false);
            }

            // The extension row stays hidden unless the contact has a non-empty extension, and the
            // extension itself is read-only.
            if (!originalContact.getExtension().equals("")) {
                rootView.findViewById(R.id.ExtensionTextView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.add_edit_contact_extension_layout).setVisibility(View.VISIBLE);
                ext.setVisibility(View.VISIBLE);
                ext.setText(originalContact.getExtension());
                ext.setEnabled(false);
            }
        } else {

            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_add_contact));

            // In add mode, a "number" argument prefills the work number, and a "CallHistory
            // Position" string prefills the cell number.
            if (getArguments().getString("number") != null) {
                workNumber.setText(getArguments().getString("number"));
            }
            String number = getArguments().getString("CallHistory Position");
            if (number != null) {
                // Removes everything except digits, * and #, so "(555) 123-4567" becomes
                // "5551234567".
                cellNumber.setText(number.replaceAll("[^0-9*#]+", ""));
            }
        }



        // Mark the form as edited when any field changes.
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every field uses the same watcher body, so a change to any one of the six fields
                // marks the form as edited.
                addingOrEditing = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        workNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        cellNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        homeNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                addingOrEditing = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        return rootView;
    }

    /***
     * Needed to inflate this fragments submit menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.submit_menu, menu);
        // Adds the submit button that onOptionsItemSelected listens for.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /***
     * Listens for the submit menu button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_bar_submit) {
            submit();
        }

        // Returning false leaves the item unconsumed, even after submit, so normal menu processing
        // continues.
        return false;
    }

    // Hides the soft keyboard if a view has focus
    private void hideSoftKeyboard() {
        // getCurrentFocus() is null when no view is focused, and its window token is needed to
        // hide the keyboard.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /***
     * Creates or edits contact.
     */
    public void submit() {

        // Cleared before saving so the app no longer treats the form as holding unsaved edits once
        // it is popped.
        addingOrEditing = false;
        // add contact
        if (originalContact == null) { // can now assume that this is a new server contact
            // The fields not on this form are passed as empty strings, with false for the boolean.
            // The email field's text is passed as is, even when it is empty.
            ServerContact addedContact = new ServerContact(firstName.getText().toString(), lastName.getText().toString(), workNumber.getText().toString(), cellNumber.getText().toString(), homeNumber.getText().toString(), "", "", email.getText().toString(), "","", false,"", "");
            ServerContact.serverContacts.add(addedContact);
            // sort contact list so that this contact ends up in the right place.
            Collections.sort(ServerContact.serverContacts);
            // The contact is inserted into the local sorted list before the server request is
            // started, so the list shows it right away.
            new ServerContact.AddUpDelServerContact().execute("create", addedContact, "notUpdating");
        }

        // edit contact
        else {
            // The edits go onto a new ServerContact built from the original, and only that copy is
            // sent with "update".
            Contact editedContact = new ServerContact(originalContact);
            editedContact.setFirstName(firstName.getText().toString());
            editedContact.setLastName(lastName.getText().toString());
            editedContact.setHomeNumber(homeNumber.getText().toString());
            editedContact.setCellNumber(cellNumber.getText().toString());
            editedContact.setWorkNumber(workNumber.getText().toString());
            // An existing first email is overwritten, even with an empty string. With no stored
            // email, a new one is added only when it is longer than 3 characters, so "a@b" is
            // dropped but "a@bc" is kept.
            if(editedContact.email.size()>=1) {
                editedContact.email.set(0, email.getText().toString());
            }
            else if (email.getText().toString().length() > 3){
                ArrayList<String> newEmailList = new ArrayList<>();
                newEmailList.add(email.getText().toString());
                editedContact.email = newEmailList;

            }
            //If the string array contains anything else,but it doesn't contain anything relevant, add the relevant keyword without deleting pre-existing keywords
            ArrayList<String> keywords = new ArrayList<>();
            // Splits the comma-separated tags into a list and adds "ext" unless some entry,
            // trimmed, already equals "ext". For example, tags "vip" gives ["vip"], which becomes
            // ["vip", "ext"].
            keywords.addAll(Arrays.asList(editedContact.tags.split(",")));
            if(keywords.size() == 0){
                keywords.add("ext");
            }
            else {
                boolean contains = false;
                for(int i = 0;i < keywords.size(); i++) {
                    if(keywords.get(i).trim().equals("ext")){
                        contains = true;
                    }
                }
                if(contains == false){
                    keywords.add("ext");
                }
            }
            // ArrayList.toString() gives "[vip, ext]", and the substring removes the brackets,
            // storing "vip, ext". The rejoined tags use ", " as the separator, which is why the
            // check above trims each entry.
            if(keywords.size() > 0)
                editedContact.setTags((keywords.toString().substring(1,keywords.toString().length()-1)));
            new ServerContact.AddUpDelServerContact().execute("update", editedContact, "");
        }

        // The keyboard is hidden while this fragment's activity still has the focused field,
        // before the back press pops the fragment.
        hideSoftKeyboard();
        getActivity().onBackPressed();
        // Resyncs call history names so entries show the added or renamed contact.
        CallHistoryFragment.syncContactNames(true);
    }



}
