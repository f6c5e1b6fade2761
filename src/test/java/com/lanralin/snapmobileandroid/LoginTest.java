/*
 * Covers sign-in from the login screen against the portal. The tests cover a successful login and
 * what it stores, a wrong password, an empty password and auto-login from saved credentials. One
 * test covers token refresh on expiry, and one the step-by-step permission requests where a denial
 * blocks login. logIn from PortalTestBase returns the next started intent, or null when an alert
 * appeared instead. Portal request logs and state are checked through requests and state.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the login screen the manifest starts. */
public class LoginTest extends PortalTestBase {

    @Test
    public void logInSavesTheAccountAndOpensTheMainScreen() throws Exception {
        grantPermissions();
        Intent next = logIn(openLogin(), USER, PASSWORD);
        assertEquals(MainActivityTabbed.class.getName(), next.getComponent().getClassName());
        // A login reads these four objects from the portal; each must appear in the request log at
        // least once.
        for (String call : new String[]{"subscriber", "uiconfig", "smsnumber", "device"}) {
            assertTrue(call, requests("object", call, "action", "read").length() > 0);
        }
        Account account = DatabaseManager.getInstance().getItems(Account.class).get(0);
        assertEquals("portal.example", account.getProxyServer());
        // The access token is kept in the private user preferences file; a non-null value shows
        // the login stored it.
        String token = app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.user_preferences_access_token), null);
        assertNotNull(token);
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        grantPermissions();
        // logIn returns null here because an error alert was shown and no activity was started.
        assertEquals(null, logIn(openLogin(), USER, "wrong"));
        AlertDialog dialog = shownAlert();
        assertEquals(app.getString(R.string.login_error), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void emptyPasswordShowsItsMessage() throws Exception {
        grantPermissions();
        LoginActivity login = openLogin();
        type(login, R.id.UserNameEditText, USER);
        login.findViewById(R.id.loginButton).performClick();
        // The empty-password check gives a toast, not an alert, and needs no portal reply.
        assertEquals(app.getString(R.string.error_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCredentialsLogInAgainWhenTheScreenOpens() throws Exception {
        grantPermissions();
        logIn(openLogin(), USER, PASSWORD);
        LoginActivity again = openLogin();
        // The credentials saved by the first login make a fresh login screen start the main screen
        // on its own, without any button press.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivityTabbed.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        grantPermissions();
        logIn(openLogin(), USER, PASSWORD);
        // Expiring the token on the portal makes the next API call fail with the old token.
        control("expire", null);
        assertNotNull(SNAPApplication.getApiData("smsnumber", "read", "domain=acme.example&dest=101&format=json"));
        // Exactly one refresh request: the call refreshes once and retries, and the retry returned
        // data above.
        assertEquals(1, requests("grant_type", "refresh_token").length());
    }

    @Test
    public void permissionsAreAskedOneByOneAndARefusalShowsTheError() throws Exception {
        LoginActivity login = openLogin();
        // The six permissions are requested in PERMISSIONS order with request codes 1 to 6; the
        // loop answers each one and checks its code. Only code 4, RECORD_AUDIO, is denied.
        for (int code = 1; code <= 6; code++) {
            assertEquals(PERMISSIONS[code - 1], shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(code, answerPermission(login, code != 4));
        }
        // With one permission denied, pressing Log in shows the must-grant alert instead of
        // contacting the portal.
        login.findViewById(R.id.loginButton).performClick();
        AlertDialog dialog = shownAlert();
        assertEquals(app.getString(R.string.must_grant_permissions_title), shadowOf(dialog).getTitle().toString());
    }
}
