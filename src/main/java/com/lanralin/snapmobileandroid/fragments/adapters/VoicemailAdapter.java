/*
 * Backs each voicemail row in the new and saved voicemail lists. It binds a recycled row view to
 * one voicemail and wires five shared button listeners (call back, save, forward, info, delete).
 * Each listener finds its voicemail through the row position stored in the button's tag. Save and
 * delete change the adapters' lists through the static adapters and lists held by
 * VoicemailFragment, then send the change to the server in a VoicemailHelper task. The nested
 * filter narrows the shown list by caller name or number while keeping the unfiltered list for
 * later searches.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import static com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment.isViewingNewVoicemail;
import static com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment.newVoicemailAdapter;
import static com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment.newVoicemails;
import static com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment.savedVoicemailAdapter;
import static com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment.savedVoicemails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.VoicemailDetailsFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.helpers.TimestampHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds two list references. origData is the unfiltered list, and data is what the list view
 * shows. They are the same list until the first filter result swaps data for a new list.
 */
public class VoicemailAdapter extends ArrayAdapter<Voicemail> {

    /**
     * Reassigned from the shared softphone instance each time an event is sent, so it holds no
     * state between clicks.
     */
    protected Tracker mTracker;

    public VoicemailAdapter(final Activity activity, ArrayList<Voicemail> data) {
        super(activity, R.layout.fragment_voicemail, data);
        this.activity = activity;
        this.data = data;
        // Starts as the same list object as data, so removals made before any filtering hit both
        // at once.
        this.origData = this.data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reads the number from this adapter's current list, which may be filtered, so the tag
        // position matches the row as shown.
        callBackOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                String number = VoicemailAdapter.this.data.get(pos).fromNumber;

                ((MainActivityTabbed) activity).callNumber(number);
            }
        };

        // Saving always works on the new-voicemail adapter, since getView shows the save button
        // only while the new list is being viewed.
        saveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();

                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Voicemail")
                        .setAction("Moved a Voicemail From New to Saved")
                        .build());

                Voicemail voicemail = newVoicemailAdapter.getData().get(pos);

                // Tells the server about the move. Local lists are updated at once below and do
                // not wait for the task to finish.
                new VoicemailHelper.UpdateDeleteVoicemailTask().execute(voicemail, "update", isViewingNewVoicemail() ? "vmail/new" : "vmail/save");

                // Moves the object by position: it is added to the saved list, then removed from
                // the shown new list.
                savedVoicemails.add(newVoicemailAdapter.getData().get(pos));
                newVoicemailAdapter.getData().remove(pos);
                // When a search is active, the shown list is a separate filtered copy. The
                // voicemail must also leave the unfiltered list, or clearing the search would
                // bring it back.
                if (newVoicemailAdapter.origData != newVoicemailAdapter.getData()) {
                    newVoicemailAdapter.origData.remove(voicemail);
                }

                // Collections.sort uses Voicemail's natural ordering, so Voicemail must be
                // Comparable. Both lists are re-sorted before both adapters redraw.
                Collections.sort(newVoicemails);
                Collections.sort(savedVoicemails);

                savedVoicemailAdapter.notifyDataSetChanged();
                newVoicemailAdapter.notifyDataSetChanged();

                Toast.makeText(activity, R.string.saved_voicemail, Toast.LENGTH_SHORT).show();
            }
        };

        // Opens a dialog to pick an extension from the server contacts and forward the tapped
        // voicemail to it. Forwarding is allowed only after a row in the dialog's list has been
        // picked.
        forwardOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = (int) view.getTag();

                // Reset on every open so a pick from an earlier dialog cannot carry over.
                contactClicked = false;
                forwardExtension = "";

                mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Voicemail")
                        .setAction("Forwarded a Voicemail")
                        .build());

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setTitle(R.string.forward_voicemail_title);

                // Create and use this layout for the sake of adding a custom search bar
                View layout = inflater.inflate(R.layout.dialog_forward_voicemail, null);

                ListView extensionsList = (ListView) layout.findViewById(R.id.contact_data_forward_voicemail);

                ArrayList<Contact> filteredServerAdapter = new ArrayList<>();

                // Only contacts with a non-empty extension can be forward targets. Contacts whose
                // extension is an empty string are left out.
                for (int i = 0; i < ContactFragment.serverAdapter.getCount(); i++ ) {
                    if (!"".equals(ContactFragment.serverAdapter.getItem(i).getExtension())) {
                        filteredServerAdapter.add(ContactFragment.serverAdapter.getItem(i));
                    }
                }

                final ContactAdapter extensionAdapter = new ContactAdapter(activity, filteredServerAdapter);

                extensionsList.setAdapter(extensionAdapter);

                final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                final SearchView extensionSearchView = (SearchView) layout.findViewById(R.id.forwardVoicemailSearch);
                extensionSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

                try {
                    extensionSearchView.findViewById(R.id.lv);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any typing filters the contact list and clears contactClicked. A typed extension
                // alone therefore never enables forwarding.
                extensionSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        extensionAdapter.getFilter().filter(newText);
                        forwardExtension = newText;
                        contactClicked = false;
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        forwardExtension = query;
                        hideSoftKeyboard();
                        return true;
                    }
                });

                extensionSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expand the search field when it is tapped.
                        extensionSearchView.setIconified(false);
                    }
                });

                // setQuery fires onQueryTextChange, which filters the list to the chosen extension
                // and clears contactClicked. The flag is set back to true only after that call, so
                // the pick still counts.
                extensionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        view.setSelected(true);
                        forwardExtension = extensionAdapter.getData().get(position).getExtension();
                        extensionSearchView.setQuery(forwardExtension, true);
                        extensionSearchView.setVisibility(View.GONE);
                        contactClicked = true;
                    }
                });

                extensionsList.setClickable(false);

                alertBuilder.setView(layout);
                // The real positive-button handler is attached after show(). Attaching it directly
                // to the button replaces the dialog's auto-dismiss, so the dialog stays open when
                // no contact was picked.
                alertBuilder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the contact filter and refreshes the fragment's UI when the
                        // dialog is cancelled.
                        extensionAdapter.getFilter().filter("");
                        VoicemailFragment.refreshStateUI();
                    }
                });

                final AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
                Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                theButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the voicemail from whichever adapter is being viewed, using the
                        // position captured when the dialog opened.
                        if (contactClicked) {
                            if (isViewingNewVoicemail()) {
                                VoicemailHelper.ForwardVoicemailTask task = new VoicemailHelper.ForwardVoicemailTask();
                                task.execute(newVoicemailAdapter.getData().get(pos), forwardExtension, isViewingNewVoicemail() ? "vmail/new" : "vmail/save");
                            } else {
                                new VoicemailHelper.ForwardVoicemailTask().execute(savedVoicemailAdapter.getData().get(pos), forwardExtension, isViewingNewVoicemail() ? "vmail/new" : "vmail/save");
                            }

                            Toast.makeText(activity, activity.getString(R.string.forwarded_voicemail), Toast.LENGTH_SHORT).show();
                            extensionAdapter.getFilter().filter("");
                            VoicemailFragment.refreshStateUI();
                            alertDialog.dismiss();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.forward_voicemail_contact_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        // Opens the details screen with the row position under "pos". The details fragment
        // replaces the container and is added to the back stack, so Back returns to the list.
        infoOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = ((MainActivityTabbed)activity).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Set arguments and current position
                int pos = (int) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", pos);

                // Display the Voicemail details fragment
                VoicemailDetailsFragment fragment = new VoicemailDetailsFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.containerView, fragment, "VoicemailDetailsFrag");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };

        // Asks for confirmation. On yes, it removes the voicemail from the adapter currently being
        // viewed, then sends a delete request with that folder.
        deleteOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = (int) view.getTag();

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setTitle(R.string.delete_voicemail_title);
                alertBuilder.setMessage(R.string.delete_voicemail_message);
                alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Voicemail voicemail;
                        if (isViewingNewVoicemail()) {
                            voicemail = newVoicemailAdapter.getData().get(pos);
                            newVoicemailAdapter.getData().remove(pos);
                            // Same reasoning as in save: under an active search, the filtered copy
                            // and the unfiltered list are separate and both must lose the item.
                            if (newVoicemailAdapter.origData != newVoicemailAdapter.getData()) {
                                newVoicemailAdapter.origData.remove(voicemail);
                            }
                            newVoicemailAdapter.notifyDataSetChanged();
                        } else {
                            voicemail = savedVoicemailAdapter.getData().get(pos);
                            savedVoicemailAdapter.getData().remove(pos);
                            if (savedVoicemailAdapter.origData != savedVoicemailAdapter.getData()) {
                                savedVoicemailAdapter.origData.remove(voicemail);
                            }
                            savedVoicemailAdapter.notifyDataSetChanged();
                        }

                        // The folder argument is read after the local removal. It reflects the
                        // same view that chose the adapter above.
                        new VoicemailHelper.UpdateDeleteVoicemailTask().execute(voicemail, "delete", isViewingNewVoicemail() ? "vmail/new" : "vmail/save");

                        Toast.makeText(activity, activity.getString(R.string.deleted_voicemail), Toast.LENGTH_SHORT).show();

                        VoicemailFragment.refreshStateUI();
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                final AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        };
    }

    /**
     * Returns the list currently shown, which may be a filtered copy rather than the full list.
     */
    public ArrayList<Voicemail> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Voicemail getItem(int position) {
        return data.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable across filtering or removal.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * If no view has focus, getCurrentFocus returns null. The resulting NullPointerException is
     * caught and printed, and the keyboard is left as is.
     */
    public final void hideSoftKeyboard() {
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row views are recycled. The holder caches child views once per inflated row, and every
        // field below is rebound on each call so no state from an earlier voicemail leaks through.
        final Holder holder; //to reference the child views for later actions
        Voicemail voicemail;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_voicemail, null);
            // cache view fields into the holder
            holder = new Holder();
            holder.expandedLayout =  convertView.findViewById(R.id.voicemailExpandedLayout);
            // An empty listener makes the expanded area consume taps, so they do not reach the
            // list row beneath it.
            holder.expandedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing.
                }
            });
            holder.fromNameTextView = convertView.findViewById(R.id.voicemailFromNameView);
            holder.recordTimeTextView = convertView.findViewById(R.id.voicemailRecordTimeTextView);
            holder.transcriptionTextView = convertView.findViewById(R.id.voicemailTranscriptionTextView);
            holder.transcriptionFullTextView = convertView.findViewById(R.id.voicemailTranscriptionFullTextView);
            holder.durationTextView = convertView.findViewById(R.id.voicemailDurationTextView);
            holder.initialPlayButton = convertView.findViewById(R.id.voicemailInitialPlayButton);

            holder.callBackButton = convertView.findViewById(R.id.voicemailCallBack);

            holder.saveButton = convertView.findViewById(R.id.voicemailSave);

            holder.forwardButton = convertView.findViewById(R.id.voicemailForward);

            holder.infoButton = convertView.findViewById(R.id.voicemailInfo);

            holder.deleteButton = convertView.findViewById(R.id.voicemailDelete);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Recycled rows may have been left expanded, so each bind starts collapsed.
        holder.expandedLayout.setVisibility(View.GONE);

        voicemail = data.get(position);

        // Display the name, else the number, else "unknown".
        if (voicemail.fromName != null && !voicemail.fromName.contentEquals("")) {
            holder.fromNameTextView.setText(data.get(position).fromName);
        } else if (voicemail.fromNumber != null && !voicemail.fromNumber.contentEquals("")) {
            holder.fromNameTextView.setText(FormatPhoneNumber.format(data.get(position).fromNumber));
        } else {
            holder.fromNameTextView.setText(getContext().getString(R.string.unknown));
        }

        holder.recordTimeTextView.setText(TimestampHelper.getEventTimestamp(data.get(position).recordTime));

        holder.transcriptionTextView.setMaxLines(1);
        holder.transcriptionTextView.setText(voicemail.getTranscription());

        // The full transcription is always filled, but the one-line preview is hidden when the
        // transcription is an empty string.
        holder.transcriptionFullTextView.setText(voicemail.getTranscription());

        if ("".equals(voicemail.getTranscription())) {
            holder.transcriptionTextView.setVisibility(View.GONE);
        } else {
            holder.transcriptionTextView.setVisibility(View.VISIBLE);
        }

        holder.initialPlayButton.setVisibility(View.VISIBLE);
        holder.initialPlayButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
        holder.initialPlayButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

        // duration must be a decimal string of seconds, or parseInt throws. For example, "125"
        // gives 125 % 60 = 5, padded to "05", and 125 / 60 = 2, shown as "2:05". "45" gives
        // "0:45".
        int duration = Integer.parseInt(data.get(position).duration);
        int duration_seconds = duration % 60;
        String duration_in_sec_string = duration_seconds < 10 ? "0" + duration_seconds :   Integer.toString(duration_seconds);
        String formattedDuration = (duration / 60) + ":" + duration_in_sec_string;

        holder.durationTextView.setText(formattedDuration);
        holder.durationTextView.setVisibility(View.VISIBLE);

        // Each button's tag is reset to this row's position because the shared listeners read it
        // to find the voicemail. A stale tag from a recycled row would act on the wrong item.
        holder.callBackButton.setTag(position);
        holder.callBackButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.saveButton.setTag(position);
        holder.saveButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.forwardButton.setTag(position);
        holder.forwardButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.infoButton.setTag(position);
        holder.infoButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        holder.deleteButton.setTag(position);
        holder.deleteButton.setColorFilter(ContextCompat.getColor(activity, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);

        holder.callBackButton.setOnClickListener(callBackOnClick);
        holder.saveButton.setOnClickListener(saveOnClick);
        holder.forwardButton.setOnClickListener(forwardOnClick);
        holder.infoButton.setOnClickListener(infoOnClick);
        holder.deleteButton.setOnClickListener(deleteOnClick);

        // Show the save button only if we're in the "new voicemail" view
        if (isViewingNewVoicemail()) {
            holder.saveButton.setVisibility(View.VISIBLE);
        } else {
            holder.saveButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Created once and reused, so the filter's lastFilter survives between searches.
     */
    @Override
    public Filter getFilter() {
        if (callHistoryFilter == null) {
            callHistoryFilter = new VoicemailFilter();
        }
        return callHistoryFilter;
    }

    private static class Holder {
        TextView fromNameTextView;
        TextView recordTimeTextView;
        TextView transcriptionTextView;
        TextView transcriptionFullTextView;
        TextView durationTextView;
        LinearLayout expandedLayout;
        ImageView initialPlayButton;

        ImageView callBackButton;
        ImageView saveButton;
        ImageView forwardButton;
        ImageView infoButton;
        ImageView deleteButton;
    }

    /**
     * Matches a search text as a case-insensitive substring of the caller name or number. It
     * reuses one FilterResults object and remembers the last search text to narrow results step by
     * step.
     */
    private class VoicemailFilter extends Filter {
        private Filter.FilterResults results = new Filter.FilterResults();

        private String lastFilter = "";

        /**
         * Null name or number counts as empty, so it matches only an empty search text. The added
         * flag only clears a list that is already empty, so it leaves the result unchanged.
         */
        public void filterData(List<Voicemail> tempData, CharSequence constraint) {
            List<Voicemail> dataNew = new ArrayList<>();
            boolean added = false;

            for (Voicemail i : tempData) {
                String tempName = i.fromName == null ? "" : i.fromName.toUpperCase();
                String tempNumber = i.fromNumber == null ? "" : i.fromNumber.toUpperCase();

                String filter = constraint.toString().toUpperCase();

                if (tempName.contains(filter) || tempNumber.contains(filter)) {
                    dataNew.add(i);
                    added = true;
                }
            }

            if (!added) {
                dataNew.clear();
            }

            results.values = dataNew;
            results.count = dataNew.size();
        }

        /**
         * Runs on the Filter's worker thread. An empty or null search returns the unfiltered list
         * itself.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint == null || constraint.length() == 0) {

                // No filter implemented we return all the list
                results.values = origData;
                results.count = origData.size();

                lastFilter = "";
            } else {

                // We perform filtering operation
                if (!constraint.toString().startsWith(lastFilter)) {
                    filterData(origData, constraint);
                } else {
                    filterData(data, constraint);
                }
            }

            if (constraint != null) {
                lastFilter = constraint.toString();
            }

            return results;
        }

        /**
         * Runs on the UI thread. Either branch makes the returned list the shown list. An empty
         * result invalidates the data set, and any other result notifies a change.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults oResults) {

            if (oResults.count == 0) {

                // The cast holds because both result sources, origData and the lists built in
                // filterData, are ArrayList instances.
                data = (ArrayList<Voicemail>) oResults.values;
                notifyDataSetInvalidated();

            } else {
                data = (ArrayList<Voicemail>) oResults.values;
                notifyDataSetChanged();
            }

        }
    }

    private List<Voicemail> origData;
    private ArrayList<Voicemail> data;
    private LayoutInflater inflater;
    private Filter callHistoryFilter;

    private Activity activity;

    // Whether a contact has been picked from the forward dialog's list.
    private boolean contactClicked;
    /**
     * The extension to forward to. It is updated from typed text, submitted text and row picks,
     * but forwarding uses it only after a row pick.
     */
    private String forwardExtension;

    // Used as listeners for each of the respecting buttons
    private View.OnClickListener callBackOnClick;
    private View.OnClickListener saveOnClick;
    private View.OnClickListener forwardOnClick;
    private View.OnClickListener infoOnClick;
    private View.OnClickListener deleteOnClick;

    private static final String TAG = "VoicemailAdapter";
}
