/*
 * Builds the rows of a reorderable answering-rule list on the ListViewAnimations ArrayAdapter. The
 * constructor copies each rule from the static AnsweringRule.myAnsweringRules list into the
 * adapter's own items. getView reads row data straight from that static list by position, so the
 * two must stay in the same order. Clicks and long clicks on a row's info area and grip go to the
 * owning fragment, which finds the row from the position stored in the view tag. swapItems keeps
 * the static list, the rules' order fields and the adapter's items in step when two rows trade
 * places.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.drawer.AnsweringRuleFragment;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.nhaarman.listviewanimations.ArrayAdapter;

public class AnsweringRuleAdapter extends ArrayAdapter<AnsweringRule> {

    private Context context;
    private AnsweringRuleFragment answeringRuleFragment;
    private LayoutInflater inflater;
    /**
     * Icon slot ids in fill order: rule.icons[0] goes into icon3, icons[1] into icon2, and so on,
     * so at most four icons can be shown.
     */
    private static int[] iconIds = {R.id.icon3, R.id.icon2, R.id.icon1, R.id.icon0};

    public AnsweringRuleAdapter(Context context, AnsweringRuleFragment fragment) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.answeringRuleFragment = fragment;
        for (int i = 0; i < AnsweringRule.myAnsweringRules.size(); i++) {
            add(i, AnsweringRule.myAnsweringRules.get(i));

        }

    }

    @Override
    public long getItemId(int position) {
        AnsweringRule item = getItem(position);
        // The id comes from the rule object rather than its position, so an item's id follows the
        // rule when rows are swapped, which is what hasStableIds promises the list.
        return item.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private static class Holder {
        TextView title;
        ImageButton grip;
        LinearLayout linearLayout;
        ImageView icon;
        TextView timeDescription;
        ImageView status;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_answering_rule, viewGroup, false);

            holder = new Holder();
            holder.title =  view.findViewById(R.id.answeringRuleTitle);
            holder.linearLayout = view.findViewById(R.id.answeringRuleInfo);
            holder.grip = view.findViewById(R.id.answeringRuleGrip);
            holder.timeDescription =  view.findViewById(R.id.answeringRuleTimeDescription);
            holder.status = view.findViewById(R.id.answering_rule_item_status_image);
            holder.icon = null;
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Row data comes from the static list, not getItem, so this relies on the static list and
        // the adapter's items having the same order.
        AnsweringRule rule = AnsweringRule.myAnsweringRules.get(i);
        holder.title.setText(AnsweringRule.myAnsweringRules.get(i).getName());
        holder.linearLayout.setOnClickListener(answeringRuleFragment);
        holder.linearLayout.setOnLongClickListener(answeringRuleFragment);
        // The tag is rewritten on every bind because rows are recycled; the fragment reads it to
        // learn which position was clicked.
        holder.linearLayout.setTag(i);
        holder.grip.setOnClickListener(answeringRuleFragment);
        holder.grip.setOnLongClickListener(answeringRuleFragment);
        holder.grip.setTag(i);

        //Check to see if there are time frames for this rule
        boolean hasTimeFrames = false;
        // Only a non-null, non-empty entry counts as a time frame, so an array holding just nulls
        // or "" means no time frames.
        for (String timeFrame : rule.timeFrames) {
            if (timeFrame != null && !timeFrame.contentEquals("")) {
                hasTimeFrames = true;
                break;
            }
        }

        // Picks one of four labels: no dates and no frames gives "always"; frames only gives days
        // and times; dates only gives specific dates; both gives days and specific dates.
        if (rule.specificDates.isEmpty() && ! hasTimeFrames) {
            holder.timeDescription.setText(R.string.answering_rules_always);
        } else if (rule.specificDates.isEmpty()) {
            holder.timeDescription.setText(R.string.answering_rules_days_and_times);
        } else if (!hasTimeFrames) {
            holder.timeDescription.setText(R.string.answering_rules_specific_dates);
        } else {
            holder.timeDescription.setText(R.string.answering_rules_days_and_specific_dates);
        }

        //Show the rule's icons
        for (int id : iconIds) view.findViewById(id).setVisibility(View.GONE);
        // All four slots were just hidden, so a recycled row shows no icons left over from another
        // rule. The loop stops at the first zero resource id; for icons {a, b, 0, c} only a and b
        // appear, in icon3 and icon2.
        for (int cnt = 0; cnt < rule.icons.length && cnt < iconIds.length; cnt++) {
            if (rule.icons[cnt] == 0) {
                break;
            }
            holder.icon =  view.findViewById(iconIds[cnt]);
            holder.icon.setImageResource(rule.icons[cnt]);
            holder.icon.setVisibility(View.VISIBLE);
        }

        //Show whether the rule is active or disabled
        if (rule.isActive) {
            // Active is tested first, so a rule flagged both active and disabled shows the active
            // image.
            holder.status.setImageResource(R.drawable.ic_ns_rule_active_16dp);
            holder.status.setVisibility(View.VISIBLE);
        } else if (rule.isDisabled) {
            holder.status.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the status slot's space, so rows without a status
            // stay aligned with the others.
            holder.status.setVisibility(View.INVISIBLE);
        }


        return view;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Swaps the two entries of the static list. With [A, B] and swapItems(0, 1): arOne is B,
        // slot 0 becomes B and set returns A as arTwo, then slot 1 becomes A.
        AnsweringRule arOne = AnsweringRule.myAnsweringRules.get(positionTwo);
        AnsweringRule arTwo = AnsweringRule.myAnsweringRules.set(positionOne, getItem(positionTwo));

        notifyDataSetChanged();
        AnsweringRule.myAnsweringRules.set(positionTwo, arTwo);

        // The two rules trade order values, so each rule's order field matches its new position.
        int tempOrder = arOne.order;
        arOne.order = arTwo.order;
        arTwo.order = tempOrder;

        // The superclass then swaps the adapter's own items, keeping getItem and getItemId aligned
        // with the static list.
        super.swapItems(positionOne, positionTwo);
    }
}
