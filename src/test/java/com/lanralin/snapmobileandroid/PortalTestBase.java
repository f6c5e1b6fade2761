package com.lanralin.snapmobileandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.helpers.PermissionsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shared steps of the portal tests: the stand-in is reset before each test, the login screen is
 * driven as a user would, and the stand-in's state is read back through its control endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    protected static final String USER = "101@acme.example";
    protected static final String PASSWORD = "Alice-2024";
    protected static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    protected Application app;
    protected ServiceController<IVService> service;
    protected ActivityController<MainActivityTabbed> main;

    @After
    public void stopService() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Before
    public void resetPortal() throws Exception {
        control("reset", null);
        app = RuntimeEnvironment.getApplication();
        // Android starts the manifest's content providers with the app; Robolectric leaves that to the test.
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers != null ? providers : new ProviderInfo[0]) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // Statics outlive a test in Robolectric, unlike in a new process.
        PermissionsHelper.hasDeniedPermissions = false;
        User.clearUserSnapmobileData();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Answers the activity's pending permission request as the system dialog would; returns its code. */
    protected int answerPermission(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            shadowOf(app).grantPermissions(asked);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return request.requestCode;
    }

    /** GET https://portal.example/__control/{action}/ of the stand-in, e.g. its state by key. */
    protected static JSONObject control(String action, String key) throws Exception {
        URL url = new URL("https://portal.example/__control/" + action + "/" + (key != null ? "?key=" + key : ""));
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    protected static JSONArray state(String key) throws Exception {
        JSONArray list = control("state", key).optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    /** The stand-in's record of the seeded user with this extension. */
    protected static JSONObject user(String ext) throws Exception {
        JSONArray users = state("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("user").equals(ext)) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError(ext);
    }

    /** Requests the stand-in has logged whose parameters hold all the given name/value pairs. */
    protected static JSONArray requests(String... params) throws Exception {
        JSONArray all = state("requests"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i).getJSONObject("params");
            boolean match = true;
            for (int k = 0; k < params.length; k += 2) {
                match &= params[k + 1].equals(p.optString(params[k]));
            }
            if (match) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The alert dialog on screen, if any (a progress dialog is none). */
    protected static AlertDialog shownAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Clicks the shown view under root whose text is the given one. */
    protected static boolean clickText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the login screen as the launcher does. */
    protected LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the credentials, presses Log in and waits for the next activity to be started. */
    protected Intent logIn(LoginActivity login, String user, String password) throws Exception {
        type(login, R.id.UserNameEditText, user);
        type(login, R.id.PasswordEditText, password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || shownAlert() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in the seeded user and opens the main screen the login started, with extras given as key, value. */
    protected MainActivityTabbed openMain(String... extras) throws Exception {
        grantPermissions();
        Intent next = logIn(openLogin(), USER, PASSWORD);
        for (int k = 0; k + 1 < extras.length; k += 2) {
            next.putExtra(extras[k], extras[k + 1]);
        }
        // As Android does for the activity's startForegroundService and bindService: the service runs and binds.
        service = Robolectric.buildService(IVService.class, new Intent(app, IVService.class)).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IVService.class),
                service.get().onBind(new Intent(app, IVService.class)));
        main = Robolectric.buildActivity(MainActivityTabbed.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }
}
