/*
 * Builds chat message bubbles, choosing the sent layout when the message's sender uid equals the
 * current user's uid, ignoring case, and the received layout otherwise. convertView is never
 * reused: each call inflates a new row, so a recycled row of the other layout type is never handed
 * back. For received messages, the sender avatar is hidden when the previous message was also
 * received, so a run of incoming messages shows a single avatar. Both layouts provide the same
 * body and time text views, which are filled from the message.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.ConversationMessage;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.helpers.TimestampHelper;

import java.util.ArrayList;

public class ChatDetailsAdapter extends ArrayAdapter<ConversationMessage> implements View.OnClickListener{

    public ChatDetailsAdapter(ArrayList<ConversationMessage> data, Context context) {
        // The base layout id is not used for inflation, because getView inflates its own layouts.
        super(context, R.layout.item_chat_message_received, data);
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtType;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ConversationMessage conversationMessage = getItem(position);
        ViewHolder viewHolder;

        viewHolder = new ViewHolder();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The sender check ignores case, so uids differing only in letter case still count as the
        // user's own.
        if (conversationMessage.getFrom_uid().equalsIgnoreCase(User.getUid())){
            //User sent this message
            convertView = inflater.inflate(R.layout.item_chat_message_sent, parent, false);
        } else {
            convertView = inflater.inflate(R.layout.item_chat_message_received, parent, false);

            View agentCircleImageView = convertView.findViewById(R.id.image_message_profile);

            // The first message has no predecessor, so a received message at position 0 always
            // shows its avatar.
            if (position > 0) {
                //If the message before was also received, set the avatar to hidden so to not have a big gap in the chat.
                if (!getItem(position - 1).getFrom_uid().equalsIgnoreCase(User.getUid())){
                    // INVISIBLE rather than GONE keeps the avatar's space, so consecutive received
                    // bubbles stay aligned.
                    agentCircleImageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        viewHolder.txtName = (TextView) convertView.findViewById(R.id.text_message_body);
        viewHolder.txtType = (TextView) convertView.findViewById(R.id.text_message_time);

        convertView.setTag(viewHolder);

        viewHolder.txtName.setText(conversationMessage.getText());
        // The raw message timestamp is turned into display text by TimestampHelper.
        viewHolder.txtType.setText(TimestampHelper.getEventTimestamp(conversationMessage.getTimestamp()));

        // Return the completed view to render on screen
        return convertView;
    }
}
