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

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;

import org.acra.sender.JobSenderService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A log the user submits reaches the portal's logs endpoint: ACRA writes the report and schedules
 * its sender job, which the host's job scheduler then runs.
 */
public class CrashReportTest extends PortalTestBase {

    @Test
    public void submittedLogIsPostedToThePortal() throws Exception {
        MainActivityTabbed main = openMain();
        main.showBugReport();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
        JobSenderService sender = Robolectric.buildService(JobSenderService.class).create().get();
        sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));

        waitFor(() -> state("mlp_logs").length() > 0);
        JSONObject params = state("mlp_logs").getJSONObject(0).getJSONObject("params");
        assertTrue(params.getString("STACK_TRACE").contains("User submitted log file."));
    }
}
