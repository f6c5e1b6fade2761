/*
 * Shows call history rows with a name, number, timestamp, duration and a tinted call-type icon,
 * and filters them by name halves or number. As with the contact adapter, origData holds the list
 * given to the constructor. data is what getCount, getItem and getView read, and it is replaced by
 * each published filter result. An empty query restores origData, and a query that extends the
 * previous one filters only the current results. Each row's info button sends clicks to the owning
 * CallHistoryFragment, with the row position as the view tag.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.helpers.TimestampHelper;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryAdapter extends ArrayAdapter<CallHistory> implements Filterable {

    /**
     * data is the current, possibly filtered list; origData is the full list a new query starts
     * again from. Both start as the same object.
     */
    private ArrayList<CallHistory> data;
    private List<CallHistory> origData;
    private LayoutInflater inflater;
    private CallHistoryFragment historyFragment;
    private Filter callHistoryFilter;

    public CallHistoryAdapter(Activity activity, ArrayList<CallHistory> list, CallHistoryFragment historyFragment) {
        super(activity, R.layout.fragment_call_history, list);
        this.data = list;
        this.origData = list;
        this.historyFragment = historyFragment;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private static class Holder {
        TextView nameTextView;
        TextView dateTextView;
        ImageView image;
        ImageView infoButton;
        TextView numberTextView;
        TextView durationTextView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CallHistory getItem(int i) {
        // Any position at or past the end of the current data returns null instead of throwing.
        if (i < getCount()) {
            return data.get(i);
        }
        else {
            return null;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_call_history, viewGroup, false);

            holder = new Holder();
            holder.nameTextView = (TextView) view.findViewById(R.id.NameTextView);
            holder.dateTextView = (TextView) view.findViewById(R.id.DateTextView);
            holder.image = (ImageView) view.findViewById(R.id.CallTypeImageView);
            holder.infoButton = (ImageView) view.findViewById(R.id.InfoImageButton);
            holder.numberTextView = (TextView) view.findViewById(R.id.call_history_item_number);
            holder.durationTextView = (TextView) view.findViewById(R.id.call_history_item_duration);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        String name = data.get(i).getName();
        String number = data.get(i).getNumber();
        String time = data.get(i).getTime();
        String duration = data.get(i).getReadableDuration();
        // The tag is a position in data, which may be filtered, so the fragment must resolve it
        // against the current list.
        holder.infoButton.setOnClickListener(historyFragment);
        holder.infoButton.setTag(i);

        // The info icon is tinted with the primary colour on every bind.
        holder.infoButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Update name
        if (data.get(i).contactArrayPosition == -1) {
            // For calls not linked to a contact, a missing name, a missing number or a name equal
            // to the number puts the formatted number in the title and "unknown" below it. For
            // example, name "5551234" with number "5551234" gives the formatted number as the
            // title.
            if (name == null || number == null || number.equals(name)) {
                holder.nameTextView.setText(FormatPhoneNumber.format(number));
                holder.numberTextView.setText(R.string.unknown);
            } else {
                holder.nameTextView.setText(name);
                holder.numberTextView.setText(FormatPhoneNumber.format(number));
            }
        } else {
            // Calls linked to a contact always show the stored name, with the formatted number
            // beneath it.
            holder.nameTextView.setText(name);
            holder.numberTextView.setText(FormatPhoneNumber.format(number));
        }

        //Update time
        holder.dateTextView.setText(TimestampHelper.getEventTimestamp(time));

        //Update call duration
        holder.durationTextView.setText(duration);

        //Update call type
        displayCallType(i, holder.image);

        return view;
    }

    /**
     * The colours come from the fragment's context rather than the adapter's.
     */
    private void displayCallType(int position, ImageView image) {
        Context context = historyFragment.getContext();
        int type = data.get(position).getType();
        // Types 0 to 3 pick the received, made, missed and missed-outgoing icons, tinted blue,
        // green, red and red. Any other value sets neither image nor tint.
        switch (type) {
            case 0:
                //Incoming
                image.setImageResource(R.drawable.ic_call_received_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                //Outgoing
                image.setImageResource(R.drawable.ic_call_made_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.green), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                //Missed
                image.setImageResource(R.drawable.ic_call_missed_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                //Outgoing & Missed
                image.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                image.setColorFilter(ContextCompat.getColor(context, R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so lastFilter and results persist between queries.
        if (callHistoryFilter == null) {
            callHistoryFilter = new CallHistoryFilter();
        }
        return callHistoryFilter;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever filtering reorders or drops rows.
        return position;
    }

    private class CallHistoryFilter extends Filter {
        /**
         * A single FilterResults object is refilled by every run.
         */
        private FilterResults results = new FilterResults();
        private String lastFilter = "";

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            // An empty or null query brings back the full original list and resets lastFilter.
            if (charSequence == null || charSequence.length() == 0) {
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";
            }
            else
            {
                // Replacement or incremental filtering?
                //  If the new query does not extend the previous one, the whole original list
                //  has to be searched again.
                if (!charSequence.toString().startsWith(lastFilter)) {
                    //  Walk the complete original list
                    filterData(origData, charSequence);
                } else {
                    //  Only continue filtering what is already filtered
                    filterData(data, charSequence);
                }
            }
            // Only a query that extends the previous one searches the current results again.
            // Any other query restarts from origData.
            lastFilter = charSequence == null ? "" : charSequence.toString();
            return results;

        }

        /**
         * Builds a new list of matching calls from the given list, keeping the input order, and
         * stores it in the shared results.
         */
        public void filterData(List<CallHistory> list, CharSequence charSequence) {
            List<CallHistory> filter = new ArrayList<>();
            boolean match = false;
            for (CallHistory call : list) {
                String firstName;
                String lastName;
                // The name is split at its first space and both halves are uppercased; a missing
                // name counts as empty. The query is matched against each half separately.
                // For "Ann Lee", "ann" and "lee" match, but "n l" does not.
                String upperName = call.name == null ? "" : call.name.toUpperCase();
                int spacePlace = upperName.indexOf(' ');
                if (spacePlace != -1) {
                    firstName = upperName.substring(0,spacePlace);
                    lastName = upperName.substring(spacePlace+1);
                } else {
                    firstName = upperName;
                    lastName = "";
                }
                String contactNumber = call.getNumber();

                String filterString = charSequence.toString().toUpperCase();

                // The query is uppercased to match the names. The number is compared as stored and
                // is skipped when missing.
                if (firstName.contains(filterString)  ||
                        lastName.contains(filterString) ||
                        (contactNumber != null && contactNumber.contains(filterString))) {
                    filter.add(call);
                    match = true;
                }
            }

            if (!match) {
                filter.clear();
            }

            // The new list, possibly empty, becomes this run's result.
            results.values = filter;
            results.count = filter.size();
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The cast to ArrayList holds because filterData builds an ArrayList and origData
            // comes from the constructor's ArrayList argument.
            if (filterResults.count == 0) {
                //no results found
                data = (ArrayList<CallHistory>) filterResults.values;
                notifyDataSetInvalidated();
            } else {
                data = (ArrayList<CallHistory>) filterResults.values;
                notifyDataSetChanged();
            }

        }
    }
}
