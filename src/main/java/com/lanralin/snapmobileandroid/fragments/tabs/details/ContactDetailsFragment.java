package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Shows one contact from either the server list or the phone list, with rows for numbers, emails,
 * addresses, websites, company, edit and delete. It also drives the activity's favorite FAB.
 */
public class ContactDetailsFragment extends Fragment {

    public static final String TAG = "ContactDetailsFragment";

    /**
     * This starts as the adapter row from the arguments, and onCreate replaces it with the index
     * in the matching backing list. showEditContact passes that index on.
     */
    private int contactPosition;
    private boolean serverContact;
    private FloatingActionButton favoriteFab;
    /**
     * These flags track whether each section's icon has already been shown. onResume resets the
     * phone, email and address flags.
     */
    private boolean phoneImageShown = false;
    private boolean chatImageShown = false;
    private boolean emailImageShown = false;
    private boolean addressImageShown = false;
    protected Tracker mTracker;
    /**
     * This is assigned only when the position argument is not negative. onCreateView and onResume
     * read it without a null check.
     */
    private Contact contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker comes from the application object and is used for the un-star and delete
        // analytics events below.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        //Enable the options menu
        setHasOptionsMenu(true);

        contactPosition = getArguments().getInt("Contact Position");
        // When the argument is missing, the contact is treated as a server contact.
        serverContact = getArguments().getBoolean("viewserver", true);

        // A negative position skips the lookup and leaves contact null.
        if (contactPosition > -1) {
            if (serverContact) {
                // Rows are looked up in the static adapter's data, so the adapter must already be
                // filled before this fragment is created. The adapter's row order is not the order
                // of the backing list, so the position is turned into an index in
                // ServerContact.serverContacts. indexOf matches by equals and gives -1 when the
                // contact is not in the list.
                contact = ContactFragment.serverAdapter.getData().get(contactPosition);
                //The contactPosition will be misleading as the two adapters will have different numbers
                //I will find the location of the contact in the contact list here to be used in the edit method
                contactPosition = ServerContact.serverContacts.indexOf(contact);
            } else {
                // Phone contacts are handled the same way: the adapter row becomes an index in
                // PhoneContact.myPhoneContacts, or -1 when not found.
                contact = ContactFragment.phoneAdapter.getData().get(contactPosition);
                //The contactPosition will be misleading as the two adapters will have different numbers
                //I will find the location of the contact in the contact list here to be used in the edit method
                contactPosition = PhoneContact.myPhoneContacts.indexOf(contact);
            }
        }
    }


    /************
     * BUILDER *
     ************/
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);

        //Get view groups for different data sets
        LinearLayout numberLayout = (LinearLayout) view.findViewById(R.id.contact_details_number_layout);
        LinearLayout emailLayout = (LinearLayout) view.findViewById(R.id.contact_details_email_layout);
        LinearLayout addressLayout = (LinearLayout) view.findViewById(R.id.contact_details_address_layout);
        LinearLayout webLayout = (LinearLayout) view.findViewById(R.id.contact_details_web_layout);
        LinearLayout extrasLayout = (LinearLayout) view.findViewById(R.id.contact_details_extras_layout);
        LinearLayout deleteLayout = (LinearLayout) view.findViewById(R.id.contact_details_delete_layout);

        //Setup Favorite FAB
        favoriteFab = (FloatingActionButton) getActivity().findViewById(R.id.contact_details_fab);


        //Make the favorite button visible
        if (serverContact) {
            // Only server contacts bring the FAB forward and visible. Its icon and click listener
            // are set for every contact.
            favoriteFab.setVisibility(View.VISIBLE);
            favoriteFab.bringToFront();
        }

        //Set the image in the favorite FAB to match whether the contact is already starred
        if (contact.starred) {
            favoriteFab.setImageResource(R.drawable.ic_star_white_24dp);
        } else {
            favoriteFab.setImageResource(R.drawable.ic_star_border_white_24dp);
        }

        // Toggling the star changes the "fav" tag and sends the whole contact to the server as an
        // "update".
        favoriteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> tags = new ArrayList<>();
                // Tags are stored as one comma-separated string, and the list is copied into an
                // ArrayList so it can grow and shrink. An empty tags string splits into a single
                // empty entry, not into an empty list.
                tags.addAll(Arrays.asList(contact.tags.split(",")));
                //If the person is already favorites, un-favorite them
                if (contact.starred) {
                    //Un-star the contact
                    contact.starred = false;
                    //Change button image
                    favoriteFab.setImageResource(R.drawable.ic_star_border_white_24dp);

                    //Remove the favorite tag from the tag list.
                    for (int i = 0; i < tags.size(); i++) {
                        // Entries after the first carry a leading space, because the tag string is
                        // rebuilt from List.toString(), which separates items with ", ". That is
                        // why each tag is trimmed before comparing.
                        if (tags.get(i).trim().equals("fav")) {
                            //Remove favorite tag
                            tags.remove(i);

                        }
                    }

                    //Make sure they get a ext tag
                    boolean foundTag = false;
                    for (int i = 0; i < tags.size(); i++)
                        if (tags.get(i).trim().equals("ext"))
                            foundTag = true;

                    // After un-starring, the contact always keeps an "ext" tag. One is added only
                    // when no trimmed entry already equals "ext".
                    if (!foundTag)
                        tags.add("ext");

                    //Turn the tags back into a string to save to Sofbox.
                    if (tags.size() > 0)
                        contact.setTags(tags.toString().substring(1, tags.toString().length() - 1));

                    // The "Contact Un-Starred" event is sent before the update request is made.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Contact Details")
                            .setAction("Contact Un-Starred")
                            .build());
                    //Update contact
                    new ServerContact.AddUpDelServerContact().execute("update", contact, "");

                    //If person is not a favorite, make them a favorite.
                } else {
                    contact.starred = true;
                    favoriteFab.setImageResource(R.drawable.ic_star_white_24dp);

                    //Add favorite tag.
                    tags.add("fav");
                    //Turn tags into a string to save to SoftBox
                    contact.setTags(tags.toString().substring(1, tags.toString().length() - 1));
                    // The new tag string and starred flag are saved with the same "update" call as
                    // un-starring.
                    new ServerContact.AddUpDelServerContact().execute("update", contact, "");
                }
            }
        });


        ///***************************** Add Numbers Starting Here *************************************88
        if (!"".equals(contact.getExtension())) {


            //Create view and initialize layout
            View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
            ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

            //Get TextViews
            TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

            //Show Dial Button and setup onClick
            ImageView callButton = (ImageView) itemView.findViewById(R.id.contact_details_item_call);
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // The listener reads the number from contact when it is clicked, not when it
                    // is created.
                    showDialer(contact.getExtension());
                }
            });


            //Show Chat Bubble if enabled and setup onClick
            if (User.chatEnabled()) {
                ImageView chatButton = (ImageView) itemView.findViewById(R.id.contact_details_item_chat);
                chatButton.setVisibility(View.VISIBLE);
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        showChat(contact.getExtension());
                    }
                });
            }

            //Show phone icon if this is the first time the icon is being displayed.
            if (!phoneImageShown) {
                // Only the first row that gets shown in the numbers section carries the phone icon
                // and its circle. Later rows leave them hidden, so the icon appears once per
                // section. The email and address flags below work the same way.
                phoneImageShown = true;
                itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.VISIBLE);
                mainImage.setImageResource(R.drawable.ic_call_white_36dp);
            }

            //Set number
            titleView.setText(FormatPhoneNumber.format(contact.getExtension()));

            subtitleView.setText(R.string.extension);

            // Get views for the availability indicators
            ImageView callAvailability = (ImageView) itemView.findViewById(R.id.contact_details_call_availability);
            CircleImageView presenceView = (CircleImageView) itemView.findViewById(R.id.contact_details_item_presence);

            // Set the presence for the phone
            if (contact.presence >= 0) {
                presenceView.setImageResource(contact.getPresenceColor());
                callAvailability.setVisibility(View.VISIBLE);
                presenceView.setVisibility(View.VISIBLE);
            }

            // Set the presence for the chat if enabled
            if (contact.hasChat()) {
                ImageView chatAvailability = (ImageView) itemView.findViewById(R.id.contact_details_chat_availability);
                CircleImageView chatPresence = (CircleImageView) itemView.findViewById(R.id.contact_details_item_chat_presence);
                chatAvailability.setVisibility(View.VISIBLE);
                chatPresence.setVisibility(View.VISIBLE);
            }

            //Add view to number layout
            numberLayout.addView(itemView);
        }

        //Add Work Phone Number
        if (!"".equals(contact.getWorkNumber())) {
            //Create view and initalize layout
            View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
            ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

            //Get TextViews
            TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

            //Show Dial Button and setup onClick
            ImageView callButton = (ImageView) itemView.findViewById(R.id.contact_details_item_call);
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    showDialer(contact.getWorkNumber());
                }
            });


            //Show Chat Bubble if enabled and setup onClick
            if (User.chatEnabled()) {
                ImageView chatButton = (ImageView) itemView.findViewById(R.id.contact_details_item_chat);
                chatButton.setVisibility(View.VISIBLE);
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        showChat(contact.getWorkNumber());
                    }
                });
            }

            //Show phone icon if this is the first time the icon is being displayed.
            if (!phoneImageShown) {
                phoneImageShown = true;
                itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.VISIBLE);
                mainImage.setImageResource(R.drawable.ic_call_white_36dp);
            }

            //Set number
            titleView.setText(FormatPhoneNumber.format(contact.getWorkNumber()));

            subtitleView.setText(R.string.work_number);

            //Add view to number layout
            numberLayout.addView(itemView);

        }


        //Add Mobile Number
        if (!"".equals(contact.getCellNumber())) {
            //Create view and initalize layout
            View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
            ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

            //Get TextViews
            TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

            //Show Dial Button and setup onClick
            ImageView callButton = (ImageView) itemView.findViewById(R.id.contact_details_item_call);
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    showDialer(contact.getCellNumber());
                }
            });

            //Show chat button and setup onClick
            if (User.chatEnabled()) {
                ImageView chatButton = (ImageView) itemView.findViewById(R.id.contact_details_item_chat);
                chatButton.setVisibility(View.VISIBLE);
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        showChat(contact.getCellNumber());
                    }
                });
            }

            //Show phone icon if this is the first time the icon is being displayed.
            if (!phoneImageShown) {
                phoneImageShown = true;
                itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.VISIBLE);
                mainImage.setImageResource(R.drawable.ic_call_white_36dp);
            }
            //Set number
            titleView.setText(FormatPhoneNumber.format(contact.getCellNumber()));

            subtitleView.setText(R.string.cell_number);

            //Add view to number layout
            numberLayout.addView(itemView);
        }


        //Add Home Number
        if (!"".equals(contact.getHomeNumber())) {
            //Create view and initalize layout
            View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
            ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

            //Get Title TextViews
            TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

            //Show Dial Button and setup onClick
            ImageView callButton = (ImageView) itemView.findViewById(R.id.contact_details_item_call);
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    showDialer(contact.getHomeNumber());
                }
            });

            //Show chat button and setup onClick
            if (User.chatEnabled()) {
                ImageView chatButton = (ImageView) itemView.findViewById(R.id.contact_details_item_chat);
                chatButton.setVisibility(View.VISIBLE);
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        showChat(contact.getHomeNumber());
                    }
                });
            }

            //Show phone icon if this is the first time the icon is being displayed.
            if (!phoneImageShown) {
                phoneImageShown = true;
                itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.VISIBLE);
                mainImage.setImageResource(R.drawable.ic_call_white_36dp);
            }
            //Set number
            titleView.setText(FormatPhoneNumber.format(contact.getHomeNumber()));

            subtitleView.setText(R.string.home_number);

            //Add view to number layout
            numberLayout.addView(itemView);

        }


        User.chatEnabled();
        //***************************** End Adding Numbers *************************************88

        //*****Email**********
        //Add Email

        if (contact.email.size() > 0) {

            // j is a final copy of i because the anonymous click listener can only capture a
            // variable that does not change. i keeps changing as the loop runs.
            for (int i = 0; i < contact.email.size(); i++) {
                //Create view and initalize layout
                final int j = i;
                View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
                // The divider is made visible on every pass, which has the same effect as doing it
                // once whenever at least one email exists.
                view.findViewById(R.id.AnsweringRuleLine).setVisibility(View.VISIBLE);
                ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

                //Get Title TextViews
                TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
                TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

                //Setup main layout with onClick
                RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.contact_details_item_layout);
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View clickedView) {
                        showEmail(contact.email.get(j));
                    }
                });

                //Show email icon if this is the first time the icon is being displayed.
                if (!emailImageShown) {
                    emailImageShown = true;
                    itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                    mainImage.setVisibility(View.VISIBLE);
                    mainImage.setImageResource(R.drawable.baseline_email_white_36);
                }

                //Set Email
                titleView.setText(contact.email.get(i));

                subtitleView.setText(R.string.email);

                //Add view to email layout
                emailLayout.addView(itemView);
            }
        }

        // The casts to PhoneContact below depend on serverContact being false, which means the
        // contact came from phoneAdapter in onCreate. Addresses, websites and company rows are
        // built only for phone contacts.
        if (!serverContact) {
            //*****Address**********
            //Add Work Address
            if (!"".equals(((PhoneContact) contact).getWorkAddress())) {
                //Create view and initalize layout
                View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
                ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

                //Get Title TextViews
                TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
                TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

                //Setup main layout with onClick
                RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.contact_details_item_layout);
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        showAddress(((PhoneContact) contact).getWorkAddress());
                    }
                });

                //Show address icon if this is the first time the icon is being displayed.
                if (!addressImageShown) {
                    addressImageShown = true;
                    // The address divider is shown together with the first address row, so it only
                    // appears when a work or home address exists.
                    view.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                    mainImage.setVisibility(View.VISIBLE);
                    mainImage.setImageResource(R.drawable.baseline_place_white_36);
                }

                //Set address
                titleView.setText(((PhoneContact) contact).getWorkAddress());

                subtitleView.setText(R.string.work_address);

                //Add view to address layout
                addressLayout.addView(itemView);
            }


            //Add Home Address
            if (!"".equals(((PhoneContact) contact).getHomeAddress())) {
                //Create view and initalize layout
                View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
                ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

                //Get Title TextViews
                TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
                TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

                //Setup main layout with onClick
                RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.contact_details_item_layout);
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        showAddress(((PhoneContact) contact).getHomeAddress());
                    }
                });

                //Show address icon if this is the first time the icon is being displayed.
                if (!addressImageShown) {
                    addressImageShown = true;
                    view.findViewById(R.id.contact_details_address_line).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
                    mainImage.setVisibility(View.VISIBLE);
                    mainImage.setImageResource(R.drawable.baseline_place_white_36);
                }


                //Set address
                titleView.setText(((PhoneContact) contact).getHomeAddress());

                subtitleView.setText(R.string.home_address);

                //Add view to address layout
                addressLayout.addView(itemView);
            }


            //*****Web Sites**********
            if (((PhoneContact) contact).website.size() > 0) {

                for (int i = 0; i < ((PhoneContact) contact).website.size(); i++) {

                    //Create view and initalize layout
                    final int j = i;
                    View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
                    // The web divider is shown once any website row is added.
                    view.findViewById(R.id.contact_details_web_line).setVisibility(View.VISIBLE);

                    //Get Title TextViews
                    TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
                    TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

                    //Setup main layout with onClick
                    RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.contact_details_item_layout);
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            showWebsite(((PhoneContact) contact).website.get(j));
                        }
                    });


                    //Set website
                    titleView.setText(((PhoneContact) contact).website.get(i));

                    subtitleView.setText(R.string.any_website);

                    //Add view to web layout
                    webLayout.addView(itemView);
                }
            }


            //*****Company**********
            if (!"".equals(((PhoneContact) contact).getCompanyName())) {

                //Create view and initalize layout
                View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
                // The extras divider is shared with the edit row, so either a company row or a
                // server contact's edit row makes it visible.
                view.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);

                //Get Title TextViews
                TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
                TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

                //Set company
                titleView.setText(((PhoneContact) contact).getCompanyName());
                // An empty company title falls back to the generic company-name label as the
                // subtitle.
                if (!"".equals(((PhoneContact) contact).getCompanyTitle()))
                    subtitleView.setText(((PhoneContact) contact).getCompanyTitle());
                else
                    subtitleView.setText(R.string.company_name);

                //Add view to extras layout
                extrasLayout.addView(itemView);
            }
        }


        //*****Edit Contact**********
        if (serverContact) {
            //Create view and initalize layout
            View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
            view.findViewById(R.id.contact_details_extras_line).setVisibility(View.VISIBLE);
            ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

            //Get Title TextViews
            TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

            //Setup main layout with onClick
            RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.contact_details_item_layout);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clickedView) {
                    showEditContact();
                }
            });

            //Show edit icon

            itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
            mainImage.setVisibility(View.VISIBLE);
            mainImage.setImageResource(R.drawable.baseline_edit_white_36);


            //Set title
            titleView.setText(R.string.edit_contact);

            subtitleView.setText(contact.getWholeName());

            //Add view to extras layout
            extrasLayout.addView(itemView);
        }

        //*****Delete Contact**********
        if (serverContact && contact.presence == -1) {

            //Create view and initalize layout
            View itemView = inflater.inflate(R.layout.item_contact_details, container, false);
            // Delete is offered only for server contacts whose presence is -1. Contacts with a
            // presence value get an edit row but no delete row.
            view.findViewById(R.id.contact_details_delete_line).setVisibility(View.VISIBLE);
            ImageView mainImage = (ImageView) itemView.findViewById(R.id.contact_details_main_image);

            //Get Title TextViews
            TextView titleView = (TextView) itemView.findViewById(R.id.contact_details_item_title);
            TextView subtitleView = (TextView) itemView.findViewById(R.id.contact_details_item_subtitle);

            //Setup main layout with onClick
            RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.contact_details_item_layout);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    showDeleteContact();
                }
            });

            //Show delete icon

            itemView.findViewById(R.id.contact_details_main_image_circle).setVisibility(View.VISIBLE);
            mainImage.setVisibility(View.VISIBLE);
            mainImage.setImageResource(R.drawable.baseline_delete_white_36);


            //Set title
            titleView.setText(R.string.delete_contact);

            subtitleView.setText(contact.getWholeName());

            //Add view to delete layout
            deleteLayout.addView(itemView);
        }


        return view;
    }

    /***************************
     * Method for sending to other pages *
     ****************************/

    private void showDialer(String number) {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);
        //Call the number
        ((MainActivityTabbed) getActivity()).callNumber(number);

    }

    /**
     * Each navigation helper hides the activity-owned FAB first so it does not stay over the next
     * screen.
     */
    private void showChat(String extension) {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);
        //Display Chat
        ((MainActivityTabbed) getActivity()).showChat(extension);

    }


    private void showEmail(String email) {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);
        //Send Email
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        startActivity(emailIntent);

    }

    private void showAddress(String address) {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);
        //Open the address in maps
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // A geo URI with 0,0 and a q parameter asks the maps app to search for the address text,
        // not to open fixed coordinates.
        intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        // Setting the package limits the intent to that maps app. If it is not installed,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    private void showWebsite(String website) {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);


        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            if (website.startsWith("http://") || website.startsWith("https://")) {
                website = "http://www." + website;
            } else {
                website = "http://" + website;
            }
        }
        //Show Website
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
        startActivity(intent);
    }

    private void showChat() {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);
        //Display Chat
        ((MainActivityTabbed) getActivity()).showChat(contact);

    }

    /**
     * The position passed on is the index in ServerContact.serverContacts worked out in onCreate,
     * and it may be -1.
     */
    private void showEditContact() {

        //Hide the favorite button
        favoriteFab.setVisibility(View.GONE);
        Log.e(TAG, "Editing Contact");
        //Display Edit Contact Screen
        ((MainActivityTabbed) getActivity()).showEditContact(contactPosition);

    }

    private void showDeleteContact() {

        Log.e(TAG, "Prompting to Delete Contact");

        // Deleting asks for confirmation first. Cancel closes the dialog and does nothing else.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.delete_contact));
        alertDialogBuilder.setMessage(getString(R.string.delete_contact_message));

        alertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Delete Contact
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The third argument differs from the "update" calls, which pass "". After
                        // the delete request, the contact is removed from the shared list, the
                        // list is re-sorted, and the adapter is notified, so the list screen
                        // reflects the removal without a reload.
                        new ServerContact.AddUpDelServerContact().execute("delete", contact, "notUpdating");
                        ServerContact.serverContacts.remove(contact);
                        Collections.sort(ServerContact.serverContacts);
                        ContactFragment.serverAdapter.notifyDataSetChanged();
                        // The toast and the back navigation are posted to the UI thread. The back
                        // press returns from this details screen once the contact is gone.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.contact_deleted), Toast.LENGTH_SHORT).show();
                                getActivity().onBackPressed();
                            }
                        });
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Contact Details")
                                .setAction("Contact Deleted")
                                .build());
                    }
                });
                thread.run();
                // The FAB is hidden after the delete because the screen is being left.
                favoriteFab.setVisibility(View.GONE);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }


    @Override
    public void onResume() {
        // The cast and the action bar may fail or be null. Any exception here is printed and
        // ignored, so the title update never stops the resume.
        try {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(contact.getWholeName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not every activity layout has the nav spinner, so it is hidden only when present.
        Spinner NavSpinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        if (NavSpinner != null) {
            NavSpinner.setVisibility(View.GONE);
        }

        // Resetting these lets the first phone, email and address rows show their icons again when
        // the view is rebuilt.
        emailImageShown = false;
        phoneImageShown = false;
        addressImageShown = false;

        // The FAB is made visible again for a server contact each time the fragment resumes,
        // because the navigation methods hid it when leaving. A phone contact has no star.
        favoriteFab.setVisibility(serverContact ? View.VISIBLE : View.GONE);

        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The FAB outlives this fragment, so it is hidden when the fragment is destroyed to keep
        // it off the next screen.
        favoriteFab.setVisibility(View.GONE);
    }
}
