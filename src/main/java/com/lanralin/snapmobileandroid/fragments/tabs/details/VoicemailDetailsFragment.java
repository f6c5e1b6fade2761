/*
 * Shows one voicemail from VoicemailFragment's new or saved list, chosen by the "pos" argument,
 * with actions to call back, save, forward, open the matching contact and delete. onCreate
 * resolves the voicemail, searches ServerContact.serverContacts for a matching caller and builds
 * each click listener. onCreateView then fills the header, transcription, date and duration and
 * attaches those listeners to their rows. The actions change VoicemailFragment's static adapters
 * and lists in place, start VoicemailHelper tasks to update the server, and mostly close the
 * screen with onBackPressed. The index pos is read once and reused by every action, so it only
 * points at this voicemail while that list keeps its order.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.adapters.ContactAdapter;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

public class VoicemailDetailsFragment extends Fragment {

    public static final String TAG = "VoicemailDetailsFrag";

    /**
     * Resolved once in onCreate; the save, forward and delete handlers look the item up again by
     * pos rather than using this field.
     */
    private Voicemail voicemail;
    private Contact contact = null;
    private RelativeLayout forwardLayout;
    private RelativeLayout saveLayout;
    /**
     * Index into whichever list isViewingNewVoicemail selects at the time of use.
     */
    private int pos;
    /**
     * Extension the forward is sent to; set by typing, submitting or picking a row, and reset to
     * empty each time the forward dialog opens.
     */
    private String forwardExtension;
    private LayoutInflater inflater;
    /**
     * Index of the matched contact in ServerContact.serverContacts, sent to the contact details
     * screen; meaningful only when contact is non-null.
     */
    private int contactPosition;
    /**
     * True only after a row in the forward list is picked; typing sets it back to false, so
     * forwarding needs a picked contact, not just typed text.
     */
    private boolean contactClicked;
    private Activity activity;
    SNAPApplication app;
    private View.OnClickListener callBackOnClick;
    private View.OnClickListener saveOnClick;
    private View.OnClickListener forwardOnClick;
    private View.OnClickListener contactOnClick;
    private View.OnClickListener deleteOnClick;

    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getActivity();
        // Used to inflate the forward dialog layout from the listeners, where onCreateView's
        // inflater parameter is not available.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The "pos" argument must be present; a fragment created without arguments fails here.
        pos = getArguments().getInt("pos");

        //check if the new or save Fragment
        if (VoicemailFragment.isViewingNewVoicemail()) {
            voicemail = VoicemailFragment.newVoicemailAdapter.getData().get(pos);
        } else {
            voicemail = VoicemailFragment.savedVoicemailAdapter.getData().get(pos);
        }

        //check to see if caller is in the contact list
        for (int i = 0; i < ServerContact.serverContacts.size(); ++i) {
            ServerContact c = (ServerContact) ServerContact.serverContacts.get(i);
            if (c.getWholeName().contentEquals(voicemail.fromName) || (!"".equals(voicemail.fromNumber) && (c.getCellNumber().contentEquals(voicemail.fromNumber) || c.getHomeNumber().contentEquals(voicemail.fromNumber) || c.getWorkNumber().contentEquals(voicemail.fromNumber))) || (!"".equals(voicemail.fromName) && c.getExtension().contentEquals(voicemail.fromName))) {
                contact = c;
                contactPosition = i;
                break;
            }
        }

        // Dials the raw fromNumber, not the formatted text shown on screen.
        callBackOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityTabbed) getActivity()).callNumber(voicemail.fromNumber);
            }
        };

        saveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Getting the Tracker
                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                //Sending Analytics data
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Voicemail")
                        .setAction("Moved a Voicemail From New to Saved")
                        .build());

                // The update task gets the voicemail object before it is removed from the new
                // list; the folder string is "vmail/new" while the new list is shown.
                new VoicemailHelper.UpdateDeleteVoicemailTask().execute(VoicemailFragment.newVoicemailAdapter.getData().get(pos), "update", VoicemailFragment.isViewingNewVoicemail() ? "vmail/new" : "vmail/save");
                //remove from new voicemails and add to saved voicemails
                VoicemailFragment.savedVoicemails.add(VoicemailFragment.newVoicemailAdapter.getData().get(pos));
                // Removing after the add moves the same object from the new list to the saved
                // list.
                VoicemailFragment.newVoicemailAdapter.getData().remove(pos);
                // Collections.sort relies on Voicemail's natural ordering, so both lists keep that
                // order after the move.
                Collections.sort(VoicemailFragment.newVoicemails);
                Collections.sort(VoicemailFragment.savedVoicemails);
                // Both adapters are notified so both tabs redraw with the moved item.
                VoicemailFragment.savedVoicemailAdapter.notifyDataSetChanged();
                VoicemailFragment.newVoicemailAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.saved_voicemail, Toast.LENGTH_SHORT).show();
                //closing this view
                getActivity().onBackPressed();
            }
        };

        forwardOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so a choice from an earlier forward dialog cannot carry over into this
                // one.
                contactClicked = false;
                forwardExtension = "";

                //Getting the Tracker
                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                //Sending Analytics data
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Voicemail")
                        .setAction("Forwarded a Voicemail")
                        .build());

                final AlertDialog.Builder forwordAlertdialogBuilder = new AlertDialog.Builder(activity);
                forwordAlertdialogBuilder.setTitle(R.string.forward_voicemail_title);
                View forwardView = inflater.inflate(R.layout.dialog_forward_voicemail, null);
                ListView forwardListView = (ListView) forwardView.findViewById(R.id.contact_data_forward_voicemail);
                ArrayList<Contact> extensions = new ArrayList<>();

                // Only server contacts with a non-empty extension can be forward targets.
                for (int i = 0; i < ContactFragment.serverAdapter.getCount(); ++i) {
                    if (!"".equals(((ServerContact) ContactFragment.serverAdapter.getItem(i)).getExtension()))
                        extensions.add(ContactFragment.serverAdapter.getItem(i));
                }

                // A separate adapter, so filtering the forward list leaves the contacts tab's
                // adapter alone.
                final ContactAdapter extensionAdapter = new ContactAdapter(getActivity(), extensions);
                forwardListView.setAdapter(extensionAdapter);

                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                final SearchView forwardSearchView = (SearchView) forwardView.findViewById(R.id.forwardVoicemailSearch);

                forwardSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

                try {
                    forwardSearchView.findViewById(R.id.lv);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                forwardSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Typed text is stored but contactClicked is cleared, so editing after a
                        // pick cancels that pick.
                        extensionAdapter.getFilter().filter(s);
                        forwardExtension = s;
                        contactClicked = false;
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Submitting only stores the text and hides the keyboard; it does not
                        // count as picking a contact.
                        forwardExtension = s;
                        hideSoftKeyboard();
                        return true;
                    }
                });

                forwardSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the collapsed search view expands it for typing.
                        forwardSearchView.setIconified(false);
                    }
                });

                forwardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        view.setSelected(true);
                        // Reads from extensionAdapter's current data, so the position matches the
                        // filtered rows on screen.
                        forwardExtension = extensionAdapter.getData().get(position).getExtension();
                        // With submit set to true, setQuery changes the text and submits it, which
                        // runs both query listeners.
                        forwardSearchView.setQuery(forwardExtension, true);
                        forwardSearchView.setVisibility(View.GONE);
                        // Must come after setQuery: the text change it triggers runs
                        // onQueryTextChange, which can set contactClicked back to false.
                        contactClicked = true;
                    }
                });

                forwardListView.setClickable(false);

                forwordAlertdialogBuilder.setView(forwardView);

                forwordAlertdialogBuilder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //handled by the button listener set after show(), so the dialog stays open when no contact is chosen
                    }
                });

                forwordAlertdialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears the filter so the extension list starts unfiltered the next time
                        // it is used.
                        extensionAdapter.getFilter().filter("");
                        VoicemailFragment.refreshStateUI();
                    }
                });

                final AlertDialog dialog = forwordAlertdialogBuilder.create();
                // The dialog must be shown before getButton is called; AlertDialog creates its
                // buttons only when it is first shown.
                dialog.show();

                Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                // Replacing the button's own listener means the dialog no longer closes by itself;
                // it closes only through the dismiss call below.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (contactClicked == true) {
                            // The voicemail and its folder string both follow
                            // isViewingNewVoicemail; forwardExtension is the picked contact's
                            // extension.
                            new VoicemailHelper.ForwardVoicemailTask().execute(VoicemailFragment.isViewingNewVoicemail() ? VoicemailFragment.newVoicemailAdapter.getData().get(pos) : VoicemailFragment.savedVoicemailAdapter.getData().get(pos), forwardExtension, !VoicemailFragment.isViewingNewVoicemail() ? "vmail/save" : "vmail/new");
                            Toast.makeText(activity, activity.getString(R.string.forwarded_voicemail), Toast.LENGTH_SHORT).show();
                            extensionAdapter.getFilter().filter("");
                            VoicemailFragment.refreshStateUI();
                            dialog.dismiss();
                        } else {
                            // The dialog stays open so the user can still pick a contact.
                            Toast.makeText(activity, activity.getString(R.string.forward_voicemail_contact_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        };

        contactOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle contactBundle = new Bundle();
                // The details screen receives the contact's index in ServerContact.serverContacts
                // under the key "Contact Position".
                contactBundle.putInt("Contact Position", contactPosition);
                ((MainActivityTabbed) getActivity()).showContactDetails(contactBundle);
            }
        };

        deleteOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder deleteAlertDialogBuilder = new AlertDialog.Builder(getActivity());
                deleteAlertDialogBuilder.setTitle(R.string.delete_voicemail_title);
                deleteAlertDialogBuilder.setMessage(R.string.delete_voicemail_message);
                deleteAlertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This local shadows the field and is read again by pos, so the item
                        // removed is the one at that index now.
                        Voicemail voicemail;
                        //check if the new or save Fragment
                        if (VoicemailFragment.isViewingNewVoicemail()) {
                            voicemail = VoicemailFragment.newVoicemailAdapter.getData().get(pos);
                            VoicemailFragment.newVoicemailAdapter.getData().remove(pos);
                            VoicemailFragment.newVoicemailAdapter.notifyDataSetChanged();

                        } else {
                            voicemail = VoicemailFragment.savedVoicemailAdapter.getData().get(pos);
                            VoicemailFragment.savedVoicemailAdapter.getData().remove(pos);
                            VoicemailFragment.savedVoicemailAdapter.notifyDataSetChanged();
                        }

                        // The task gets the object captured before removal, and the folder string
                        // follows the same view check as above.
                        new VoicemailHelper.UpdateDeleteVoicemailTask().execute(voicemail, "delete", VoicemailFragment.isViewingNewVoicemail() ? "vmail/new" : "vmail/save");
                        Toast.makeText(getActivity(), getString(R.string.deleted_voicemail), Toast.LENGTH_SHORT).show();
                        // Closes the details screen, since the voicemail it showed is gone.
                        getActivity().onBackPressed();
                    }
                });
                deleteAlertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog deleteAlertdialog = deleteAlertDialogBuilder.create();
                deleteAlertdialog.show();
            }
        };
    }

    /**
     * Needs a focused view in the activity, because the window token comes from getCurrentFocus.
     */
    public final void hideSoftKeyboard() {
        InputMethodManager iMM = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        iMM.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Setting the voicemail title
        ActionBar actionBar = ((MainActivityTabbed) getActivity()).getSupportActionBar();
        actionBar.setTitle(getActivity().getString(R.string.title_voicemail));

        View callDetailsView = inflater.inflate(R.layout.fragment_voicemail_details, container, false);
        //Setting the name and initials at top of Voicemail details
        TextView voicemailInitialsTV = (TextView) callDetailsView.findViewById(R.id.voicemail_details_image_initials);
        TextView voicemailNameTV = (TextView) callDetailsView.findViewById(R.id.voicemail_details_name);
        TextView callbackTitle = (TextView) callDetailsView.findViewById(R.id.voicemail_details_callback_title);
        TextView voicemailNumberTV = (TextView) callDetailsView.findViewById(R.id.voicemail_details_number);

        // Initials are the first character plus the character after the first space, and the
        // callback title uses the first word: "Ann Lee" gives "AL" and "Call Ann". For "Ann " the
        // space is the last character (4 > 3+1 is false), so the initials are "A" and the title
        // uses the whole name. A one-character name leaves the initials and callback title unset,
        // and an empty name leaves the header blank.
        if (!"".equals(voicemail.fromName)) {
            if (voicemail.fromName.length() > 1) {
                String initials = "";
                initials += voicemail.fromName.charAt(0);
                if (voicemail.fromName.contains(" ") && voicemail.fromName.length() > (voicemail.fromName.indexOf(" ")) + 1) {
                    initials += voicemail.fromName.charAt((voicemail.fromName.indexOf(" ")) + 1);
                    callbackTitle.setText(getString(R.string.call) + " " + voicemail.fromName.substring(0, voicemail.fromName.indexOf(" ")));
                } else {
                    callbackTitle.setText(getString(R.string.call) + " " + voicemail.fromName);
                }
                voicemailInitialsTV.setText(initials);
            }
            voicemailNameTV.setText(voicemail.fromName);
        }
        //populating call number for details
        voicemailNumberTV.setText(FormatPhoneNumber.format(voicemail.fromNumber));

        //Setting date and duration of voicemail details
        TextView dateTV = (TextView) callDetailsView.findViewById(R.id.voicemail_details_date);
        TextView durationTV = (TextView) callDetailsView.findViewById(R.id.voicemail_details_duration);

        //Populating Transcription for details
        TextView transcriptionTV = (TextView) callDetailsView.findViewById(R.id.voicemail_details_transcription);
        transcriptionTV.setText(voicemail.getTranscription());

        //Populating Date for details
        dateTV.setText(voicemail.getReadableDate());

        // duration is in seconds, shown as m:ss
        int duration = Integer.parseInt(voicemail.duration);
        int s = duration % 60;
        String seconds = (s < 10) ? "0" + s : Integer.toString(s);
        int minutes = duration / 60;
        durationTV.setText(minutes + ":" + seconds);

        //Setting layout of save voicemail to hidden for voicemail saved
        if (!VoicemailFragment.isViewingNewVoicemail()) {
            // Saving only moves new voicemails to saved, so the save row is hidden when the saved
            // list is shown.
            RelativeLayout svl = (RelativeLayout) callDetailsView.findViewById(R.id.voicemail_details_save_layout);
            svl.setVisibility(View.INVISIBLE);
        }

        RelativeLayout callbackLayout = (RelativeLayout) callDetailsView.findViewById(R.id.voicemail_details_callback_layout);
        callbackLayout.setOnClickListener(callBackOnClick);

        saveLayout = (RelativeLayout) callDetailsView.findViewById(R.id.voicemail_details_save_layout);
        saveLayout.setOnClickListener(saveOnClick);
        if (!VoicemailFragment.isViewingNewVoicemail()) {
            // Same view as svl above, so for saved voicemails the row ends up GONE and takes no
            // space.
            saveLayout.setVisibility(View.GONE);
        }

        forwardLayout = (RelativeLayout) callDetailsView.findViewById(R.id.voicemail_details_forward_layout);
        forwardLayout.setOnClickListener(forwardOnClick);

        //If contact available then it would be displayed in the voicemail details
        RelativeLayout fromContactLayout = (RelativeLayout) callDetailsView.findViewById(R.id.voicemail_details_contact_layout);
        CircleImageView fromContactAvailibilityCircle = (CircleImageView) callDetailsView.findViewById(R.id.voicemail_details_availability_circle);
        // The contact row is tappable and shows presence only when a server contact matched;
        // otherwise the row, the presence circle and its border are all hidden.
        if (contact != null) {
            fromContactLayout.setOnClickListener(contactOnClick);
            fromContactLayout.setVisibility(View.VISIBLE);
            fromContactAvailibilityCircle.setImageResource(contact.getPresenceColor());

        } else {
            fromContactLayout.setVisibility(View.GONE);
            fromContactAvailibilityCircle.setVisibility(View.GONE);
            View border = callDetailsView.findViewById(R.id.border_circle);
            border.setVisibility(View.GONE);
        }

        RelativeLayout deleteLayout = (RelativeLayout) callDetailsView.findViewById(R.id.voicemail_details_delete_layout);
        deleteLayout.setOnClickListener(deleteOnClick);

        return callDetailsView;
    }

    @Override
    public void onResume() {
        // Shows the action bar each time this screen comes back to the front.
        super.onResume();
        ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
    }

}
