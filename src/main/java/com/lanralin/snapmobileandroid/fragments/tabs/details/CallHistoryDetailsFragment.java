/*
 * Shows the details of one call history entry and offers actions on it. onCreate picks the entry
 * from one of CallHistoryFragment's four adapters, using the "viewing" and "position" arguments.
 * onCreateView then uses the entry's contactArrayPosition to choose a layout. A value of -1 shows
 * the raw name or number with "call" and "add as new contact" rows. Any other value looks the
 * contact up in the server or phone contact lists and shows initials, presence, and "call",
 * optional "chat" and "view contact" rows. The action rows leave through MainActivityTabbed,
 * usually after popping this fragment.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallHistoryDetailsFragment extends Fragment{

    public final String TAG = "CHDetailsFragment";

    /**
     * Chooses which contact list contactArrayPosition indexes into. It is read from the
     * "serverContact" argument and defaults to true when that key is absent.
     */
    private boolean isServerContact = true;

    /**
     * Set once in onCreate and read by onCreateView and every click handler. It must be non-null
     * before the view is built.
     */
    private CallHistory callHistory;

    /***
     * Load the call history entry and set the title and menu options
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "viewing" picks the list, and "position" indexes into that adapter. Both default to 0
        // when absent, which means the first item of the "all" list.
        Integer viewing = getArguments().getInt("viewing");
        Integer position = getArguments().getInt("position");
        isServerContact = getArguments().getBoolean("serverContact", true);
        // 0 is all calls, 1 missed, 2 incoming and 3 outgoing. Any other value leaves callHistory
        // null, so only 0 to 3 are valid.
        switch (viewing) {
            case 0:
                callHistory = CallHistoryFragment.allAdapter.getItem(position);
                break;
            case 1:
                callHistory = CallHistoryFragment.missedAdapter.getItem(position);
                break;
            case 2:
                callHistory = CallHistoryFragment.incomingAdapter.getItem(position);
                break;
            case 3:
                callHistory = CallHistoryFragment.outgoingAdapter.getItem(position);
                break;

        }


        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_call_history));

        // This is needed to make sure the on create options menu is called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_history_details, container, false);

        // -1 means the call is not linked to any contact, so there is no avatar to show.
        if (callHistory.contactArrayPosition == -1) {
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
            // A name is shown only when it differs from the number. If name and number are both
            // "5551234", the formatted name goes in the name field and the number field shows the
            // "unknown" string.
            if (callHistory.name != null && callHistory.number != null && !callHistory.number.equals(callHistory.name)) {
                ((TextView)rootView.findViewById(R.id.call_history_details_name)).setText(callHistory.name);
                ((TextView)rootView.findViewById(R.id.call_history_details_number)).setText(FormatPhoneNumber.format(callHistory.number));
            } else {
                ((TextView)rootView.findViewById(R.id.call_history_details_name)).setText(FormatPhoneNumber.format(callHistory.name));
                ((TextView)rootView.findViewById(R.id.call_history_details_number)).setText(getString(R.string.unknown));
            }
        } else {
            Contact contact;
            if (isServerContact) {
                // The index must be valid for whichever list isServerContact selects.
                contact = ServerContact.serverContacts.get(callHistory.contactArrayPosition);
            } else {
                contact = ContactFragment.phoneAdapter.getData().get(callHistory.contactArrayPosition);
            }
            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);
            // A failure to get initials is only logged, so the rest of the screen still loads.
            try {
                ((TextView)rootView.findViewById(R.id.call_history_details_image_initials)).setText(contact.getInitials());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isServerContact) {
                try {
                    // Presence is read from the server adapter's data at the same index, not from
                    // ServerContact.serverContacts. A failed lookup or cast hides the avatar
                    // instead of crashing.
                    ServerContact serverContact = (ServerContact) ContactFragment.serverAdapter.getData().get(callHistory.contactArrayPosition);
                    CircleImageView circleImageView = ((CircleImageView)rootView.findViewById(R.id.call_history_details_availability_circle));
                    // Presence 0 is online, 1 offline and 2 busy. Any other value hides the whole
                    // avatar layout, initials included.
                    switch (serverContact.getPresence()) {
                        case 0:
                            circleImageView.setImageResource(R.drawable.online);
                            break;
                        case 1:
                            circleImageView.setImageResource(R.drawable.offline);
                            break;
                        case 2:
                            circleImageView.setImageResource(R.drawable.busy);
                            break;
                        default:
                            rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rootView.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                }
            }
            ((TextView)rootView.findViewById(R.id.call_history_details_name)).setText(callHistory.name);
            ((TextView)rootView.findViewById(R.id.call_history_details_number)).setText(FormatPhoneNumber.format(callHistory.number));
        }

        ((TextView)rootView.findViewById(R.id.call_history_details_call_duration)).setText(callHistory.getReadableDuration());
        ((TextView)rootView.findViewById(R.id.call_history_details_call_date)).setText(callHistory.getReadableTime());
        ((TextView)rootView.findViewById(R.id.call_history_details_call_type_text)).setText(callHistory.getReadableType());
        ImageView imageView = ((ImageView)rootView.findViewById(R.id.call_history_details_call_type_image));
        // Call type 0 is received (green), 1 made (blue), 2 missed (red) and 3 missed outgoing
        // (red). Any other type keeps the layout's default image.
        switch (callHistory.getType()) {
            case 0:
                imageView.setImageResource(R.drawable.ic_call_received_black_24dp);
                imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green), PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_call_missed_black_24dp);
                imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                imageView.setImageResource(R.drawable.ic_call_made_black_24dp);
                imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue), PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        // Action rows are inflated from the same item layout and appended in order. Inflating with
        // the container but without attaching gives each row the right layout params before
        // addView.
        LinearLayout optionsLayout = (LinearLayout) rootView.findViewById(R.id.OptionsLayout);

        if (callHistory.contactArrayPosition == -1) {
            View item = inflater.inflate(R.layout.item_call_history_details, container, false);
            TextView title = ((TextView) item.findViewById(R.id.call_history_details_item_title));
            ImageView image = (ImageView) item.findViewById(R.id.call_history_details_item_image);
            RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.call_history_details_item_layout);

            title.setText(getString(R.string.call) + " " + FormatPhoneNumber.format(callHistory.getNumber()));
            image.setImageResource(R.drawable.ic_call_black_24dp);
            image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
            // Dials the number stored on the call entry.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivityTabbed) getActivity()).callNumber(callHistory.number);
                }
            });
            optionsLayout.addView(item);

            item = inflater.inflate(R.layout.item_call_history_details, container, false);
            title = ((TextView) item.findViewById(R.id.call_history_details_item_title));
            image = (ImageView) item.findViewById(R.id.call_history_details_item_image);
            layout = (RelativeLayout) item.findViewById(R.id.call_history_details_item_layout);

            // The activity is captured before the click, so showAddContact still has it after
            // onBackPressed pops this fragment.
            final MainActivityTabbed mainActivity = (MainActivityTabbed) getActivity();
            title.setText(getString(R.string.add_as_new_contact));
            image.setImageResource(R.drawable.ic_person_add_black_24dp);
            image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle newBundle = new Bundle();
                    // contactArrayPosition is -1 in this branch, so AddEditContactFragment opens
                    // in add mode, with "number" prefilling its work number.
                    newBundle.putInt("Contact Position", callHistory.contactArrayPosition);
                    newBundle.putString("number", callHistory.number);
                    getActivity().onBackPressed();
                    mainActivity.showAddContact(newBundle);
                }
            });


            optionsLayout.addView(item);
        } else {
            // Both this branch and the avatar code above index by contactArrayPosition. For server
            // contacts, this lookup uses serverAdapter data rather than
            // ServerContact.serverContacts.
            final Contact contact = isServerContact
                    ? ContactFragment.serverAdapter.getData().get(callHistory.contactArrayPosition)
                    : ContactFragment.phoneAdapter.getData().get(callHistory.contactArrayPosition);
            View item = inflater.inflate(R.layout.item_call_history_details, container, false);
            TextView title = ((TextView) item.findViewById(R.id.call_history_details_item_title));
            ImageView image = (ImageView) item.findViewById(R.id.call_history_details_item_image);
            RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.call_history_details_item_layout);

            title.setText(getString(R.string.call) + " " + contact.getWholeName());
            image.setImageResource(R.drawable.ic_call_black_24dp);
            image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
            // This row shows the contact's name but dials the number recorded for the call, not a
            // number taken from the contact.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivityTabbed) getActivity()).callNumber(callHistory.number);
                }
            });

            optionsLayout.addView(item);

            // The chat row is added only when User.chatEnabled() is true, so the list has either
            // two or three rows.
            if (User.chatEnabled()) {
                item = inflater.inflate(R.layout.item_call_history_details, container, false);
                title = ((TextView) item.findViewById(R.id.call_history_details_item_title));
                image = (ImageView) item.findViewById(R.id.call_history_details_item_image);
                layout = (RelativeLayout) item.findViewById(R.id.call_history_details_item_layout);

                title.setText(getString(R.string.action_chat_with) + " " + contact.getWholeName());
                image.setImageResource(R.drawable.baseline_chat_black_48);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivityTabbed) getActivity()).showChat(contact);
                    }
                });

                optionsLayout.addView(item);
            }

            item = inflater.inflate(R.layout.item_call_history_details, container, false);
            title = ((TextView) item.findViewById(R.id.call_history_details_item_title));
            image = (ImageView) item.findViewById(R.id.call_history_details_item_image);
            layout = (RelativeLayout) item.findViewById(R.id.call_history_details_item_layout);

            // Captured here for the same reason as in the unknown-caller branch:
            // showContactDetails runs after this fragment is popped.
            final MainActivityTabbed mainActivity = (MainActivityTabbed) getActivity();
            title.setText(getString(R.string.view_contact_information));
            image.setImageResource(R.drawable.ic_person_black_24dp);
            image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("Contact Position", callHistory.contactArrayPosition);
                    getActivity().onBackPressed();
                    mainActivity.showContactDetails(newBundle);
                }
            });


            optionsLayout.addView(item);
        }

        return rootView;
    }

    /***
     * on resume show action bar.
     */
    @Override
    public void onResume() {
        // Showing the action bar on every resume keeps it visible when returning to this screen.
        super.onResume();
        ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
    }


}
