/*
 * Shows the text-entry dial pad and has two modes, chosen by a DTMF-only flag from the arguments
 * or the saved state. In the normal mode, digits are typed into a number field and filter a list
 * of contact suggestions; a call button starts the call, using the call type stored in shared
 * preferences. In the DTMF-only mode, the number field is enlarged, digit presses are reported on
 * finger down and finger up through touch events, and the bottom buttons hang up or go back. The
 * suggestion adapter is static, so all instances share it; it is rebuilt whenever a lifecycle step
 * finds it null. The typed text is kept in a field across pause and resume.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.base.BackPressed;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.AutocompleteNumberAdapter;
import com.lanralin.snapmobileandroid.fragments.adapters.CallAutocompleteAdapter;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DialerTextFragment extends DialerFragment implements View.OnClickListener, View.OnTouchListener, BackPressed
{
    public static final String TAG = "DialerTextFragment";

    /**
     * Holds the dial field's text from onPause until onResume puts it back. It is also filled from
     * the saved state when the view is recreated.
     */
    private String textInDialer = "";

    /**
     * Packs the four flags and line IDs into the arguments bundle, under the same keys that
     * onCreateView and contactClicked read back. Fragment arguments survive recreation, so
     * contactClicked can still read the transfer flags after a restore.
     */
    public static DialerTextFragment newInstance(boolean dtmfOnly, boolean transferCall, int transferLineID, int activeLineID) {
        DialerTextFragment f = new DialerTextFragment();

        Bundle args = new Bundle();
        args.putBoolean("DialerFragment_Key_DTMFOnly", dtmfOnly);
        args.putBoolean("DialerFragment_Key_Transfer_Call", transferCall);
        args.putInt("DialerFragment_Key_Transfer_LineID", transferLineID);
        args.putInt("DialerFragment_Key_LineID", activeLineID);
        f.setArguments(args);

        return f;
    }

    //Buttons for the Dialpad
    private DialpadButton dial_0;
    private DialpadButton dial_1;
    private DialpadButton dial_2;
    private DialpadButton dial_3;
    private DialpadButton dial_4;
    private DialpadButton dial_5;
    private DialpadButton dial_6;
    private DialpadButton dial_7;
    private DialpadButton dial_8;
    private DialpadButton dial_9;
    private DialpadButton dial_star;
    private DialpadButton dial_hash;
    private FloatingActionButton callButton;
    private DialpadButton callingTypeButton;
    private DialpadButton dial_back;

    /**
     * Static, so every instance of this fragment shares one adapter and its contact list. It is
     * set to null in onDestroy, and onCreateView and onResume rebuild it when they find it null.
     */
    private static CallAutocompleteAdapter contactAdapter;
    private ListView contactSuggestions;

    //Buttons for in-call
    private LinearLayout row_actions, row_actions_incall;

    private RelativeLayout row_header_info;

    @Override
    public void onDestroy() {
        // Clears the shared adapter so the next view builds a fresh one from the current server
        // and phone contact lists. Any method that uses the adapter must first check it for null.
        contactAdapter = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the system keyboard hidden, because digits come only from the on-screen dial pad
        // buttons.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The cast fails when the host is some other activity, and the action bar may be absent.
        // Either failure is only logged, and the view is still built.
        try
        {
            ((MainActivityTabbed)getActivity()).checkMobile();
            ((MainActivityTabbed)getActivity()).getSupportActionBar().hide();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error hiding action bar.");
        }

        currentView = inflater.inflate(R.layout.dialpad_text_layout, container, false);

        dial_0 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_0);
        dial_1 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_1);
        dial_2 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_2);
        dial_3 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_3);
        dial_4 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_4);
        dial_5 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_5);
        dial_6 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_6);
        dial_7 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_7);
        dial_8 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_8);
        dial_9 =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_9);
        dial_star =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_star);
        dial_hash =  (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_hash);
        dial_back = (DialpadButton) currentView.findViewById(R.id.dialpadButton_dtmf_back);
        callButton = (FloatingActionButton)currentView.findViewById(R.id.dialpad_floating_call_button);
        callingTypeButton = (DialpadButton) currentView.findViewById(R.id.dialpad_select_calling_method);
        // Dims the call-type and backspace buttons to 54% opacity.
        callingTypeButton.setAlpha(.54f);
        dial_back.setAlpha(.54f);

        PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);

        callingTypeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                PopupMenu popup = new PopupMenu(DialerTextFragment.this.getActivity(), callingTypeButton);
                //Inflating the Popup using xml file
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.dialer_calling_type_menu, popup.getMenu());
                // Sets each menu icon's alpha to 222 of 255, about 87% opacity.
                for(int i=0;i<popup.getMenu().size();i++)
                    popup.getMenu().getItem(i).getIcon().setAlpha(222);

                popup.getMenu().findItem(R.id.call_type_app).setTitle("Call with " + getString(R.string.app_name));

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Values stored under "calltype.enable": 1 for the phone item, 2 for the
                        // ask item, and 0 for any other item, including the app item.
                        // updateCallType reads the same key.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        switch(item.getItemId())
                        {
                            case R.id.call_type_phone:
                                sharedPref.edit().putInt("calltype.enable", 1).apply();
                                break;
                            case R.id.call_type_ask:
                                sharedPref.edit().putInt("calltype.enable", 2).apply();
                                break;
                            default:
                                sharedPref.edit().putInt("calltype.enable", 0).apply();
                        }
                        // Redraws the call button's icon at once, so it matches the choice just
                        // saved.
                        updateCallType();

                        return true;
                    }
                });
                // Shows the menu through MenuPopupHelper with setForceShowIcon, so the icons set
                // above appear next to the item titles.
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder)popup.getMenu(), callingTypeButton);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        //Determine sip vs phone
            //App vs PSTN
        if(onCall() || MainActivityTabbed.mobileNumber == null)
            callingTypeButton.setVisibility(View.GONE);
        else
            callingTypeButton.setVisibility(View.VISIBLE);

        // Sets the call button's icon from the stored call type. The button has already been found
        // above, so the null check in updateCallType passes here.
        updateCallType();

        //Header/Actions
        row_header = (LinearLayout)currentView.findViewById(R.id.dialpad_header_layout);
        row_actions = (LinearLayout)currentView.findViewById(R.id.dialpad_actions_row);
        row_actions_incall = (LinearLayout)currentView.findViewById(R.id.dialpad_actions_incall_row);
        row_header_info = (RelativeLayout)currentView.findViewById(R.id.dialpad_header_info_layout);
        buttonEndCall = (FloatingActionButton)currentView.findViewById(R.id.call_bottom_left_button);
        buttonCloseDialPad = (FloatingActionButton)currentView.findViewById(R.id.call_bottom_right_button);
        buttonReturnToCall = (Button)currentView.findViewById(R.id.call_bottom_return_to_call_button);
        rightButtonLayout = (RelativeLayout)currentView.findViewById(R.id.call_bottom_right_layout);

        dialView = (EditText) currentView.findViewById(R.id.dialpad_header_number);
            // On API 21 and later, the field can still take focus and show a cursor while
            // setShowSoftInputOnFocus(false) stops the keyboard from opening. Older versions lack
            // that call, so the field is made non-focusable there instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                try
                {
                    dialView.setShowSoftInputOnFocus(false);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                dialView.setFocusable(false);
            }

            // Starts the field empty. onResume later fills it from textInDialer.
            dialView.setText("");

        dialStatus = (TextView) currentView.findViewById(R.id.dialpad_header_status);
        dialAccount = (TextView) currentView.findViewById(R.id.dialpad_header_account);
        contactSuggestions = (ListView)currentView.findViewById(R.id.call_contact_suggestions);
        // Builds the adapter only when no other instance has left one behind. Server contacts come
        // first, followed by phone contacts.
        if(contactAdapter == null)
        {
            ArrayList<Contact> contacts = new ArrayList<Contact>(ServerContact.serverContacts);
            contacts.addAll(PhoneContact.myPhoneContacts);
            contactAdapter = new CallAutocompleteAdapter(getActivity(), contacts);
        }
        // Filtering with the empty string resets any filter left on the shared adapter by an
        // earlier instance.
        contactAdapter.getFilter().filter("");
        contactSuggestions.setAdapter(contactAdapter);

        contactSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                contactClicked(position);
            }
        });

        dialStatus.setText(R.string.account_status_not_configured);

        // A fresh fragment reads its mode and line from the arguments. A recreated one reads them
        // from the saved state, along with the last dialed number and the field text.
        if (savedInstanceState == null) {
            mDTMFOnly = getArguments().getBoolean("DialerFragment_Key_DTMFOnly");
            mLineID = getArguments().getInt("DialerFragment_Key_LineID");
        }
        else {
            mDTMFOnly = savedInstanceState.getBoolean("DialerFragment_Key_DTMFOnly");
            mLastDialed = savedInstanceState.getString("DialerFragment_Key_Last_Dialed_Number");
            mLineID = savedInstanceState.getInt("DialerFragment_Key_LineID");
            textInDialer = savedInstanceState.getString(KeyDialPadDisplay);
        }

        //Default case is to show the dial pad buttons
        if (mDTMFOnly) {
            // In DTMF mode the suggestion list's layout is hidden, although the list view inside
            // it is set visible further down.
            currentView.findViewById(R.id.dialpad_header_layout).setVisibility(View.VISIBLE); //Should already be visible
            currentView.findViewById(R.id.dialpad_call_contact_suggestions_layout).setVisibility(View.GONE);

            //Text size & height increase for DTMF mode
            final int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, getResources().getDisplayMetrics());
            ((EditText)currentView.findViewById(R.id.dialpad_header_number)).setHeight(newHeight);
            ((EditText)currentView.findViewById(R.id.dialpad_header_number)).setTextSize(36.0f);
            ((EditText)currentView.findViewById(R.id.dialpad_header_number)).setGravity(Gravity.CENTER);

            // Digits get touch listeners here rather than click listeners, so onTouch can report
            // both the press and the release of each key.
            dial_0.setOnTouchListener(this);
            dial_1.setOnTouchListener(this);
            dial_2.setOnTouchListener(this);
            dial_3.setOnTouchListener(this);
            dial_4.setOnTouchListener(this);
            dial_5.setOnTouchListener(this);
            dial_6.setOnTouchListener(this);
            dial_7.setOnTouchListener(this);
            dial_8.setOnTouchListener(this);
            dial_9.setOnTouchListener(this);
            dial_star.setOnTouchListener(this);
            dial_hash.setOnTouchListener(this);

            row_header_info.setVisibility(View.VISIBLE);
            row_actions.setVisibility(View.GONE);
            row_actions_incall.setVisibility(View.VISIBLE);

            dial_back.setVisibility(View.GONE);
            dialStatus.setVisibility(View.GONE);
            dialAccount.setVisibility(View.GONE);
            contactSuggestions.setVisibility(View.VISIBLE);


            // In DTMF mode the right bottom button shows a back arrow, and the left one shows an
            // end-call icon. onClick sends them to answerCall and to the hang-up event.
            buttonCloseDialPad.setImageResource(R.drawable.ic_arrow_back_white_36dp);
            buttonEndCall.setImageResource(R.drawable.ic_call_end_white_36dp);

            buttonCloseDialPad.setOnClickListener(this);
            buttonEndCall.setOnClickListener(this);
        } else {
            currentView.findViewById(R.id.dialpad_header_layout).setVisibility(View.VISIBLE); //Should already be visible

            // In the normal mode, 0 and # also have long-press handlers, and backspace clears the
            // whole field on a long press.
            dial_0.setOnClickListener(this);
            dial_0.setOnLongClickListener(zeroLongClick);
            dial_1.setOnClickListener(this);
            dial_2.setOnClickListener(this);
            dial_3.setOnClickListener(this);
            dial_4.setOnClickListener(this);
            dial_5.setOnClickListener(this);
            dial_6.setOnClickListener(this);
            dial_7.setOnClickListener(this);
            dial_8.setOnClickListener(this);
            dial_9.setOnClickListener(this);
            dial_star.setOnClickListener(this);
            dial_hash.setOnClickListener(this);
            dial_hash.setOnLongClickListener(hashLongClick);

            callButton.setOnClickListener(this);

            dial_back.setOnClickListener(this);
            dial_back.setOnLongClickListener(backLongClick);
        } //if

        return currentView;
    }

    /**
     * Picks the call button's icon in three steps, and a later step overrides an earlier one.
     * First comes the stored call type: 0 gives the SIP dialer icon, 1 the mobile phone icon, 2
     * the plain call icon; any other value leaves the icon unchanged. With no mobile number, the
     * plain call icon is used whatever the stored value is. On a call with a mobile number, the
     * SIP icon is used. For example, stored type 1 with no mobile number ends with the plain call
     * icon.
     */
    private void updateCallType()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
        int callType = sharedPref.getInt("calltype.enable", 0);

        //The FAB may not be on-screen yet
        if(callButton != null)
        {
            switch(callType) {
                case 0:
                    callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dialer_sip_white_36dp));
                    break;
                case 1:
                    callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_phone_android_white_36dp));
                    break;
                case 2:
                    callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_white_36dp));
                    break;
            }
            //Androidphone check
            if(MainActivityTabbed.mobileNumber == null)
            {
                callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_white_36dp));
            }

            //If you're in a call, and you have androidphone the FAB ONLY supports sip
            if(onCall() && MainActivityTabbed.mobileNumber != null)
            {
                callButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dialer_sip_white_36dp));
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the text before the view may be torn down, so onResume can restore it.
        textInDialer = dialView.getText().toString();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the adapter if onDestroy of any instance has cleared the shared one, and
        // attaches it to this list.
        if(contactAdapter == null)
        {
            ArrayList<Contact> contacts = new ArrayList<Contact>(ServerContact.serverContacts);
            contacts.addAll(PhoneContact.myPhoneContacts);
            contactAdapter = new CallAutocompleteAdapter(getActivity(), contacts);
            contactSuggestions.setAdapter(contactAdapter);
        }

        // Puts the saved text back, then refilters to it.
        setDialNumber(textInDialer);
        updateContactAdapter();
    }

    @Override
    public void onClick(View v) {
        // Each digit and backspace press is passed to dtmfPressed, and the suggestions are then
        // filtered again with the field's new text. The call button passes BUTTON_CALL before
        // callPressed.
        switch (v.getId()) {
            case R.id.dialpadButton_dtmf_0:
                dtmfPressed(DialPadEnums.BUTTON_0);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_1:
                dtmfPressed(DialPadEnums.BUTTON_1);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_2:
                dtmfPressed(DialPadEnums.BUTTON_2);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_3:
                dtmfPressed(DialPadEnums.BUTTON_3);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_4:
                dtmfPressed(DialPadEnums.BUTTON_4);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_5:
                dtmfPressed(DialPadEnums.BUTTON_5);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_6:
                dtmfPressed(DialPadEnums.BUTTON_6);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_7:
                dtmfPressed(DialPadEnums.BUTTON_7);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_8:
                dtmfPressed(DialPadEnums.BUTTON_8);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_9:
                dtmfPressed(DialPadEnums.BUTTON_9);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_star:
                dtmfPressed(DialPadEnums.BUTTON_STAR);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_hash:
                dtmfPressed(DialPadEnums.BUTTON_HASH);
                updateContactAdapter();
                break;
            case R.id.dialpadButton_dtmf_back:
                dtmfPressed(DialPadEnums.BUTTON_BACK);
                updateContactAdapter();
                break;
            case R.id.dialpad_floating_call_button:
                dtmfPressed(DialPadEnums.BUTTON_CALL);
                callPressed();
                break;
            case R.id.call_bottom_right_button:
                answerCall();
                break;
            case R.id.call_bottom_left_button:
                // Asks for a hang-up of this fragment's line by posting an event on the default
                // EventBus, rather than calling the call manager directly.
                EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
                break;
        }
    }

    /**
     * Filters the shared adapter by the field's current text. It does nothing while the adapter is
     * null, between onDestroy and the next rebuild.
     */
    private void updateContactAdapter()
    {
        if(contactAdapter == null)
            return;

        String currentText = dialView.getText().toString();
        contactAdapter.getFilter().filter(currentText);
    }

    /**
     * The body is empty, so a back press does nothing to the dial field. Clearing is done with a
     * long press on backspace.
     */
    @Override
    public void onBackPressed()
    {
        //Disabled.  Just clear using long press.
    }

    /**
     * Empties the field and resets the suggestions to the unfiltered list. Returning true consumes
     * the long press, so no click fires after it.
     */
    View.OnLongClickListener backLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v)
        {
            dialView.setText("");
            updateContactAdapter();

            return true;
        }
    };

    /**
     * Sends each digit key twice: on ACTION_DOWN with true, and on ACTION_UP with false. All other
     * actions, such as move or cancel, are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean click = false;
        boolean top = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            top = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            click = true;
        }

        if (top || click) {
            switch (v.getId()) {
                case R.id.dialpadButton_dtmf_0:
                    dtmfPressed(DialPadEnums.BUTTON_0, top);
                    break;
                case R.id.dialpadButton_dtmf_1:
                    dtmfPressed(DialPadEnums.BUTTON_1, top);
                    break;
                case R.id.dialpadButton_dtmf_2:
                    dtmfPressed(DialPadEnums.BUTTON_2, top);
                    break;
                case R.id.dialpadButton_dtmf_3:
                    dtmfPressed(DialPadEnums.BUTTON_3, top);
                    break;
                case R.id.dialpadButton_dtmf_4:
                    dtmfPressed(DialPadEnums.BUTTON_4, top);
                    break;
                case R.id.dialpadButton_dtmf_5:
                    dtmfPressed(DialPadEnums.BUTTON_5, top);
                    break;
                case R.id.dialpadButton_dtmf_6:
                    dtmfPressed(DialPadEnums.BUTTON_6, top);
                    break;
                case R.id.dialpadButton_dtmf_7:
                    dtmfPressed(DialPadEnums.BUTTON_7, top);
                    break;
                case R.id.dialpadButton_dtmf_8:
                    dtmfPressed(DialPadEnums.BUTTON_8, top);
                    break;
                case R.id.dialpadButton_dtmf_9:
                    dtmfPressed(DialPadEnums.BUTTON_9, top);
                    break;
                case R.id.dialpadButton_dtmf_hash:
                    dtmfPressed(DialPadEnums.BUTTON_HASH, top);
                    break;
                case R.id.dialpadButton_dtmf_star:
                    dtmfPressed(DialPadEnums.BUTTON_STAR, top);
                    break;
            }
            // Runs for both the down and the up event, after the key has been reported.
            v.performClick();
        }
        // Returning false leaves the event unconsumed, so the button still runs its own touch
        // handling, such as the pressed state.
        return false;
    }

    //User clicked on a contact suggestion
    public void contactClicked(int position)
    {
        // The position comes from the list that the shared adapter fills, so there is nothing to
        // look up once the adapter is cleared.
        if(contactAdapter == null)
            return;
        Contact contact = contactAdapter.getItem(position);

        //Gather numbers
        ArrayList<AutocompleteDialogNumber> numbers = new ArrayList<AutocompleteDialogNumber>();
        // Extension and work numbers share the work icon, so the dialog tells them apart only by
        // the number shown.
        if (!"".equals(contact.getExtension()))
            numbers.add(new AutocompleteDialogNumber(contact.getExtension(), getResources().getDrawable(R.drawable.ic_work_black_24dp)));
        if (!"".equals(contact.getWorkNumber()))
            numbers.add(new AutocompleteDialogNumber(contact.getWorkNumber(), getResources().getDrawable(R.drawable.ic_work_black_24dp)));
        if (!"".equals(contact.getHomeNumber()))
            numbers.add(new AutocompleteDialogNumber(contact.getHomeNumber(), getResources().getDrawable(R.drawable.ic_home_black_24dp)));
        if (!"".equals(contact.getCellNumber()))
            numbers.add(new AutocompleteDialogNumber(contact.getCellNumber(), getResources().getDrawable(R.drawable.ic_call_black_24dp)));

        //IF multiple numbers, let user select
        if (numbers.size() > 1) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setTitle(R.string.autocomplete_dialog_title);
            dialog.setContentView(R.layout.dialog_call_autocomplete);

            ListView lv = (ListView) dialog.findViewById(R.id.lv);
            lv.setAdapter(new AutocompleteNumberAdapter(getActivity(), numbers));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The chosen entry comes from the dialog's own list, through the parent view's
                    // item at that position. The dialog is dismissed only after the call or
                    // transfer has been requested.
                    String number = ((AutocompleteDialogNumber)parent.getItemAtPosition(position)).getNumber();
                    if (getArguments().getBoolean("DialerFragment_Key_Transfer_Call"))
                        ((MainActivityTabbed)getActivity()).transferNumber(getArguments().getInt("DialerFragment_Key_Transfer_LineID"), number);
                    else
                        ((MainActivityTabbed)getActivity()).callNumber(number);
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        } else if (numbers.size() == 1) {
            String number = numbers.get(0).getNumber();

            if (getArguments().getBoolean("DialerFragment_Key_Transfer_Call")) {
                int lineID = getArguments().getInt("DialerFragment_Key_Transfer_LineID");
                ((MainActivityTabbed)getActivity()).transferNumber(lineID, number);
            }
            else {
                ((MainActivityTabbed)getActivity()).callNumber(number);
            }
        }
    }

    /**
     * Returns true only while the foreground call status is OUTGOING_RINGBACK, OUTGOING, INCOMING
     * or ACTIVE. A null status gives false. onCreateView and updateCallType use it to hide the
     * call-type button and to force the SIP icon.
     */
    public boolean onCall()
    {
        try
        {
            CallStatusEvent.CallStatus status = IVService.getInstavoipMgr().getLastForegoundCallStatusEvent();

            if (status != null) {
                return status == CallStatusEvent.CallStatus.OUTGOING_RINGBACK || status == CallStatusEvent.CallStatus.OUTGOING || status == CallStatusEvent.CallStatus.INCOMING || status == CallStatusEvent.CallStatus.ACTIVE;
            }
        }
        catch(NullPointerException npe)
        {
            //Not on a call.
        }

        return false;
    }
}
