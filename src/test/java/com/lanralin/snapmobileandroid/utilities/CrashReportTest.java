/*
 * Sends a user-written log through each of the two report dialogs, the main screen's and the login
 * screen's, and checks the parameters stored under mlp_logs. send fills in the note, confirms,
 * runs the ACRA sender job by hand, and returns the first logged params. Device name and the note
 * text come from the values set in the test and from the dialog. editText finds the note field
 * inside the dialog's view tree.
 */
package com.lanralin.snapmobileandroid.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;

import org.acra.sender.JobSenderService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * A log the user submits, with the note typed into the dialog, reaches the portal's logs
 * endpoint: ACRA writes the report and schedules its sender job, which the host's job scheduler
 * then runs.
 */
public class CrashReportTest extends PortalTestBase {

    @Test
    public void submittedLogIsPostedToThePortal() throws Exception {
        // Fixed manufacturer and model make the expected deviceName "Google Pixel 8 Pro":
        // manufacturer, a space, then model.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8 Pro");
        openMain().showBugReport();
        JSONObject params = send("Audio drops after 30 s on calls");
        assertEquals("Google Pixel 8 Pro", params.getString("deviceName"));
        assertTrue(params.getString("STACK_TRACE").contains("User submitted log file."));
        assertTrue(params.toString().contains("User notes: Audio drops after 30 s on calls"));
    }

    @Test
    public void loginBugReportIsPostedToThePortal() throws Exception {
        // The login report is taken after a failed login; the error alert is dismissed so the
        // report dialog becomes the latest one.
        grantPermissions();
        LoginActivity login = openLogin();
        logIn(login, USER, "wrong");
        shownAlert().dismiss();
        login.findViewById(R.id.login_bug_report).performClick();
        JSONObject params = send("Cannot log in");
        assertTrue(params.getString("STACK_TRACE").contains("LoginActivity Bug Report."));
        assertTrue(params.toString().contains("Login Notes: Cannot log in"));
    }

    /** Types the note into the shown dialog, presses Send and runs the sender job; the logged parameters. */
    private JSONObject send(String note) throws Exception {
        // Reads the dialog most recently shown by either showBugReport or the login bug-report
        // button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(note);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Takes the first pending job; the assertion below ensures it is ACRA's JobSenderService
        // and not some other scheduled work.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
        // The service is created directly and its onStartJob is called with the pending job's id
        // and extras, so the report goes out without the scheduler.
        JobSenderService sender = Robolectric.buildService(JobSenderService.class).create().get();
        sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));

        // The sender works off the calling thread, so the condition waits for the first stored log
        // entry before reading its params.
        waitFor(() -> state("mlp_logs").length() > 0);
        JSONObject params = state("mlp_logs").getJSONObject(0).getJSONObject("params");
        // Every posted report must carry an hw_id parameter.
        assertTrue(params.has("hw_id"));
        return params;
    }

    /**
     * Depth-first search that returns the first EditText under view, view itself included, or null
     * when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
