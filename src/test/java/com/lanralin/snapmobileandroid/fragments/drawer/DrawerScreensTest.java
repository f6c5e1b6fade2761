/*
 * Opens screens from the More tab's menu and checks what they load or refuse. openFromMore logs
 * in, selects tab 4 and clicks the entry with the given title. The answering-rules and greetings
 * screens are checked through the static lists of their data classes,
 * AnsweringRule.myAnsweringRules and Greeting.myGreetings.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.lanralin.snapmobileandroid.objects.Greeting;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screens the More menu opens. */
public class DrawerScreensTest extends PortalTestBase {

    /**
     * Returns the main activity so a test can go on to use its menu and views after the screen is
     * opened.
     */
    private MainActivityTabbed openFromMore(int title) throws Exception {
        MainActivityTabbed main = openMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clickText(main.findViewById(R.id.more_layout), main.getString(title)));
        return main;
    }

    @Test
    public void answeringRulesAreListed() throws Exception {
        openFromMore(R.string.title_answering_rules);
        // The fixture holds three answering rules, with "Business Hours" first.
        waitFor(() -> AnsweringRule.myAnsweringRules.size() == 3);
        assertEquals("Business Hours", AnsweringRule.myAnsweringRules.get(0).getName());
    }

    @Test
    public void greetingsAreListedAndANewOneNeedsAName() throws Exception {
        MainActivityTabbed main = openFromMore(R.string.title_greetings);
        waitFor(() -> !Greeting.myGreetings.isEmpty());
        assertEquals("Main greeting", Greeting.myGreetings.get(0).getName());

        shadowOf(main).clickMenuItem(R.id.action_bar_add);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the fab with the name field left empty must show the must-name toast instead of
        // starting.
        main.findViewById(R.id.greetings_fab).performClick();
        assertEquals(main.getString(R.string.must_name_new_greeting), ShadowToast.getTextOfLatestToast());
    }
}
