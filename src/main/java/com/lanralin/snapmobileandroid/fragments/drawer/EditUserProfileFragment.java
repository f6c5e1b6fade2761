/*
 * Lets the user edit their profile. onCreateView fills the fields from the static User values,
 * with the cell number read read-only from the device. When the submit menu item is tapped, submit
 * copies non-empty edits back into User and builds a form-style payload. It sends that payload as
 * a "subscriber" "update" request on a new thread, then refreshes the navigation header and goes
 * back. The hosting activity must be a MainActivityTabbed, because onCreate and submit cast to it.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

public class EditUserProfileFragment extends Fragment {

	public static final String TAG = EditUserProfileFragment.class.getSimpleName();

	// UI Elements
	private EditText firstName;
	private EditText lastName;
	/**
	 * The login name is shown but never added to the payload by submit.
	 */
	private EditText loginName;
    private EditText statusMessage;
	private EditText cellNumber;
	private EditText email;
	private EditText altEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title
		this.setHasOptionsMenu(true);
		((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_my_profile));

		// The tab's shared menu is used only if it exists and has a search item. That search
		// action view is then collapsed.
		if (TabFragment.menu != null) {
			if(TabFragment.menu.findItem(R.id.action_bar_search)!=null){
				TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_user_profile, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

		firstName = (EditText) rootView.findViewById(R.id.user_profile_first_name_edit);
		lastName = (EditText) rootView.findViewById(R.id.user_profile_last_name_edit);
		statusMessage = (EditText) rootView.findViewById(R.id.user_profile_status_message_edit);
		loginName = (EditText) rootView.findViewById(R.id.user_profile_login_name_edit);
		cellNumber = (EditText) rootView.findViewById(R.id.user_profile_cell_number_edit);
		email = (EditText) rootView.findViewById(R.id.user_profile_email_edit);

		firstName.setText(User.getFirstName());
		lastName.setText(User.getLastName());
		loginName.setText(User.getUsername());
        statusMessage.setText(User.getStatusMessage());

        // The email field is filled only when User holds an address.
        if (User.getEmailAddress() != null) {
            email.setText(User.getEmailAddress());
        }

        // The cell number comes from the device's line number and cannot be edited. Any exception
        // while reading or formatting it, such as a SecurityException when phone permission is not
        // granted, is printed, and the view is still returned.
        try{
            rootView.findViewById(R.id.user_profile_cell_number).setEnabled(false);
            cellNumber.setEnabled(false);
            String number = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (!"".equals(number)) {
                cellNumber.setText(FormatPhoneNumber.format(number));
            }
        }catch (Exception ee){
            ee.printStackTrace();
        }

		return rootView;
	}

	public void submit(){
		Log.d(TAG, "Tried to submit....");
		String payload;
		// Every pair, including this user/domain prefix, ends with "&", so the final "&" is always
		// there to trim.
		payload = "user=" + User.getExtension() + "&domain=" + User.getDomain() + "&";

		// An Editable never equals "", so the status message is always sent and can be cleared.
		if (!"".equals(statusMessage.getText())) {
            String data = statusMessage.getText().toString();
            User.setStatusMessage(data);
            payload += "message=" + Uri.encode(data) + "&";
		}
		// Empty first name, last name or email fields are left out of the payload, so User keeps
		// its old values for them. Values that are sent are percent-encoded with Uri.encode.
		if (!"".equals(firstName.getText().toString())) {
            String data = firstName.getText().toString();
            User.setFirstName(data);
            payload += "first_name=" + Uri.encode(data) + "&";
		}
		if (!"".equals(lastName.getText().toString())) {
            String data = lastName.getText().toString();
            User.setLastName(data);
            payload += "last_name=" + Uri.encode(data) + "&";
		}

		if (!"".equals(email.getText().toString())) {
            String data = email.getText().toString();
            User.setEmailAddress(data);
            payload += "email=" + Uri.encode(data) + "&";
		}

        // This drops the final "&". For example, "user=100&domain=d&message=hi&" becomes
        // "user=100&domain=d&message=hi".
        final String additionalInformation = payload.substring(0, payload.length() - 1);
		Thread submitThread = new Thread(new Runnable() {
			@Override
			public void run() {
                SNAPApplication.getApiData("subscriber", "update", additionalInformation);
			}
		});
		submitThread.start();
		// The keyboard is hidden only if some view still has focus.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		((MainActivityTabbed) getActivity()).setupNavigationHeader();

		// The request thread may still be running when the activity goes back. The local User
		// values were already changed before it started, whatever the server answers.
		getActivity().onBackPressed();
	}
	/**
	 * Inflates the submit menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.submit_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns false even after a submit.
		if (item.getItemId() == R.id.action_bar_submit) {
			submit();
		}

        return false;
	}
}
