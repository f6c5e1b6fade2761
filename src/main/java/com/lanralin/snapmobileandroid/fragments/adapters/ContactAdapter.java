/*
 * Backs a scrolling contact list: it draws each contact row, maps first letters to list positions
 * for fast scrolling, and filters the list by name or phone number. The constructor and
 * notifyDataSetChanged fill mapIndex with the first position of each letter and a sorted sections
 * array, and getView reads mapIndex to decide which row shows a letter header. The filter builds a
 * new list off the UI thread, and publishResults makes it the current data. Because publishResults
 * then calls notifyDataSetChanged, the index is rebuilt for the filtered rows. origData keeps the
 * unfiltered list, so a new search can start from the full set.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactAdapter extends ArrayAdapter<Contact> implements SectionIndexer {

    public static final String TAG = "ContactAdapter";

    /**
     * Keys keep the order in which letters are first met, and each value is the first list
     * position for that letter; sections holds the same keys in sorted order.
     */
    private HashMap<String, Integer> mapIndex = new LinkedHashMap();
    private String[] sections;

    private List<Contact> data;
    private LayoutInflater inflater;
    private Filter contactFilter;

    private List<Contact> origData;

    /**
     * data and origData start as the same list object. Filtering later replaces data only, so
     * origData stays the source for fresh searches.
     */
    public ContactAdapter(Activity context, ArrayList<Contact> objects) {
        super(context, R.layout.fragment_contact, objects);

        this.data = objects;
        this.origData = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        mapIndex = new LinkedHashMap<String, Integer>();
        // Builds the initial index from last names, skipping null or empty ones. For last names
        // Adams, Allen, Baker, the map is {A:0, B:2}.
        for (int i = 0; i < objects.size(); i++) {
            String last_name_first_letter = objects.get(i).getLastName();
            if (last_name_first_letter != null && last_name_first_letter.length() > 0) {
                last_name_first_letter = last_name_first_letter.substring(0, 1);
                last_name_first_letter = last_name_first_letter.toUpperCase(Locale.US);
                if (!mapIndex.containsKey(last_name_first_letter)) {
                    mapIndex.put(last_name_first_letter, i);
                }
            }
        }

        Set<String> sectionLetters = mapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public void notifyDataSetChanged() {
        // Calls super first, then rebuilds the index from the current data, which may be a
        // filtered list. The index is built from getSortingLetter here, not from the last name.
        super.notifyDataSetChanged();
        mapIndex = new LinkedHashMap<String, Integer>();
        String last_name_first_letter;


        //data not loaded yet
        if (data == null) return;

        for (int i = 0; i < data.size(); i++) {
            // Indexing stops at the first null entry, so later rows get no section.
            if (data.get(i) == null) return;

            last_name_first_letter = data.get(i).getSortingLetter();


            // Starred rows are left out so that a pinned favourite does not become the start of
            // its letter. For [starred Brown, Adams, Baker], the map is {A:1, B:2}.
            if (last_name_first_letter.length() > 0 && !data.get(i).starred) {
                last_name_first_letter = last_name_first_letter.substring(0, 1);
                last_name_first_letter = last_name_first_letter.toUpperCase(Locale.US);
                if (!mapIndex.containsKey(last_name_first_letter))
                    mapIndex.put(last_name_first_letter, i);
            }

        }

        // Copying through a HashSet loses the insertion order, but the sort on the next line
        // restores a fixed order.
        Set<String> sectionLetters = new HashSet<>();
        sectionLetters.addAll(mapIndex.keySet());
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public int getPositionForSection(int section) {
        // section indexes into the sorted array. With sections [A, B, C] and map {A:0, B:2, C:3},
        // section 1 gives letter B and position 2.
        String letter = sections[section];

        return mapIndex.get(letter);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public Contact getItem(int position) {
        // Positions at or past the current count give null instead of throwing.
        if (position < getCount()) {
            return data.get(position);
        } else {
            return null;
        }
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Holder holder;
        // Inflates a new row only when there is no recycled view. The child views are looked up
        // once and kept in a Holder stored as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.contact_item_name);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.contact_item_circle_image);
            holder.initials = (TextView) convertView.findViewById(R.id.contact_item_image_initials);
            holder.extension = (TextView) convertView.findViewById(R.id.contact_item_number);
            holder.mChatAvailability = (ImageView) convertView.findViewById(R.id.contact_chat_availability);
            holder.mChatCircle = (CircleImageView) convertView.findViewById(R.id.left_border_circle);
            holder.mCallAvailability = (ImageView) convertView.findViewById(R.id.contact_call_availability);
            holder.mCallCircle = (CircleImageView) convertView.findViewById(R.id.border_circle);
            holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
            holder.sortingStar = (ImageView) convertView.findViewById(R.id.contact_item_sorting_star);
            holder.sortingLetter = (TextView) convertView.findViewById(R.id.contact_item_sorting_letter);
            holder.statusMessage = (TextView) convertView.findViewById(R.id.contact_item_status_message);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Contact item = data.get(position);

        //User name
        holder.name.setText(data.get(position).getWholeName());


        // Gravatar
        if (item.getGravitarURL().equals("")) {
            // Cancels any load still pending for this recycled avatar, so an older image cannot
            // arrive and replace the grey fill and initials.
            Picasso.get().cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.initials.setText(data.get(position).getInitials());
        } else {
            Picasso.get().load(item.getGravitarURL()).placeholder(R.drawable.gravitar_default).into(holder.avatar);
            // Clears the initials so that text from a recycled row does not show over the loaded
            // image.
            holder.initials.setText("");
        }
        // Extension number
        holder.extension.setVisibility(View.VISIBLE);
        holder.extension.setText(FormatPhoneNumber.format(data.get(position).getFirstAvailableNumber()));

        // Favorite

        if (item.starred) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.INVISIBLE);
        }
        //setting parameters for the online contacts

        holder.mChatAvailability.setVisibility(View.INVISIBLE);
        holder.mChatCircle.setVisibility(View.INVISIBLE);

        // Only server contacts with a presence other than -1 get the presence and chat indicators;
        // every other contact takes the plain-contact layout.
        if (item instanceof ServerContact && ((ServerContact) item).getPresence() != -1) {
            setServerContactData(position, holder);

            //setting parameters for the cell phone contacts
        } else {
            setCellPhoneContactData(position, holder);
            // Sets the status line to INVISIBLE, overriding the GONE set just before in
            // setCellPhoneContactData, so the line keeps its space in the layout.
            holder.statusMessage.setVisibility(View.INVISIBLE);
        }


        // Header
        try {
            // Any exception while deciding on the header is printed and ignored, so the row still
            // renders.
            String name = item.getWholeName();
            String sortingLetter = item.getSortingLetter();
            // The header letter shows only on the first row indexed for that letter. If the letter
            // has no index entry, the header is hidden.
            if (Integer.valueOf(position).equals(mapIndex.get(item.getSortingLetter())) && !item.starred && item.presence != -1) {
                holder.sortingLetter.setVisibility(View.VISIBLE);
                holder.sortingLetter.setText(item.getSortingLetter());
            } else {
                holder.sortingLetter.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pinned star
        if (position == 0 && item.starred) {
            holder.sortingStar.setVisibility(View.VISIBLE);
            holder.sortingLetter.setVisibility(View.GONE);
        } else {
            holder.sortingStar.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setCellPhoneContactData(int position, Holder holder) {
        // Hides every presence, chat and status view, so that a recycled row from a server contact
        // shows none of them.
        holder.mCallAvailability.setVisibility(View.GONE);
        holder.mCallCircle.setVisibility(View.GONE);
        holder.mChatAvailability.setVisibility(View.GONE);
        holder.mChatCircle.setVisibility(View.GONE);
        holder.statusMessage.setVisibility(View.GONE);

    }

    public void setServerContactData(int position, Holder holder) {
        // The cast relies on getView calling this method only after checking that the item is a
        // ServerContact.
        ServerContact sItem = (ServerContact) data.get(position);
        holder.mCallAvailability.setVisibility(View.VISIBLE);
        holder.mCallCircle.setVisibility(View.VISIBLE);

        // setting chat availability if present
        if (sItem.hasChat()) {
            holder.mChatAvailability.setVisibility(View.VISIBLE);
            holder.mChatCircle.setVisibility(View.VISIBLE);
        } else {
            holder.mChatAvailability.setVisibility(View.GONE);
            holder.mChatCircle.setVisibility(View.GONE);
        }

        // setting status message
        String statusMessage = sItem.getStatusMessage();
        holder.statusMessage.setText(statusMessage);
        holder.statusMessage.setVisibility(View.VISIBLE);

        int sItemPresence = sItem.getPresence();

        // presence colour of the call circle
        switch (sItemPresence) {
            case 0:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(-16733696));
                break;
            case 1:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(-6710887));
                break;
            case 2:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(-5636096));
                break;

        }


    }

    @Override
    public Filter getFilter() {
        // Creates the filter lazily and reuses it, so its lastFilter and results survive from one
        // query to the next and extended queries can narrow earlier results.
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }
        return contactFilter;
    }

    /**
     * Caches a row's child views so that getView does not search the layout again for recycled
     * rows.
     */
    private static class Holder {
        CircleImageView avatar;
        TextView name;
        TextView initials;
        TextView extension;
        ImageView favorite;
        ImageView mChatAvailability;
        CircleImageView mChatCircle;
        ImageView mCallAvailability;
        CircleImageView mCallCircle;
        ImageView sortingStar;
        TextView sortingLetter;
        TextView statusMessage;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the list is filtered.
        return position;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the current list, which after filtering is the filtered list, not origData.
     */
    public List<Contact> getData() {
        return data;
    }


    /**
     * Runs on the Filter's worker thread, while publishResults swaps data on the UI thread. Each
     * pass fills a new results object.
     */
    private class ContactFilter extends Filter {
        /**
         * Holds the query from the previous pass, which decides whether the next pass may search
         * only the previous results.
         */
        private String lastFilter = "";
        private FilterResults results = new FilterResults();

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Takes the previous pass's result list before results is replaced. On the first pass
            // there is none, so the full list is used.
            List<Contact> previous = results.values == null ? origData : (List<Contact>) results.values;
            results = new FilterResults();
            //nothing to filter here
            if (charSequence == null || charSequence.length() == 0) {
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";

                //filter that does not extend the last one: search the full list
            } else if (!charSequence.toString().startsWith(lastFilter)) {
                filterData(origData, charSequence);

                //extended filter: narrow the previous results
            } else {
                filterData(previous, charSequence);
            }

            // Records the query for the next comparison. After an empty query lastFilter is "", so
            // any next query counts as an extension and narrows the full list that the empty pass
            // stored.
            lastFilter = charSequence == null ? "" : charSequence.toString();
            return results;
        }


        public void filterData(List<Contact> dataList, CharSequence charSequence) {


            List<Contact> tempData = new ArrayList<>();
            boolean hasSomthing = false;

            //filtering search results
            for (Contact cur : dataList) {
                // Names and the query are both upper-cased with the same locale, so matching
                // ignores case: "ann" matches "Joanne".
                String firstName = cur.getFirstName().toUpperCase(Locale.ENGLISH);
                String lastName = cur.getLastName().toUpperCase(Locale.ENGLISH);
                String wholeName = cur.getWholeName().toUpperCase(Locale.ENGLISH);

                // Numbers are compared after removeFormat, and a number matches when it contains
                // the query anywhere.
                String ext = FormatPhoneNumber.removeFormat(cur.getExtension());
                String workNumber = FormatPhoneNumber.removeFormat(cur.getWorkNumber());
                String homeNumber = FormatPhoneNumber.removeFormat(cur.getHomeNumber());
                String cellNumber = FormatPhoneNumber.removeFormat(cur.getCellNumber());

                String search = charSequence.toString().toUpperCase(Locale.ENGLISH);


                if (firstName.contains(search) || lastName.contains(search)) {
                    tempData.add(cur);
                    hasSomthing = true;
                } else if (wholeName.contains(search)) {
                    tempData.add(cur);
                    hasSomthing = true;
                } else if (ext.contains(search) || workNumber.contains(search) || homeNumber.contains(search) || cellNumber.contains(search)) {
                    tempData.add(cur);
                    hasSomthing = true;
                }

            }

            if (!hasSomthing) {
                tempData.clear();
            }

            // Stores the matches in the results object created by performFiltering; an empty list
            // gives a count of 0.
            results.values = tempData;
            results.count = tempData.size();
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Both branches make the filtered list the current data. Only the non-empty branch
            // goes through the overridden notifyDataSetChanged, which rebuilds the section index.
            if (filterResults.count == 0) {
                data = (List<Contact>) filterResults.values;
                notifyDataSetInvalidated();
            } else {
                data = (List<Contact>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
