/*
 * Binds each ConversationsList entry to an inflated row that shows the contact name, an avatar
 * image or initials, the last message with its timestamp, bold text when unread, a tinted
 * direction arrow, and chat and call availability markers. Rows are recycled, so each if/else here
 * sets both states of the views it touches, and a reused row keeps nothing from its previous item.
 * A tap on a row passes that row's current item to the fragment listener.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.utilities.helpers.TimestampHelper;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ConversationsList} and makes a call to the
 * specified {@link ChatAndSMSFragment.OnChatAndSMSFragmentInteraction}.
 */
public class MyChatAndSMSRecyclerViewAdapter extends RecyclerView.Adapter<MyChatAndSMSRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as the given reference and indexed directly in onBindViewHolder and getItemCount, so
     * the list must not shrink between a count and the binds that follow it.
     */
    private final List<ConversationsList> mValues;
    /**
     * May be null; row taps are then ignored.
     */
    private final ChatAndSMSFragment.OnChatAndSMSFragmentInteraction mListener;

    public MyChatAndSMSRecyclerViewAdapter(List<ConversationsList> items, ChatAndSMSFragment.OnChatAndSMSFragmentInteraction listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chatandsms, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        final Contact relatedContact = holder.mItem.getRelatedContact();
        final ConversationsList item = holder.mItem;

        holder.mContactName.setText(item.getContactName());

        // A null contact or an empty URL means no image. Cancelling first matters because a
        // recycled holder may still have a Picasso load running from its last bind, which would
        // otherwise overwrite the grey fill and hide the initials a moment later.
        if(relatedContact == null || relatedContact.getGravitarURL().equals("")) {
            Picasso.get().cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.mContactInitials.setText(item.getContactInitials());
            holder.mContactInitials.setVisibility(View.VISIBLE);
        } else {
            // Picasso binds the request to the ImageView, so a later load or cancel on the same
            // view replaces this one.
            Picasso.get()
                    .load(relatedContact.getGravitarURL())
                    .placeholder(R.drawable.gravitar_default)
                    .into(holder.avatar);
            // Initials are cleared and hidden so they do not draw over the loaded image.
            holder.mContactInitials.setText("");
            holder.mContactInitials.setVisibility(View.INVISIBLE);
        }

        holder.mLastMessage.setText(item.getLastMessage());
        holder.mLastTimestamp.setText(TimestampHelper.getEventTimestamp(item.getLastTimestamp()));

        // Calling equals on the literal stays correct when the status is null, and a null status
        // falls to the normal typeface.
        if("unread".equals(holder.mItem.getLastStatus())) {
            holder.mContactName.setTypeface(null, Typeface.BOLD);
            holder.mLastMessage.setTypeface(null, Typeface.BOLD);
        } else {
            holder.mContactName.setTypeface(null, Typeface.NORMAL);
            holder.mLastMessage.setTypeface(null, Typeface.NORMAL);
        }

        if(item.lastMessageIsOutbound()) {
            holder.mLastMessageImage.setImageResource(R.drawable.ic_call_made_black_24dp);
            // The ARGB value 255, 0, 200, 0 is opaque with only green set; the blue tint below
            // works the same way.
            holder.mLastMessageImage.setColorFilter(Color.argb(255, 0, 200, 0));// Green
        } else {
            holder.mLastMessageImage.setImageResource(R.drawable.ic_call_received_black_24dp);
            holder.mLastMessageImage.setColorFilter(Color.argb(255, 0, 0, 200));// Blue
        }

        // Chat availability
        if(item.getChatAvailability()) {
            holder.mChatAvailability.setVisibility(View.VISIBLE);
            holder.mChatCircle.setVisibility(View.VISIBLE);
        } else {
            holder.mChatAvailability.setVisibility(View.INVISIBLE);
            holder.mChatCircle.setVisibility(View.INVISIBLE);
        }

        //Call availability
        switch(item.getCallAvailability()) {
            // Values other than 0, 1, 2 and -1 match no case, so the call marker keeps whatever
            // state the recycled row had before.
            case 0:
                //Green, available
                holder.mCallAvailability.setVisibility(View.VISIBLE);
                holder.mCallCircle.setVisibility(View.VISIBLE);
                // 0xff00aa00 packs alpha ff with green aa, which is a fully opaque green fill for
                // the circle.
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xff00aa00));
                break;
            case 1:
                //Grey, unavailable
                holder.mCallAvailability.setVisibility(View.VISIBLE);
                holder.mCallCircle.setVisibility(View.VISIBLE);
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xff999999));
                break;
            case 2:
                //Red, busy
                holder.mCallAvailability.setVisibility(View.VISIBLE);
                holder.mCallCircle.setVisibility(View.VISIBLE);
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xffAA0000));
                break;
            case -1:
                //Invisible, unknown
                holder.mCallAvailability.setVisibility(View.INVISIBLE);
                holder.mCallCircle.setVisibility(View.INVISIBLE);
                //TODO change to null?
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xff999999));
                break;
        }

        // The click handler reads holder.mItem when it runs, not when it was set. Since every bind
        // replaces mItem, a tap always reports the item that is shown at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the parent fragment straightaway
                    mListener.onChatAndSMSFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mContactName;
        private final TextView mContactInitials;
        private final TextView mLastMessage;
        private final TextView mLastTimestamp;
        private final ImageView mLastMessageImage;
        private final ImageView mChatAvailability;
        private final CircleImageView mChatCircle;
        private final ImageView mCallAvailability;
        private final CircleImageView mCallCircle;
        private final CircleImageView avatar;
        /**
         * Not final because each bind replaces it; the click listener reads it.
         */
        private ConversationsList mItem;

        private ViewHolder(View view) {
            super(view);
            mView = view;

            mContactName = view.findViewById(R.id.chat_and_sms_contact_name);
            mContactInitials = view.findViewById(R.id.contact_item_image_initials);
            mLastMessage = view.findViewById(R.id.chat_and_sms_last_message);
            mLastTimestamp = view.findViewById(R.id.chat_and_sms_timestamp);
            mLastMessageImage = view.findViewById(R.id.chat_and_sms_last_message_image);
            mChatAvailability = view.findViewById(R.id.chat_and_sms_chat_availability);
            mChatCircle = view.findViewById(R.id.left_border_circle);
            mCallAvailability = view.findViewById(R.id.chat_and_sms_call_availability);
            mCallCircle = view.findViewById(R.id.border_circle);
            avatar = view.findViewById(R.id.contact_item_circle_image);
        }

        @Override
        @NonNull
        public String toString() {
            // Adds the displayed contact name to the default holder text, which helps when
            // logging.
            return super.toString() + " '" + mContactName.getText() + "'";
        }
    }
}
