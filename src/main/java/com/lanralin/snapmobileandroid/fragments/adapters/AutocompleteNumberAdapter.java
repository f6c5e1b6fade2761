/*
 * Shows each AutocompleteDialogNumber as a row with its number text and image, inflating
 * dialog_call_autocomplete_row and reusing recycled rows through a ViewHolder kept in the view
 * tag. The list passed in goes to the ArrayAdapter base and is also kept in a field, so getView
 * reads rows from the same list object the base counts.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;

import java.util.List;

public class AutocompleteNumberAdapter extends ArrayAdapter<AutocompleteDialogNumber> {

    private final Activity context;
    private final List<AutocompleteDialogNumber> list;

    static class ViewHolder {
        protected TextView number;
        protected ImageView image;
    }

    public AutocompleteNumberAdapter(Activity context, List<AutocompleteDialogNumber> autocompleteList) {
        super(context, R.layout.dialog_call_autocomplete_row, autocompleteList);
        this.context = context;
        this.list = autocompleteList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with a null parent, so the row root's layout_ attributes are not applied
            // against the list.
            view = inflater.inflate(R.layout.dialog_call_autocomplete_row, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.number = (TextView) view.findViewById(R.id.number);
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            view.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) view.getTag();
        // Reads the kept list directly rather than through getItem; both refer to the same list
        // object.
        holder.number.setText(list.get(position).getNumber());
        holder.image.setImageDrawable(list.get(position).getImage());

        return view;
    }
}
