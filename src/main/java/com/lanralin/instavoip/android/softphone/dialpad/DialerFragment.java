/*
 * Base dial pad fragment that turns key presses into edits of a shared number field, DTMF events
 * and call or transfer requests, and shows the default account's label and registration status.
 * The subclass supplies the layout and fills the protected view fields. Those views are used here
 * without null checks, so they have to be set before the lifecycle callbacks touch them. While the
 * fragment is attached it is registered on the EventBus, so onEventMainThread can refresh the
 * status text. Each resume starts ActiveAccountAsyncTask, which loads the account label, then
 * resolves the SIP id, then reads the last known status.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ActivityDebugOptionsUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFAddContactEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.IVUtils;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.greenrobot.event.EventBus;

public abstract class DialerFragment extends Fragment {

    private static final String TAG = "DialerFragment";
    protected LinearLayout row_header;
    /**
     * Static, so every instance and the static setDialNumber work on whichever EditText was
     * assigned last.
     */
    protected static EditText dialView;
    protected TextView dialAccount;
    protected TextView dialStatus;
    protected RelativeLayout rightButtonLayout;

    protected View currentView;

    /**
     * Holds the ordinal of the DialPadEnums key currently held down, or ButtonPressNone when no
     * key is down.
     */
    protected int mButtonCurrentlyPressed = -1;
    protected static final int ButtonPressNone = -1;
    /**
     * Set in ActiveAccountAsyncTask.onPostExecute. While it stays negative, updateAccountStatus
     * shows the not configured text.
     */
    protected int mDefaultSipAccountID = -1;

    protected static final String KeyDialPadDisplay = "DialerFragment_Key_Dialpad_Display";
    protected static final String KeyLineID = "DialerFragment_Key_LineID";
    protected static final String KeyDTMFOnly = "DialerFragment_Key_DTMFOnly";
    /**
     * When true, each digit added in the single-argument dtmfPressed is also posted as a
     * DTMFEvent.
     */
    protected boolean mDTMFOnly = false;
    protected static final String KeyLastDialedNumber = "DialerFragment_Key_Last_Dialed_Number";
    /**
     * Read on each resume. A non-empty value is copied into the pad and then set to null. An empty
     * string clears the pad but is left as "".
     */
    static public String numberToDial;
    /**
     * Recalled by callPressed when the pad is empty.
     */
    static public String mLastDialed = "";
    protected static final String KeyTransferCall = "DialerFragment_Key_Transfer_Call";
    protected static final String KeyTransferLineID = "DialerFragment_Key_Transfer_LineID";
    protected int mLineID = -1;
    protected Tracker mTracker;
    protected Button buttonReturnToCall;
    protected FloatingActionButton buttonEndCall;
    protected FloatingActionButton buttonCloseDialPad;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Paired with unregister in onDetach, so status events arrive only while a host activity
        // is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dial text and mDTMFOnly are written here and read back in onActivityCreated.
        outState.putString(KeyDialPadDisplay, dialView.getText().toString());
        outState.putBoolean(KeyDTMFOnly, mDTMFOnly);
        outState.putInt(KeyLineID, mLineID);
        outState.putString(KeyLastDialedNumber, mLastDialed);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            dialView.setText(savedInstanceState.getString(KeyDialPadDisplay));
            mDTMFOnly = savedInstanceState.getBoolean(KeyDTMFOnly);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new ActiveAccountAsyncTask().execute();
        // For example, numberToDial "555" fills the pad and is consumed, while null leaves the pad
        // untouched.
        if (numberToDial != null && !"".equals(numberToDial)) {
            dialView.setText(numberToDial);
            numberToDial = null;
        } else if (numberToDial != null) {
            dialView.setText("");
        }
    }

    public void answerCall() {
        int lineID = -1;
        try {
            // getService's return value is not used. If it throws IVServiceNotConnectedException,
            // no event is posted. A host that is neither activity type leaves lineID at -1, and
            // that -1 is still posted.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).getService();
                lineID = IVService.getInstavoipMgr().getForegroundLineID();
            } else if (getActivity() instanceof CallActivity) {
                ((CallActivity) getActivity()).getService();
                lineID = IVService.getInstavoipMgr().getForegroundLineID();
            }

            EventBus.getDefault().post(new CallKeypadUIEvent(lineID, false));
        } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Service not connected while trying to answer call", e);
        }
    }

    /**
     * Works on the static dialView and moves the cursor to the end, so later key presses append.
     */
    public static void setDialNumber(String number) {
        dialView.setText(number);
        dialView.setSelection(dialView.length());
    }

    protected void callPressed() {
        String dial = dialView.getText().toString();
        if (dial != null && !dial.equals("") && dial.length() > 0) {
            // If the application refuses the call, nothing changes, not even the visible buttons.
            if (!SNAPApplication.ableToPlaceCall(getActivity())) {
                return;
            }

            rightButtonLayout.setVisibility(View.GONE);
            AppLog.d(TAG, "UI event to place call to number: " + dial);

            mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Call").setAction("Recording Call").build());

            // Formatting is stripped only after the emptiness check, so a pad holding only
            // formatting characters still counts as non-empty.
            dial = FormatPhoneNumber.removeFormat(dial);

            // Requires non-null arguments and a MainActivityTabbed host. With KeyTransferCall set,
            // the number goes to transferNumber for the stored line instead of a new call.
            if (getArguments().getBoolean(KeyTransferCall)) {
                int lineID = getArguments().getInt(KeyTransferLineID);
                ((MainActivityTabbed) getActivity()).transferNumber(lineID, dial);
            } else {
                ((MainActivityTabbed) getActivity()).callNumber(dial);
            }
        } else {
            // Empty dial pad: recall the last dialed number, or the latest call history entry
            if (mLastDialed != null && !mLastDialed.equals("")) {
                setDialNumber(mLastDialed);
            } else if (!CallHistory.myCallHistories.isEmpty()) {
                // Index 0 of the shared history list is the entry used when no last dialed number
                // exists.
                setDialNumber(CallHistory.myCallHistories.get(0).getNumber());
            }
        }
    }

    protected void dtmfPressed(DialPadEnums pressedButton) {
        String currentValue = dialView.getText().toString();
        switch (pressedButton) {
            case BUTTON_BACK:
                // Backspace
                if (currentValue.length() > 0) {
                    // A cursor at position 0 with no selection gives -1, so nothing is deleted.
                    int deletePos = dialView.getSelectionStart() - 1;
                    // setText below moves the cursor, so deletePos is also the cursor position
                    // restored afterwards.
                    StringBuilder builder = new StringBuilder(currentValue);
                    if (deletePos >= 0 || dialView.getSelectionStart() != dialView.getSelectionEnd()) {
                        if (dialView.getSelectionStart() == dialView.getSelectionEnd()) {
                            // Example: "1234" with the cursor at 2 gives deletePos 1, leaving
                            // "134" with the cursor at 1.
                            builder.deleteCharAt(deletePos);
                        } else {
                            // Example: "1234" with 1..3 selected becomes "14". deletePos goes from
                            // 0 to 1, putting the cursor at the old selection start.
                            builder.delete(dialView.getSelectionStart(), dialView.getSelectionEnd());
                            deletePos += 1;
                        }

                        dialView.setText(builder.toString());
                        dialView.setSelection(deletePos);
                    }
                }
                break;
            case BUTTON_CALL:
                // Call button off of the dialer view
                EventBus.getDefault().post(new DTMFEvent(pressedButton));
                break;
            case BUTTON_CONTACTS:
                // Passes the raw, still formatted pad text to whoever adds the contact.
                EventBus.getDefault().post(new DTMFAddContactEvent(currentValue));
                break;
            default:
                int cursorPos = dialView.getSelectionStart();
                // Every other key is inserted at the cursor using the enum's string form,
                // replacing no selection.
                dialView.getText().insert(cursorPos, "" + pressedButton);

                if (mDTMFOnly) {
                    EventBus.getDefault().post(new DTMFEvent(pressedButton));
                }

                break;
        }
    }

    /**
     * Press and release variant. A new press while another key is held first posts a release for
     * the held key. Example: holding 3 and then pressing 5 posts (3, true, false) and then (5,
     * true, true). Text is inserted only on release, followed by (5, true, false).
     */
    protected void dtmfPressed(DialPadEnums pressedButton, boolean down) {
        if (mButtonCurrentlyPressed > ButtonPressNone && down) {
            EventBus.getDefault().post(new DTMFEvent(DialPadEnums.values()[mButtonCurrentlyPressed], true, false));
        }

        if (down) {
            mButtonCurrentlyPressed = pressedButton.ordinal();
        } else {
            //Populate edit text ----------------------------------------------------------------------------------------

            mButtonCurrentlyPressed = ButtonPressNone;

            int cursorPos = dialView.getSelectionStart();
            dialView.getText().insert(cursorPos, "" + pressedButton);
        }

        EventBus.getDefault().post(new DTMFEvent(pressedButton, true, down));
    }

    // Common methods
    View.OnLongClickListener hashLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Only the exact text "306#" triggers the event. Returning false leaves the long click
            // unconsumed, so the view's normal click handling still runs.
            if (dialView.getText().toString().compareTo("306#") == 0) {
                EventBus.getDefault().post(new ActivityDebugOptionsUIEvent());
            }

            return false;
        }
    };
    View.OnLongClickListener zeroLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int cursorPos = dialView.getSelectionStart();
            dialView.getText().insert(cursorPos, "+");
            // Consumes the long click, so the regular click does not add a 0 after the "+".
            return true;
        }
    };

    /**
     * Status text changes only when the event's account matches the default SIP account.
     */
    public void onEventMainThread(AccountStatusChangeEvent event) {
        if (event != null && event.getStatus() != null) {
            AppLog.d(TAG, "Received AccountStatusChangeEvent on account: " + event.getAccountID() + " with status: " + event.getStatus().toString());
        } else if (event != null && event.getError() != null) {
            AppLog.d(TAG, "Received AccountStatusChangeEvent on account: " + event.getAccountID() + " with error: " + event.getError().toString());
        } else {
            AppLog.e(TAG, "Received AccountStatusChangeEvent on account with unknown no status or error.");
        }

        try {
            // A null event or any database failure lands in the catch, which shows the not
            // configured text.
            if (DatabaseManager.getInstance().getSipIDForDefaultAccount() == event.getAccountID()) {
                dialStatus.setText(IVUtils.getResourceStringForAccountStatusChangeEvent(event));
            }
        } catch (Exception e) {
            e.printStackTrace();
            dialStatus.setText(R.string.account_status_not_configured);
        }
    }

    /**
     * Needs a ServiceAttachedActivity host. A null last known status leaves the current text as it
     * is.
     */
    private void updateAccountStatus() {
        try {
            if (mDefaultSipAccountID >= 0) {
                ((ServiceAttachedActivity) getActivity()).getService();
                AccountStatusChangeEvent status = IVService.getInstavoipMgr().getLastKnownStatusEvent(mDefaultSipAccountID);
                if (status != null) {
                    dialStatus.setText(IVUtils.getResourceStringForAccountStatusChangeEvent(status));
                }
            } else {
                dialStatus.setText(R.string.account_status_not_configured);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IVServiceNotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground runs off the UI thread and stores the account in acct. onPostExecute runs on
     * the UI thread, reads acct and updates the views.
     */
    private class ActiveAccountAsyncTask extends AsyncTask<Void, Void, String> {
        Account acct = null;

        protected String doInBackground(Void... allnumbers) {
            try {
                acct = DatabaseManager.getInstance().getDefaultAccount();
            } catch (Exception e) {
                //No display name for account
            }
            if (acct == null) {
                // No default account, or an exception while reading it, shows an empty label and
                // skips the SIP lookup.
                return "";
            } else {
                return acct.getAccountLabel();
            }
        }

        protected void onPostExecute(final String accountName) {
            super.onPostExecute(accountName);
            dialAccount.setText(accountName);
            if (acct != null) {
                try {
                    // On NoSipAccountException, mDefaultSipAccountID keeps its previous value and
                    // the status is not refreshed.
                    mDefaultSipAccountID = DatabaseManager.getInstance().getSipIDForAccountID(acct.get_id());
                    updateAccountStatus();
                } catch (NoSipAccountException e) {
                    AppLog.e(TAG, "No Sip account ID found for accountID: " + acct.get_id());
                }
            }
        }
    }
}
