/*
 * Logging out from the More tab must open the login screen, send one push-registration delete to
 * the portal, and leave no Account rows in the local database.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;

import org.junit.Test;

/** The More tab's menu. */
public class MoreMenuTest extends PortalTestBase {

    @Test
    public void logOutDeletesThePushRegistrationAndTheAccount() throws Exception {
        MainActivityTabbed main = openMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout entry is found by its text in more_layout and is followed by a confirmation
        // dialog, whose positive button is pressed.
        assertTrue(clickText(main.findViewById(R.id.more_layout), main.getString(R.string.logout)));
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The next activity started from the main screen must be LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Exactly one push delete request must be logged, so logout unregisters once.
        waitFor(() -> requests("object", "push", "action", "delete").length() == 1);
        // The Account table must be empty after logout.
        assertTrue(DatabaseManager.getInstance().getItems(Account.class).isEmpty());
    }
}
