/*
 * Adapts a contact list for the call screen's autocomplete, drawing each contact as a row and
 * filtering by name or phone digits. It keeps two references: origData, the list given to the
 * constructor, and data, which getCount, getItem and getView read. Each published filter result
 * replaces data, while origData stays the starting list. getView draws the common fields and then
 * passes the row to setServerContactData for server contacts with a known presence, or to
 * setCellPhoneContactData otherwise. Each of those overwrites the avatar, number and availability
 * indicators.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for autocomplete Contact adapter in the call Fragment.
 */

public class CallAutocompleteAdapter extends ArrayAdapter<Contact> {

    public static final String TAG = "CallAutocompleteAdapter";

    /**
     * data is the currently shown, possibly filtered list; origData is the full list that a new or
     * empty query starts again from.
     */
    private List<Contact> data;
    private List<Contact> origData;
    private LayoutInflater inflater;
    private Filter contactFilter;

    /**
     * Both fields start as the same list object. Because getCount and getItem are overridden, rows
     * come from data rather than from the base adapter's copy.
     */
    public CallAutocompleteAdapter(Activity activity, ArrayList<Contact> list) {
        super(activity, R.layout.fragment_contact, list);
        this.data = list;
        this.origData = list;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
    * Holds all displayable data for a Contact.
    */
    private static class Holder {
        TextView name;
        CircleImageView avatar;
        TextView initials;
        TextView extension;
        ImageView mChatAvailability;
        CircleImageView mChatCircle;
        ImageView mCallAvailability;
        CircleImageView mCallCircle;
        ImageView favorite;
    }

    @Override
    public int getCount() {
        // Counts the current filtered list, so the list shrinks as the filter narrows.
        return data.size();
    }

    public List<Contact> getData() {
        return data;
    }

    @Override
    public Contact getItem(int position) {
        // Any position at or past the end of the current data returns null instead of throwing;
        // with 5 items, position 5 gives null.
        if (position < getCount()) {
            return data.get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_contact, viewGroup, false);

            holder = new Holder();
            holder.name = view.findViewById(R.id.contact_item_name);
            holder.avatar = view.findViewById(R.id.contact_item_circle_image);
            holder.initials =  view.findViewById(R.id.contact_item_image_initials);
            holder.extension = view.findViewById(R.id.contact_item_number);
            holder.mChatAvailability = view.findViewById(R.id.contact_chat_availability);
            holder.mChatCircle = view.findViewById(R.id.left_border_circle);
            holder.mCallAvailability = view.findViewById(R.id.contact_call_availability);
            holder.mCallCircle = view.findViewById(R.id.border_circle);
            holder.favorite = view.findViewById(R.id.favorite);


            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // *** Start of common rendering

        Contact contact = data.get(position);
        holder.name.setText(data.get(position).getWholeName());

        // With no avatar URL, any pending Picasso load into this recycled avatar is cancelled, so
        // an earlier contact's image cannot arrive late over the grey fill. The initials are drawn
        // on top of the grey.
        if (contact.getGravitarURL().equals("")) {
            Picasso.get().cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.initials.setText(data.get(position).getInitials());
        }
        else {
            // Shows the default image while the picture loads, and clears the initials so they do
            // not overlay it.
            Picasso.get().load(contact.getGravitarURL()).placeholder(R.drawable.gravitar_default).into(holder.avatar);
            holder.initials.setText("");
        }


        //Show the extension # if it exists
        holder.extension.setVisibility(View.VISIBLE);
        // This formatted number is overwritten by whichever of the two helper methods runs below.
        holder.extension.setText(FormatPhoneNumber.format(data.get(position).getFirstAvailableNumber()));



        if (contact.starred) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.INVISIBLE);
        }

        // The chat indicators are hidden first; the server-contact branch turns them back on when
        // the contact has chat.
        holder.mChatAvailability.setVisibility(View.INVISIBLE);
        holder.mChatCircle.setVisibility(View.INVISIBLE);

        // A presence of -1 sends a server contact down the same path as a phone contact.
        if (contact instanceof ServerContact && ((ServerContact) contact).getPresence() != -1) {
            setServerContactData(position, holder);
        } else {
            setCellPhoneContactData(position, holder);
        }
        // *** End of common rendering



        return view;
    }

    /**
     * Repeats the name and avatar setup, shows the first available number unformatted, and removes
     * all four availability views with GONE so they take no space.
     */
    public void  setCellPhoneContactData(int position, Holder holder) {
        Contact contact = data.get(position);
        holder.name.setText(data.get(position).getWholeName());

        if (contact.getGravitarURL().equals("")) {
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.initials.setText(data.get(position).getInitials());
        }
        else {
            Picasso.get().load(contact.getGravitarURL()).placeholder(R.drawable.gravitar_default).into(holder.avatar);
            holder.initials.setText("");
        }

        holder.extension.setVisibility(View.VISIBLE);
        // Replaces the formatted number that getView set with the raw value.
        holder.extension.setText(data.get(position).getFirstAvailableNumber());
        holder.mCallAvailability.setVisibility(View.GONE);
        holder.mCallCircle.setVisibility(View.GONE);
        holder.mChatAvailability.setVisibility(View.GONE);
        holder.mChatCircle.setVisibility(View.GONE);
    }

    /**
     * Server contacts show their extension in the number slot and always show the call indicator.
     * The chat indicator appears only when hasChat is true.
     */
    public void setServerContactData(int position, Holder holder) {
        ServerContact contact = (ServerContact) data.get(position);
        holder.name.setText(data.get(position).getWholeName());
        if (contact.getGravitarURL().equals("")) {
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.initials.setText(data.get(position).getInitials());
        }
        else {
            Picasso.get().load(contact.getGravitarURL()).into(holder.avatar);
            holder.initials.setText("");
        }
        holder.extension.setVisibility(View.VISIBLE);
        holder.extension.setText(data.get(position).getExtension());
        holder.mCallAvailability.setVisibility(View.VISIBLE);
        holder.mCallCircle.setVisibility(View.VISIBLE);
        if (contact.hasChat()) {
            holder.mChatAvailability.setVisibility(View.VISIBLE);
            holder.mChatCircle.setVisibility(View.VISIBLE);
        } else {
            holder.mChatAvailability.setVisibility(View.GONE);
            holder.mChatCircle.setVisibility(View.GONE);
        }
        // Presence 0 fills the call circle green, 1 grey and 2 red; any other value sets no
        // drawable.
        switch (contact.getPresence()) {
            case 0:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xff00AA00));
                break;
            case 1:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xff999999));
                break;
            case 2:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xffAA0000));
                break;
        }
    }

    @Override
    public Filter getFilter() {

        // Created once and reused, so lastFilter and results carry over from one query to the
        // next.
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever filtering changes the list.
        return position;
    }

    /**
     * Handle filtering for the Contact list.
     */
    private class ContactFilter extends Filter {
        /**
         * A single FilterResults object is refilled by every run rather than created per query.
         */
        private FilterResults results = new FilterResults();
        private String lastFilter = "";

        protected FilterResults performFiltering(CharSequence charSequence) {

            // An empty or null query shows the whole original list and resets lastFilter.
            if (charSequence == null || charSequence.length() == 0) {
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";
            }
            else
            {
                // Replacement or incremental filtering?
                //  If user replaces search string then char sequence no longer starts with
                //  the previous characters.
                if (!charSequence.toString().startsWith(lastFilter)) {
                    //  Walk the complete original list
                    filterData(origData, charSequence);
                } else {
                    //  Only continue filtering what is already filtered
                    filterData(data, charSequence);
                }
            }
            // Records the query so the next run can tell whether it extends this one. A query
            // that does not start with it restarts from origData. A query that does searches just
            // the current results, e.g. "jo" then "joh" narrows the "jo" matches.
            lastFilter = charSequence == null ? "" : charSequence.toString();
            return results;
        }

        /**
         * Names match case-insensitively. Each stored number is passed through
         * FormatPhoneNumber.removeFormat and then tested with a plain substring check against the
         * unmodified query. A contact is kept if any one of the five fields matches.
         */
        public void filterData(List<Contact> list, CharSequence charSequence) {
            List<Contact> filter = new ArrayList<Contact>();
            boolean match = false;
            for (Contact contact : list) {
                String contactCellNumber = FormatPhoneNumber.removeFormat(contact.getCellNumber());
                String contactHomeNumber = FormatPhoneNumber.removeFormat(contact.getHomeNumber());
                String contactWorkNumber = FormatPhoneNumber.removeFormat(contact.getWorkNumber());
                String contactExtension = FormatPhoneNumber.removeFormat(contact.getExtension());
                String filterString = charSequence.toString();

                if (contact.getWholeName().toLowerCase().contains(filterString.toLowerCase())  ||
                        contactCellNumber.contains(filterString) ||
                        contactWorkNumber.contains(filterString) ||
                        contactHomeNumber.contains(filterString) ||
                        contactExtension.contains(filterString)) {
                    filter.add(contact);
                    match = true;
                }
            }

            if (!match) {
                filter.clear();
            }

            // The outcome is written into the shared results object that performFiltering returns.
            results.values = filter;
            results.count = filter.size();
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Both branches make the filtered list current. An empty result notifies the list that
            // its data is invalid; otherwise it is told the data changed.
            if (filterResults.count == 0) {
                //no results found
                data = (List<Contact>) filterResults.values;
                notifyDataSetInvalidated();
            } else {
                data = (List<Contact>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
