/*
 * Drives the forgotten-login and forgotten-password flows and the password-reset screen, checking
 * the portal's emails, users and request log. forgotPassword opens the login screen's
 * forgot-password panel, sends the login name and waits for both the email request and an alert.
 * From the alert's positive button, the reset screen is built from the intent the login screen
 * started. Wrong or missing codes, and a wrong current password, must leave the stored password
 * unchanged and start nothing. Right values must update the portal and return to the login screen.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Forgotten logins and passwords, and the password resets, as the stand-in sees them. */
public class PasswordRecoveryTest extends PortalTestBase {

    /**
     * Waits for any started activity, then checks it is the expected class; it consumes the intent
     * so a later check sees an empty queue.
     */
    private static void waitForStart(Activity a, Class<?> next) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private LoginActivity forgotPassword(String login) throws Exception {
        LoginActivity activity = openLogin();
        activity.findViewById(R.id.forgot_password_text).performClick();
        // The click only posts the panel's display; idling the main looper lets it appear before
        // its field is typed into.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(activity, R.id.forgot_password_login_name, login);
        activity.onForgotPasswordSendClicked(null);
        // The alert alone is not enough; the portal must also have logged the email-create
        // request.
        waitFor(() -> requests("object", "email", "action", "create").length() > 0 && shownAlert() != null);
        return activity;
    }

    /** Types the code and the new password twice on the code screen and saves. */
    private static void saveWithCode(PasswordRecoveryActivity reset, String code, String password) {
        type(reset, R.id.AuthCodeEditText, code);
        type(reset, R.id.NewPasswordEditText, password);
        type(reset, R.id.ConfirmPasswordEditText, password);
        reset.onSaveClicked(null);
    }

    @Test
    public void forgotLoginSendsTheRecoveryMail() throws Exception {
        grantPermissions();
        LoginActivity activity = openLogin();
        activity.findViewById(R.id.forgot_login_text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(activity, R.id.forgot_login_email, "alice@acme.example");
        activity.onForgotLoginSendClicked(null);
        waitFor(() -> state("emails").length() > 0);
        assertEquals("alice@acme.example", state("emails").getJSONObject(0).getString("recipient"));
    }

    @Test
    public void forgotPasswordMailsACodeThatResetsThePassword() throws Exception {
        grantPermissions();
        LoginActivity login = forgotPassword(USER);
        assertEquals(1, state("emails").length());
        // The code mailed to the user is read from the portal's record of user 101.
        String code = user("101").getString("auth_code");
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent codeScreen = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordRecoveryActivity.class.getName(), codeScreen.getComponent().getClassName());

        PasswordRecoveryActivity reset = Robolectric.buildActivity(PasswordRecoveryActivity.class, codeScreen).setup().get();
        // An empty code is rejected at once with a toast, before anything is sent to the portal.
        saveWithCode(reset, "", "Alice-2025x");
        assertEquals(app.getString(R.string.login_missing_auth_code), ShadowToast.getTextOfLatestToast());
        // The count is taken before the wrong-code attempt, so waiting for it to grow catches the
        // toast from the portal's reply.
        int toasts = ShadowToast.shownToastCount();
        // The choice picks a code that cannot equal the mailed one: 111111 if the real code is
        // 000000, otherwise 000000.
        saveWithCode(reset, code.equals("000000") ? "111111" : "000000", "Alice-2025x");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.login_missing_auth_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).peekNextStartedActivity());
        // The failed reset left the portal's stored password as it was.
        assertEquals(PASSWORD, user("101").getString("password"));

        // A fresh activity is built from the same intent, so nothing from the failed attempts
        // carries over.
        reset = Robolectric.buildActivity(PasswordRecoveryActivity.class, codeScreen).setup().get();
        saveWithCode(reset, code, "Alice-2025x");
        waitForStart(reset, LoginActivity.class);
        // Exactly one subscriber update for this login and domain, made by the successful reset.
        assertEquals(1, requests("object", "subscriber", "action", "update", "login", USER, "domain", "acme.example").length());
        // The old password now fails, and the next line shows the new one logs in.
        assertNull(logIn(openLogin(), USER, PASSWORD));
        assertEquals(MainActivityTabbed.class.getName(), logIn(openLogin(), USER, "Alice-2025x").getComponent().getClassName());
    }

    @Test
    public void legacyUserIsMadeToSetANewPasswordAndVoicemailPin() throws Exception {
        grantPermissions();
        LoginActivity login = openLogin();
        // This user is a legacy account; logging in shows an alert whose positive button leads to
        // the reset screen.
        logIn(login, "103@acme.example", "carol103");
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordRecoveryActivity.class.getName(), next.getComponent().getClassName());

        PasswordRecoveryActivity reset = Robolectric.buildActivity(PasswordRecoveryActivity.class, next).setup().get();
        type(reset, R.id.NewPasswordEditText, "Carol-2025x");
        type(reset, R.id.ConfirmPasswordEditText, "Carol-2025x");
        type(reset, R.id.NewVPinEditText, "3131");
        // A wrong current password makes the submit fail with a toast, while the new password and
        // PIN typed above stay in their fields.
        type(reset, R.id.NewPasswordCurrentPassword, "wrong103");
        int toasts = ShadowToast.shownToastCount();
        reset.onSubmitClicked(null);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.password_update_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).peekNextStartedActivity());
        // The failed submit kept the portal's stored password unchanged.
        assertEquals("carol103", user("103").getString("password"));

        // Only the current password is retyped; the other fields still hold their values from
        // before.
        type(reset, R.id.NewPasswordCurrentPassword, "carol103");
        reset.onSubmitClicked(null);
        waitForStart(reset, LoginActivity.class);
        assertEquals("Carol-2025x", user("103").getString("password"));
        // One submit sets both the password and the voicemail PIN on the portal.
        assertEquals("3131", user("103").getString("vmail_pin"));
    }
}
