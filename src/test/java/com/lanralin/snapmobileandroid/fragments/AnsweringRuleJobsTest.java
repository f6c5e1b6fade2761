/*
 * Drives the answering-rules screen under Robolectric and checks both the app's static rule list
 * and the rules the portal has stored. openRules opens the main screen, selects the fifth tab,
 * taps the answering-rules entry and waits until the list holds three rows. rows looks the adapter
 * up again on each call. rule reads the portal's "answerrules" state and returns this user's rule
 * for a given time frame, which shows what the app sent. One test reorders the rules and checks
 * the saved priorities; the other opens a rule's details and toggles it on and off.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;

import com.nhaarman.listviewanimations.util.Swappable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Answering rules: the list, a reorder by drag, one rule's details, enable and disable. */
public class AnsweringRuleJobsTest extends PortalTestBase {

    private MainActivityTabbed openRules() throws Exception {
        MainActivityTabbed main = openMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // Idling the main looper runs the posted tab switch, so the entries of more_layout exist
        // before clickText searches them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clickText(main.findViewById(R.id.more_layout), main.getString(R.string.title_answering_rules)));
        // Three rows is the count the tests depend on: indexes 0 and 1 and the priorities 1 to 3.
        waitFor(() -> rows(main) != null && rows(main).getCount() == 3);
        return main;
    }

    private static ListAdapter rows(MainActivityTabbed main) {
        View list = main.findViewById(R.id.answeringRuleDynamicListView);
        // Gives null while the list view is not yet in the layout, so the wait in openRules keeps
        // polling instead of throwing.
        return list == null ? null : ((android.widget.ListView) list).getAdapter();
    }

    private static JSONObject rule(String timeFrame) throws Exception {
        JSONArray rules = state("answerrules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            // optString gives "" for a rule with no owner, so such a rule never matches. getString
            // throws if time_frame is absent.
            if ("101@acme.example".equals(r.optString("owner")) && timeFrame.equals(r.getString("time_frame"))) {
                return r;
            }
        }
        // Callers call getInt or getString on the result directly.
        return null;
    }

    @Test
    public void rulesAreReorderedByDrag() throws Exception {
        MainActivityTabbed main = openRules();
        // The swap goes through the adapter, yet the check reads the static list, so both hold the
        // same order: "Business Hours" first before the swap, "Holidays" first after it.
        assertEquals("Business Hours", AnsweringRule.myAnsweringRules.get(0).getName());
        // A drag ends with the list swapping the dragged row and the row it was dropped on.
        ((Swappable) rows(main)).swapItems(0, 1);
        assertEquals("Holidays", AnsweringRule.myAnsweringRules.get(0).getName());

        // The new order reaches the portal only after the screen is left. Expected priorities:
        // Holidays 1, Business Hours 2, the "*" rule 3.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> rule("Holidays").getInt("priority") == 1);
        assertEquals(2, rule("Business Hours").getInt("priority"));
        assertEquals(3, rule("*").getInt("priority"));
    }

    @Test
    public void ruleDetailsShowItsStateAndItIsEnabledAndDisabled() throws Exception {
        MainActivityTabbed main = openRules();
        android.widget.ListView list = main.findViewById(R.id.answeringRuleDynamicListView);
        // No real layout pass runs here, so the ListView is measured and laid out by hand; without
        // this getChildAt finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // Child 1 is the second row, the Holidays rule, which myAnsweringRules.get(1) checks
        // below.
        list.getChildAt(1).findViewById(R.id.answeringRuleInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = main.findViewById(R.id.answering_rule_info_status_text);
        assertEquals(main.getString(R.string.inactive), status.getText().toString());

        // The same menu action toggles the rule. The first press sets enable to "yes" and shows
        // active; the second sets "no" and shows inactive.
        shadowOf(main).clickMenuItem(R.id.action_bar_disable);
        // The text changes right after the click, before the portal's reply is awaited.
        assertEquals(main.getString(R.string.active), status.getText().toString());
        waitFor(() -> "yes".equals(rule("Holidays").getString("enable")) && !AnsweringRule.myAnsweringRules.get(1).isDisabled);

        shadowOf(main).clickMenuItem(R.id.action_bar_disable);
        waitFor(() -> "no".equals(rule("Holidays").getString("enable")));
        assertEquals(main.getString(R.string.inactive), status.getText().toString());
    }
}
