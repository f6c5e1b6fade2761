package com.lanralin.snapmobileandroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.helpers.PermissionsHelper;
import org.acra.ACRA;

public class LoginActivity extends AppCompatActivity{
    final String TAG = "LoginActivity";

    private String oauthPass;
    private String oauthUser;
    private String serverName;
    private EditText server, username, password;

    ForgotLoginFragment forgotLoginFragment;
    ForgotPasswordFragment forgotPasswordFragment;
    Dialog psuDialog;

    private boolean permissionsErrorShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        forgotLoginFragment = new ForgotLoginFragment();
        forgotPasswordFragment = new ForgotPasswordFragment();

        // User is logging in. (Not attempting to validate a previous session.)
        SNAPApplication.loggingIn = true;

        // Get the 'run_in_background' intent.
        Intent intent = getIntent();
        boolean runInBackground = intent.getBooleanExtra("run_in_background", false);

        if(runInBackground){
            Log.w(TAG, "onCreate, runInBackground is true. Moving task to back. SMAService");

            // Move the task to the background instead of closing the activity.
            moveTaskToBack(true);
        }
        else
        {
            Log.w(TAG, "onCreate, runInBackground is false. SMAService");
        }

        // Hide the action bar.
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        // Verify that we have permissions to proceed
        Log.d("LoginActivity", "SMA-X check permissions in LA");
        PermissionsHelper permissionsHelper = new PermissionsHelper();
        permissionsHelper.askPermissions(this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (User.getSecurityLegacyMode() || User.getSecurityNullScope()) {
            showLegacyError();
        }

        // Access points to UI elements.
        final ScrollView scroll = (ScrollView) findViewById(R.id.login_scroll_layout);
        final Button button = (Button) findViewById(R.id.loginButton);
        username = (EditText) findViewById(R.id.UserNameEditText);
        password = (EditText) findViewById(R.id.PasswordEditText);

        // Use the default typeface for the password field.
        password.setTypeface(Typeface.DEFAULT);
        server = (EditText) findViewById(R.id.ServerNameEditText);

        // Retrieve credentials from storage.
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), MODE_PRIVATE);
        oauthUser = preferences.getString(getString(R.string.user_preferences_username), null);
        oauthPass = preferences.getString(getString(R.string.user_preferences_password), null);
        serverName = preferences.getString(getString(R.string.user_preferences_hostname), null);

        // User credentials are cached, so...
        // Show login spinner and hide internal login views.
        // We will Login automatically.
        if( oauthUser != null && oauthPass != null && serverName != null && !"".equals(serverName) && !"".equals(oauthUser) ){
            // Fill editText fields with extracted cached values.
            server.setText(serverName);
            username.setText(oauthUser);
            password.setText(oauthPass);

            // Hide actual controls and show fake progress bar.
            findViewById(R.id.loginLayout).setVisibility(View.GONE);
            findViewById(R.id.splash_image).setVisibility(View.VISIBLE);

            // Log into the api server.
            SNAPApplication.trackBreadcrumb("Using saved login. Server: " + serverName + " User:" + oauthUser);
            login();
        }

        // No password is stored, so...
        // Fill editText fields with extracted cached values, even if they are null.
        // DO NOT LOG IN AUTOMATICALLY. User can press the Login Button when ready.
        else if (oauthPass == null) {
            username.setText(oauthUser);
            server.setText(serverName);
        }

        // Hardcode the server name.
        server.setText("G12Mobility");
        server.setVisibility(View.GONE);

        // Set background color if it exists
        int primaryLoginColor = getResources().getIdentifier("login_primary", "color", getPackageName());
        if (primaryLoginColor != 0) {
            scroll.setBackgroundResource(primaryLoginColor);
        }

        int secondaryLoginColor = getResources().getIdentifier("login_secondary", "color", getPackageName());
        if (secondaryLoginColor != 0) {
            ShapeDrawable btnDrawable = new ShapeDrawable();
            float radii = getResources().getDimension(R.dimen.login_button_radii);
            float[] radiuses = { radii, radii, radii, radii, radii, radii, radii, radii }; // clockwise
            btnDrawable.setShape(new RoundRectShape(radiuses, null, null));
            btnDrawable.getPaint().setColor(getResources().getColor(secondaryLoginColor));
            button.setBackground(btnDrawable);
        }

        if( !server.getText().toString().equals("") && !username.getText().toString().equals("") ) {
            password.requestFocus();
        }
        else{
            scroll.requestFocus();
        }

        // Set UI color for sub controls based on background color.
        int useColor;
        if (SNAPApplication.UseBlackWithColor(ContextCompat.getColor(this, R.color.login_primary))) {
            useColor = ContextCompat.getColor(this, R.color.black);
        }
        // Else use white and set editText hints to match.
        else {
            useColor = ContextCompat.getColor(this, R.color.white);
            // Note, this will set all editText hints.
            final int transColor = ContextCompat.getColor(this, R.color.transparent_white);
            ((EditText) findViewById(R.id.ServerNameEditText)).setHintTextColor(transColor);
            ((EditText) findViewById(R.id.UserNameEditText)).setHintTextColor(transColor);
            ((EditText) findViewById(R.id.PasswordEditText)).setHintTextColor(transColor);
        }

        // Apply user color choice to some views.
        ((TextView) findViewById(R.id.login_prompt_text)).setTextColor(useColor);
        ((TextView) findViewById(R.id.forgot_login_text)).setTextColor(useColor);
        ((TextView) findViewById(R.id.forgot_password_text)).setTextColor(useColor);

        // Server editText field.
        ((EditText) findViewById(R.id.ServerNameEditText)).setTextColor(useColor);
        ((EditText) findViewById(R.id.ServerNameEditText)).getBackground().mutate().setColorFilter(useColor, PorterDuff.Mode.SRC_ATOP);

        // Username editText field.
        ((EditText) findViewById(R.id.UserNameEditText)).setTextColor(useColor);
        ((EditText) findViewById(R.id.UserNameEditText)).getBackground().mutate().setColorFilter(useColor, PorterDuff.Mode.SRC_ATOP);

        // Password editText field.
        ((EditText) findViewById(R.id.PasswordEditText)).setTextColor(useColor);
        ((EditText) findViewById(R.id.PasswordEditText)).getBackground().mutate().setColorFilter(useColor, PorterDuff.Mode.SRC_ATOP);

        // Add the app name to the login prompt.
        ((TextView) findViewById(R.id.login_prompt_text)).setText("Log in to " + getResources().getString(R.string.app_name));
    }

    // When the user presses the login button we take the entered credentials and start login.
    public void onLoginClicked(View loginView) {

        if (PermissionsHelper.hasDeniedPermissions) {
            showPermissionsError();
            return;
        }

        // Extract the entered credentials from editTexts.
        oauthUser = username.getText().toString();
        oauthPass = password.getText().toString();
        serverName = server.getText().toString();

        // Hide soft keyboard.
        View focusedView = getCurrentFocus();
        if(focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Defocus editText fields.
        username.clearFocus();
        password.clearFocus();
        server.clearFocus();

        login();
    }

    // The login function begins the OAuth authentication process.
    public void login() {
        // trim leading and trailing whitespace
        oauthUser = oauthUser.trim();
        oauthPass = oauthPass.trim();
        serverName = serverName.trim();

        if (oauthUser.length() == 0) {
            Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();

            // Hide progress bar, show actual login layout.
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        } else if (oauthPass.length() == 0){
            Toast.makeText(this, getString(R.string.error_password), Toast.LENGTH_SHORT).show();

            // Hide progress bar, show actual login layout.
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        } else if (serverName.length() == 0){
            Toast.makeText(this, getString(R.string.error_servername), Toast.LENGTH_SHORT).show();

            // Hide progress bar, show actual login layout.
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        }
        else{
            try {
                // Clear SNAPmobile Data.
                // By clearing the data held for one user, we ensure that
                // information from the last user does not leak to a new user.
                Log.i("LoginActivity","Clearing user's phone data. (Call History, Voicemails, Contacts, Answering Rules)");
                User.clearUserSnapmobileData();

                // Hide actual login layout while attempting to create user.
                findViewById(R.id.loginLayout).setVisibility(View.GONE);

                // Show the spinner to indicate that we are retrieving data from the API.
                findViewById(R.id.splash_image).setVisibility(View.VISIBLE);

                Log.i("LoginActivity","Creating new user");
                SNAPApplication.trackBreadcrumb("Logging in with new user. Server: " + serverName + " User:" + oauthUser);

                // Create a user object and attempt API call to login.
                new User(oauthUser, oauthPass, serverName, this, this);
            } catch (Exception e) {
                // Login has had an issue.
                findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.splash_image).setVisibility(View.GONE);
                Log.e("LoginActivity", "Login exception in LoginActivity: ", e);
                Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // This should be called after the User object is created.
    public void finishLogin() {
        Log.i("LoginActivity","User called finishLogin");

        PermissionsHelper permissionTest = new PermissionsHelper();
        if (!permissionTest.permissionsGranted(this)) {
            showPermissionsError();
            return;
        }

        // Handle legacy security mode.
        if ((User.getSecurityNullScope() || User.getSecurityLegacyMode()) &&
                encounteredSecurityError()){

            // Handle error.
            showLegacyError();

            // Reset security values.
            User.resetSecurityValues(true);
        }

        // Good to continue.
        else {
            // Store oAuth credentials in preferences.
            SharedPreferences preferences = getSharedPreferences(
                    getString(R.string.user_preferences_file_key), MODE_PRIVATE);

            android.content.SharedPreferences.Editor editChanges;
            editChanges = preferences.edit();

            // Supply the shared preferences with new values.
            editChanges.putString(getString(R.string.user_preferences_api_hostname), User.user.getApiHostName());
            editChanges.putString(getString(R.string.user_preferences_hostname), User.getServername());
            editChanges.putString(getString(R.string.user_preferences_domain), User.getDomain());
            editChanges.putString(getString(R.string.user_preferences_username), User.getUsername());
            editChanges.putString(getString(R.string.user_preferences_password), User.getPassword());
            editChanges.putString(getString(R.string.user_preferences_access_token), User.getAccessToken());
            editChanges.putString(getString(R.string.user_preferences_refresh_token), User.getRefreshToken());
            editChanges.putString(getString(R.string.user_preferences_client_id), User.getClientId());
            editChanges.putString(getString(R.string.user_preferences_client_secret), User.getClientSecret());
            // Refresh the access token one hour from now.
            long timeToRefreshAccessToken = (System.currentTimeMillis() / 1000L) + 3600L;
            editChanges.putLong(getString(R.string.user_preferences_refresh_time), timeToRefreshAccessToken);
            editChanges.putBoolean(getString(R.string.user_preferences_chat_enabled), User.chatEnabled());

            // Apply new values to shared preferences.
            editChanges.apply();

            startMainActivity();
        }
    }

    public void startMainActivity() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("logged_in", true);
        editor.apply();

        android.content.Intent intent = new android.content.Intent(this, MainActivityTabbed.class);
        startActivity(intent);
        finish();
    }

    /*
    Error Login:
    In the event of an error during login, this function is used to notify the user.
     */

    public void errorLogin(String errorMessage){
        Log.e("LoginActivity", "/User called errorLogin with message: " + errorMessage);

        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), MODE_PRIVATE);

        android.content.SharedPreferences.Editor editChanges;
        editChanges = preferences.edit();

        // Clear the stored password, so it won't auto-login again.
        editChanges.putString(getString(R.string.user_preferences_password), null);
        editChanges.commit();

        // Handle legacy security mode.
        if (User.getSecurityNullScope() ||
                User.getSecurityLegacyMode()) {
            if (encounteredSecurityError()){

                // Handle error.
                showLegacyError();

                // Reset security values.
                User.resetSecurityValues(true);
                return;
            }
        }

        // Reset all security values.
        User.resetSecurityValues(true);

        String errorTitle = getResources().getString(R.string.login_error);

        // Mobile Android is not enabled server side.
        // Overwrite with special values to display an 'access denied' message.
        if ( !User.checkBoolUIConfig("MOBILE_ANDROID_ENABLED", true) ) {
            errorTitle = getResources().getString(R.string.access_denied);

            // Check if a portal based error message has been provided.
            if (User.checkUIConfig("MOBILE_ANDROID_DISABLED_ERROR_MESSAGE", null) != null) {
                errorMessage = User.checkUIConfig("MOBILE_ANDROID_DISABLED_ERROR_MESSAGE", null);
            }

            // If the error message is still null, populate it with the string from resources
            if (errorMessage == null) {
                errorMessage = getResources().getString(R.string.android_disabled_error_message);
            }
        }

        // Show an error dialog.
        AlertDialog.Builder failedLoginDialog = new AlertDialog.Builder(this);
        failedLoginDialog.setTitle(errorTitle);
        failedLoginDialog.setMessage(errorMessage);
        failedLoginDialog.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });

        // Add the 'settings' menu option if appropriate.
        if(errorMessage.equals(getString(R.string.unable_to_access_mlp))) {
            failedLoginDialog.setNeutralButton(R.string.internet_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    });
        }

        // Show the alert window.
        failedLoginDialog.create().show();

        // Hide progress bar, show actual login layout.
        findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_image).setVisibility(View.GONE);

        // Reveal the bug report button.
        ImageView loginBugReport = (ImageView) findViewById(R.id.login_bug_report);
        loginBugReport.setVisibility(View.VISIBLE);
        final LoginActivity context = this;
        loginBugReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final EditText input = new EditText(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);

                final AlertDialog editTextDialog = new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.login_submit_log_title))
                        .setMessage(getString(R.string.login_submit_log_message ))

                        .setPositiveButton(R.string.send,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Hide soft keyboard.
                                        View focusedView = getCurrentFocus();
                                        if(focusedView != null) {
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                                        }

                                        try {
                                            throw new RuntimeException("LoginActivity Bug Report.");
                                        } catch (Exception e) {
                                            // Record the user's notes.
                                            SNAPApplication.trackBreadcrumb("Login Notes: " + input.getText().toString());

                                            // Reports are enabled only while this one is handed to ACRA.
                                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                                            SP.edit().putBoolean("acra.disable", false).commit();
                                            ACRA.getErrorReporter().handleSilentException(e);
                                            SP.edit().putBoolean("acra.disable", true).commit();

                                            String thanks = context.getString(R.string.settings_submit_log_thanks);
                                            Toast.makeText(getApplicationContext(), thanks, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Hide soft keyboard.
                                        View focusedView = getCurrentFocus();
                                        if(focusedView != null) {
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                                        }
                                    }
                                }).setView(input).create();

                // Try to show the keyboard.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            editTextDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                // Display dialog to allow for notes.
                editTextDialog.show();
            }
        });
    }

    private boolean encounteredSecurityError(){
        // Handle legacy security mode.
        if (User.getSecurityNullScope() ||
                User.getSecurityLegacyMode()){

            // Check for null scope.
            if (User.getSecurityNullScope()) {
                return true;
            }

            // Check for legacy mode, handle as such.
            if (User.getSecurityLegacyMode()){
                // Populate the uiConfig manager.
                User.getUIConfigs();
                String windowBehavior = User.checkUIConfig("PORTAL_LEGACY_WINDOW_BEHAVIOR", null);

                boolean emailBehavior = "reject_and_email".equals(windowBehavior);
                boolean resetBehavior = "force_reset".equals(windowBehavior);

                if( emailBehavior || resetBehavior ) {
                    return true;
                }
            }
        }

        return false;
    }

    private void showPermissionsError() {
        Log.d("LoginActivity", "SMA-X showPermissionsError");
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), MODE_PRIVATE);

        android.content.SharedPreferences.Editor editChanges;
        editChanges = preferences.edit();

        // Clear the stored password, so it won't auto-login again.
        editChanges.putString(getString(R.string.user_preferences_password), null);
        editChanges.commit();

        // Show standard login layout
        findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_image).setVisibility(View.GONE);

        if (!permissionsErrorShowing) {
            permissionsErrorShowing = true;
            AlertDialog.Builder failedLoginDialog = new AlertDialog.Builder(this);
            failedLoginDialog.setTitle(getResources().getString(R.string.must_grant_permissions_title));
            failedLoginDialog.setMessage(getResources().getString(R.string.must_grant_permissions_message));
            failedLoginDialog.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionsErrorShowing = false;
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Send the user to the settings page
                        startActivity(intent);
                        // And close this activity
                        finish();
                    }
                });

            failedLoginDialog.setCancelable(false);
            // Show the alert window.
            failedLoginDialog.create().show();
        }
        permissionsErrorShowing = false;
    }

    private void showLegacyError(){

        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), MODE_PRIVATE);

        android.content.SharedPreferences.Editor editChanges;
        editChanges = preferences.edit();

        // Clear the stored password, so it won't auto-login again.
        editChanges.putString(getString(R.string.user_preferences_password), null);
        editChanges.commit();

        // Reset the screen visibilities.
        findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_image).setVisibility(View.GONE);

        boolean legacyMode = User.getSecurityLegacyMode();
        boolean emailSent = User.getSecurityEmailSent();
        final boolean finalLegacyMode = legacyMode;

        // Show an error dialog.
        AlertDialog.Builder failedLoginDialog = new AlertDialog.Builder(this);
        failedLoginDialog.setTitle(getResources().getString(R.string.android_legacy_login_error_title));

        // Apply specific message based on security state.
        if ( legacyMode ){
            failedLoginDialog.setMessage(getResources().getString(R.string.android_legacy_login_error_message));
        }
        else{
            if (emailSent) {
                failedLoginDialog.setMessage(getResources().getString(R.string.android_legacy_login_error_email_sent));
            }
            else {
                failedLoginDialog.setMessage(getResources().getString(R.string.android_legacy_login_error_no_email));
            }
        }

        failedLoginDialog.setPositiveButton(R.string.okay,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (finalLegacyMode) {
                        // Start password recovery for legacy users.
                        startPasswordRecoveryActivity(finalLegacyMode);
                    }
                }
            });

        failedLoginDialog.setCancelable(false);

        // Show the alert window.
        failedLoginDialog.create().show();
    }

    private boolean emptyHostId() {
        if (server.getText() != null && !server.getText().toString().equals("")) {
            return false;
        }
        else {
            Toast.makeText(this, "Please enter a Host/ID", Toast.LENGTH_LONG).show();
            return true;
        }
    }

    public void onForgotLoginClicked(View view) {

        // Hide soft keyboard.
        View focusedView = getCurrentFocus();
        if(focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        //Send entered hostname to view fragment.
        String hostname = ( server.getText() != null ? server.getText().toString() : "" );
        Bundle bundle = new Bundle();
        bundle.putString("host", hostname);
        forgotLoginFragment.setArguments(bundle);

        findViewById(R.id.login_scroll_layout).setVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.containerView, forgotLoginFragment, null)
                .addToBackStack(null)
                .commit();
    }

    public void onForgotPasswordClicked(View view) {

        // Hide soft keyboard.
        View focusedView = getCurrentFocus();
        if(focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Send entered hostname and login to view fragment.
        String hostname = ( server.getText() != null ? server.getText().toString() : "" );
        String loginname = ( username.getText() != null ? username.getText().toString() : "" );

        Bundle bundle = new Bundle();
        bundle.putString("host", hostname);
        bundle.putString("login", loginname);
        forgotPasswordFragment.setArguments(bundle);

        findViewById(R.id.login_scroll_layout).setVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.containerView, forgotPasswordFragment, null)
                .addToBackStack(null)
                .commit();
    }

    // A function to begin the password recovery process. Starts up PasswordRecoveryActivity.
    // Accepts a legacy boolean.
    // This is to distinguish standard password recovery or legacy mode forced user recovery.
    public void startPasswordRecoveryActivity(boolean isAndroidLegacy) {
        Intent intent = new Intent(this, PasswordRecoveryActivity.class);
        intent.putExtra("legacy", isAndroidLegacy);
        startActivity(intent);
    }

    // In case user is in the fragment on top of LoginActivity, need to override back button
    @Override
    public void onBackPressed() {
        // If the scroll view (login screen) is hidden, we show it.
        if (findViewById(R.id.login_scroll_layout).getVisibility() == View.GONE) {
            findViewById(R.id.login_scroll_layout).setVisibility(View.VISIBLE);
            Fragment fragment = getSupportFragmentManager().getFragments().get(0); // gets the first in layout
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        else { // otherwise move the task to the background
            moveTaskToBack(true);
        }
    }

    private void apiLevelTooLowPSU() {

        if (psuDialog != null && psuDialog.isShowing()) {
            psuDialog.dismiss();
        }

        AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
        errorMessage.setTitle(getResources().getString(R.string.password_update_api_unavailable_title));
        errorMessage.setMessage(getResources().getString(R.string.password_update_api_unavailable_message));

        errorMessage.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss the dialog
            }
        });

        // display the error message
        errorMessage.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d("LoginActivity", "SMA-X onRequestPermissionsResult in LA " + requestCode);
        PermissionsHelper permissionTest = new PermissionsHelper();
        permissionTest.handleCallback(this, requestCode, permissions, grantResults);
    }

    public void onForgotLoginSendClicked(View view) {
        final EditText hostEdit = forgotLoginFragment.hostEdit;
        final EditText loginEdit = forgotLoginFragment.loginEdit;
        final EditText userEdit = forgotLoginFragment.userEdit;
        final String host = hostEdit.getText().toString();
        final String login = loginEdit.getText().toString();
        final String user = userEdit.getText().toString();

        // The recovery email is sent from the address in the string resources.
        String sender = getResources().getString(R.string.password_recovery_email);

        // Entered values are encoded so they can't add request parameters.
        String extraInfo;
        if ("".equals(user))
            extraInfo = "sender=" + sender + "&subject=Your%20Login%20Recovery&template=forgotten_username_email.php&recipient=" + Uri.encode(login) + "&client_id=";
        else
            extraInfo = "sender=" + sender + "&subject=Your%20Login%20Recovery&template=forgotten_username_email.php&recipient=" + Uri.encode(login) + "&user=" + Uri.encode(user) + "&client_id=";

        // user feedback
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait while your request is sent.");
        progress.setCancelable(false);
        progress.show();

        final String addl = extraInfo;
        final LoginActivity activity = this;
        Thread passwordResetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean valid = User.user.setupPasswordReset("1", "1", host, activity);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (valid) {

                            if (!User.user.apiSupportsPSU()) {
                                apiLevelTooLowPSU();
                                return;
                            }

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            dialogBuilder.setTitle(R.string.request_sent);
                            dialogBuilder.setMessage(getString(R.string.forgot_login_sent));
                            dialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (findViewById(R.id.login_scroll_layout).getVisibility() == View.GONE) {
                                        findViewById(R.id.login_scroll_layout).setVisibility(View.VISIBLE);
                                        Fragment fragment = getSupportFragmentManager().getFragments().get(0); // gets the first in layout
                                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                    }
                                }
                            });

                            psuDialog = dialogBuilder.create();
                            psuDialog.show();
                        } else {
                            Toast.makeText(activity, "Please enter a valid Host/ID", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                if (valid && User.user.apiSupportsPSU()) {
                    // send api call to send email
                    SNAPApplication.getApiJSONObjectData("email", "create", addl + User.getClientId());
                }
            }
        });
        passwordResetThread.start();
    }

    public void onForgotPasswordSwitchViewClicked(View view) {
        onForgotLoginClicked(view);
    }

    public void onForgotPasswordSendClicked(View view) {
        final EditText hostEditText = forgotPasswordFragment.hostEdit;
        final EditText loginEditText = forgotPasswordFragment.loginEdit;
        final String host = hostEditText.getText().toString();
        final String login = loginEditText.getText().toString();

        // The recovery email is sent from the address in the string resources.
        String sender = getResources().getString(R.string.password_recovery_email);

        // Entered values are encoded so they can't add request parameters.
        String extraInfo;
        extraInfo = "sender=" + sender + "&subject=Your%20Password%20Security&template=password_reset_email.php&username=" + Uri.encode(login) + "&client_id=";

        // user feedback
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait while your request is sent.");
        progress.setCancelable(false);
        progress.show();

        final String addl = extraInfo;
        final LoginActivity activity = this;
        Thread passwordResetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean valid = User.user.setupPasswordReset(login, "1", host, activity);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (valid) {

                            if (!User.user.apiSupportsPSU()) {
                                apiLevelTooLowPSU();
                                return;
                            }

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            dialogBuilder.setTitle(R.string.forgot_password);
                            dialogBuilder.setMessage(getString(R.string.forgot_password_sent));
                            dialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (findViewById(R.id.login_scroll_layout).getVisibility() == View.GONE) {
                                        findViewById(R.id.login_scroll_layout).setVisibility(View.VISIBLE);
                                        Fragment fragment = getSupportFragmentManager().getFragments().get(0); // gets the first in layout
                                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                    }
                                    // The mailed code is entered on the recovery screen.
                                    startPasswordRecoveryActivity(false);
                                }
                            });

                            psuDialog = dialogBuilder.create();
                            psuDialog.show();
                        } else {
                            Toast.makeText(activity, "Please enter a valid Host/ID", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                if (valid && User.user.apiSupportsPSU()) {
                    // send api call to send email
                    SNAPApplication.getApiJSONObjectData("email", "create", addl + User.getClientId());
                }
            }
        });
        passwordResetThread.start();
    }

}
