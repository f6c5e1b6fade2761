/*
 * Lets a user set a new password in one of two modes, chosen by the "legacy" intent extra. In the
 * default mode, onSaveClicked checks the new password against the portal rules; then, on a
 * background thread, it verifies the auth code through User.user and sends a subscriber update. In
 * legacy mode, onSubmitClicked also takes the account name, the current password and a new VPIN,
 * and sends them all in one update. The rule fields start at built-in defaults and are replaced by
 * setUIConfigValues, which also fills the requirement hints. On success, both paths store the new
 * password in the user preferences file, close this screen and open LoginActivity.
 */
package com.lanralin.snapmobileandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralin.snapmobileandroid.objects.User;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Both save handlers validate against the rule fields below, so the built-in defaults apply until
 * setUIConfigValues has run.
 */
public class PasswordRecoveryActivity extends Activity {
    /**
     * Created just before the background thread starts, and dismissed on the UI thread in every
     * outcome of the update.
     */
    ProgressDialog pd;
    /**
     * Rules for the account password. Each default equals the fallback later passed to
     * User.checkUIConfig, so a missing config key leaves the checks unchanged.
     */
    int PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH = 8;
    int PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT = 1;
    int PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT = 1;
    int PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT = 0;
    boolean PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC = false;
    boolean PORTAL_USERS_SECURE_PASSWORD_STRONG = false;
    boolean PORTAL_USER_SECURE_PASSWORD_ALLOW_EXT_IN_PASSWORD = false;
    String[] PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST = {};

    /**
     * Rules for the VPIN, checked only by onSubmitClicked in legacy mode.
     * PORTAL_USERS_FORCE_NUMERIC defaults to true, so a VPIN must be all digits unless the config
     * turns that off.
     */
    int PORTAL_USERS_MIN_PASSWORD_LENGTH = 4;
    boolean PORTAL_USERS_FORCE_NUMERIC = true;
    boolean PORTAL_USERS_PASSWORD_STRONG = false;
    boolean PORTAL_USER_PASSWORD_ALLOW_EXT_IN_PASSWORD = false;
    String[] PORTAL_USER_EXTENSION_FORBID_LIST = {};

    private static final Pattern DECIMAL_DIGIT = Pattern.compile("\\p{Nd}");
    private static final Pattern UPPERCASE_LETTER = Pattern.compile("[A-Z]");
    private static final Pattern SPECIAL_CHARACTER = Pattern.compile("[!\"#$%&'()*+,-.:;<=>?@[\\]^_`{|}~]+]");
    /**
     * Set once in onCreate; it decides which layout is shown and whether the VPIN hint is filled.
     */
    private boolean legacy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, because getExtras() is dereferenced directly. A
        // missing "legacy" key reads as false and selects the auth-code layout.
        legacy = getIntent().getExtras().getBoolean("legacy");
        if (legacy) {
            setContentView(R.layout.activity_password_legacy);
            ((EditText) findViewById(R.id.NewPasswordUserName)).setText(User.getUsername());
            // Prefills the current-password box from the value stored under "last_used_password",
            // or leaves it empty when nothing is stored.
            SharedPreferences authDetails = getSharedPreferences(getString(R.string.user_preferences_file_key), MODE_PRIVATE);
            String password = authDetails.getString("last_used_password", "");
            ((EditText) findViewById(R.id.NewPasswordCurrentPassword)).setText(password);
        } else {
            setContentView(R.layout.activity_password);
        }
        // Runs after setContentView because setUIConfigValues writes the hints into views of the
        // chosen layout.
        setupUIConfigs();
        User.resetSecurityValues(false);
    }

    private void setupUIConfigs() {
        final PasswordRecoveryActivity passwordRecoveryActivity = this;
        // Without cached configs, the activity hands itself to User.user.runGetUIConfigsTask
        // instead of reading rules now, so the defaults stay in force meanwhile.
        if (User.getUIConfigs() == null) {
            User.user.runGetUIConfigsTask(passwordRecoveryActivity);
        } else {
            setUIConfigValues();
        }
    }

    /**
     * Being public, this can be called from other classes once configs are available. Each numeric
     * key goes through Integer.parseInt, so a non-numeric config value throws
     * NumberFormatException.
     */
    public void setUIConfigValues() {
        User.getUIConfigs();
        PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH", "8"));
        PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT", "1"));
        PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT", "1"));
        PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT", "0"));
        PORTAL_USERS_MIN_PASSWORD_LENGTH = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_MIN_PASSWORD_LENGTH", "4"));

        PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC = User.checkBoolUIConfig("PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC", false);
        PORTAL_USERS_SECURE_PASSWORD_STRONG = User.checkBoolUIConfig("PORTAL_USERS_SECURE_PASSWORD_STRONG", false);
        PORTAL_USER_SECURE_PASSWORD_ALLOW_EXT_IN_PASSWORD = User.checkBoolUIConfig("PORTAL_USER_SECURE_PASSWORD_ALLOW_EXT_IN_PASSWORD", false);
        PORTAL_USERS_FORCE_NUMERIC = User.checkBoolUIConfig("PORTAL_USERS_FORCE_NUMERIC", true);
        PORTAL_USERS_PASSWORD_STRONG = User.checkBoolUIConfig("PORTAL_USERS_PASSWORD_STRONG", false);
        PORTAL_USER_PASSWORD_ALLOW_EXT_IN_PASSWORD = User.checkBoolUIConfig("PORTAL_USER_PASSWORD_ALLOW_EXT_IN_PASSWORD", false);

        // Splitting an empty config yields one empty string, not an empty array; that is why the
        // forbidden-word loops skip empty entries. For example, "101,102" becomes {"101","102"}.
        PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST = User.checkUIConfig("PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST", "").split(",");
        PORTAL_USER_EXTENSION_FORBID_LIST = User.checkUIConfig("PORTAL_USER_EXTENSION_FORBID_LIST", "").split(",");

        // With force-numeric on, the hint states only the digit count. Otherwise the length
        // sentence gets one fragment per nonzero minimum, with "s" added when the minimum is above
        // one, and then a closing period. Example: length 8, capitals 2, digits 1, specials 0
        // gives length text, capital text plus "s", decimal text, then ".".
        String requirementsMsg;
        if (this.PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC) {
                requirementsMsg = String.format(getString(R.string.password_update_new_pass_requirements_numeric), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT);
        } else {
            requirementsMsg = String.format(getString(R.string.password_update_new_pass_requirements), PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH);
            if (PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT > 0) {
                requirementsMsg = requirementsMsg + String.format(getString(R.string.password_update_new_pass_requirements_capital), PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT);
                if (PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT > 1) {
                    requirementsMsg = requirementsMsg + "s";
                }
            }
            if (PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT > 0) {
                requirementsMsg = requirementsMsg + String.format(getString(R.string.password_update_new_pass_requirements_decimal), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT);
                if (PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT > 1) {
                    requirementsMsg = requirementsMsg + "s";
                }
            }
            if (PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT > 0) {
                requirementsMsg = requirementsMsg + String.format(getString(R.string.password_update_new_pass_requirements_special), PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT);
                if (PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT > 1) {
                    requirementsMsg = requirementsMsg + "s";
                }
            }
            requirementsMsg = requirementsMsg + ".";
        }
        ((TextView) findViewById(R.id.new_pass_requirements)).setText(requirementsMsg);

        // The VPIN hint is filled only in legacy mode, showing the minimum VPIN length in the
        // numeric or the general wording.
        if (legacy) {
            String vpin_requirementsMsg;
            if (this.PORTAL_USERS_FORCE_NUMERIC) {
                vpin_requirementsMsg = String.format(getString(R.string.password_update_new_vpin_requirements_numeric), PORTAL_USERS_MIN_PASSWORD_LENGTH);
            } else {
                vpin_requirementsMsg = String.format(getString(R.string.password_update_new_vpin_requirements), PORTAL_USERS_MIN_PASSWORD_LENGTH);
            }
            ((TextView) findViewById(R.id.new_vpin_requirements)).setText(vpin_requirementsMsg);
        }
    }

    /**
     * Handles the auth-code mode. The counts come from deleting every non-matching character. For
     * "Abc12345", numberCount is 5 and uppercaseCount is 1, so it passes the default rules of
     * length 8, one capital and one digit.
     */
    public void onSaveClicked(View v) {
        final String newPass = ((EditText) findViewById(R.id.NewPasswordEditText)).getText().toString();
        String confPass = ((EditText) findViewById(R.id.ConfirmPasswordEditText)).getText().toString();
        final String authCode = ((EditText) findViewById(R.id.AuthCodeEditText)).getText().toString();
        final PasswordRecoveryActivity passwordRecoveryActivity = this;
        int numberCount = newPass.replaceAll("[^0-9]", "").length();
        int specialCharCount = newPass.replaceAll("[^!\"#$%&'()*+,-.:;<=>?@[\\]^_`{|}~]]", "").length();
        int uppercaseCount = newPass.replaceAll("[^A-Z]", "").length();

        // The forbidden-word scan runs before every other check, and only when the strong flag is
        // set. With list {"101"}, a password such as "x101y" is rejected and the toast names
        // "101".
        if (PORTAL_USERS_SECURE_PASSWORD_STRONG) {
            for (int ff = 0; ff < PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST.length; ff++) {
                if (!PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[ff].isEmpty() && newPass.contains(PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[ff])) {
                    Toast.makeText(this, String.format(getString(R.string.login_new_pass_forbidden_word), PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[ff]), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // Checks run in a fixed order and only the first failure is reported, so a too-short
        // password hides a mismatch with the confirmation. The explicit empty test still rejects a
        // blank entry when the configured minimum is 0.
        if (newPass.length() == 0 || newPass.length() < PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH) {
            Toast.makeText(this, getString(R.string.login_missing_new_pass), Toast.LENGTH_SHORT).show();
        } else if (confPass.length() == 0) {
            Toast.makeText(this, getString(R.string.login_missing_conf_pass), Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals(confPass)) {
            Toast.makeText(this, getString(R.string.login_password_mismatch), Toast.LENGTH_SHORT).show();
        } else if (uppercaseCount < PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_uppercase), PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (specialCharCount < PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_lowercase), PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT), Toast.LENGTH_SHORT).show();
        } else if (numberCount < PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_number), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC && (numberCount != newPass.length())) {
            Toast.makeText(this, getString(R.string.login_new_pass_number_only), Toast.LENGTH_SHORT).show();
        } else if (authCode.length() == 0) {
            Toast.makeText(this, getString(R.string.login_missing_auth_code), Toast.LENGTH_SHORT).show();
        } else {
            // The dialog cannot be cancelled, so the screen stays blocked until the background
            // work reports back.
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.updating_password));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            // Network calls run off the main thread; only their results cross back through
            // runOnUiThread, where the dialog and toasts are touched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The subscriber update is sent only if the auth code is accepted. Otherwise
                    // result stays null, and updateAccepted turns that into false.
                    final boolean recovered = User.user.passwordRecoveryViaAuthCode(authCode);
                    JSONObject result = null;
                    if (recovered) {
                        // The new password goes in pwd_hash, and each user-supplied value passes
                        // through User.encodeParam before it joins the query string.
                        result = SNAPApplication.getApiJSONObjectData("subscriber", "update", "domain=" + User.getDomain() + "&login=" + User.encodeParam(User.getUsername()) + "&pwd_hash=" + User.encodeParam(newPass) + "&auth_code=" + User.encodeParam(authCode));
                    }
                    final boolean updated = updateAccepted(result);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Recovery failure is tested first, so a rejected code shows its own
                            // message rather than the generic update failure.
                            if (!recovered) {
                                pd.dismiss();
                                Toast.makeText(passwordRecoveryActivity, getString(R.string.login_missing_auth_code), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!updated) {
                                pd.dismiss();
                                Toast.makeText(passwordRecoveryActivity, getString(R.string.password_update_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The new password replaces the stored one. commit() writes
                            // synchronously, so the value is saved before LoginActivity starts.
                            SharedPreferences authDetails = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = authDetails.edit();
                            prefEditor.putString(getString(R.string.user_preferences_password), newPass);
                            prefEditor.commit();
                            pd.dismiss();
                            // Calling finish() before startActivity removes this screen, leaving
                            // LoginActivity as the visible one.
                            finish();
                            Intent intent = new Intent(passwordRecoveryActivity, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }).start();


        }
    }

    /**
     * Handles the legacy mode, where the user supplies the account name and current password
     * instead of an auth code. Password checks mirror onSaveClicked. The VPIN must then reach
     * PORTAL_USERS_MIN_PASSWORD_LENGTH and, when forced numeric, contain only digits: "12ab"
     * passes the length test but fails the default rules because vpin_count is 2 against a length
     * of 4.
     */
    public void onSubmitClicked(View v) {
        final String userName = ((EditText) findViewById(R.id.NewPasswordUserName)).getText().toString();
        final String currentPass = ((EditText) findViewById(R.id.NewPasswordCurrentPassword)).getText().toString();
        final String newPass = ((EditText) findViewById(R.id.NewPasswordEditText)).getText().toString();
        String confPass = ((EditText) findViewById(R.id.ConfirmPasswordEditText)).getText().toString();
        final String newVPIN = ((EditText) findViewById(R.id.NewVPinEditText)).getText().toString();
        final PasswordRecoveryActivity passwordRecoveryActivity = this;
        int numberCount = newPass.replaceAll("[^0-9]", "").length();
        int specialCharCount = newPass.replaceAll("[^!\"#$%&'()*+,-.:;<=>?@[\\]^_`{|}~]]", "").length();
        int lowercaseCount = newPass.replaceAll("[^A-Z]", "").length();
        int vpin_count = newVPIN.replaceAll("[^0-9]", "").length();

        if (PORTAL_USERS_SECURE_PASSWORD_STRONG) {
            for (int ff = 0; ff < PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST.length; ff++) {
                if (!PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[ff].isEmpty() && newPass.contains(PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[ff])) {
                    Toast.makeText(this, String.format(getString(R.string.login_new_pass_forbidden_word), PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[ff]), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // The VPIN forbidden-word scan uses its own flag and list, independent of the password
        // ones above, and also runs before any length check.
        if (PORTAL_USERS_PASSWORD_STRONG) {
            for (int ff = 0; ff < PORTAL_USER_EXTENSION_FORBID_LIST.length; ff++) {
                if (!PORTAL_USER_EXTENSION_FORBID_LIST[ff].isEmpty() && newVPIN.contains(PORTAL_USER_EXTENSION_FORBID_LIST[ff])) {
                    Toast.makeText(this, String.format(getString(R.string.login_new_vpin_forbidden_word), PORTAL_USER_EXTENSION_FORBID_LIST[ff]), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if (newPass.length() == 0 || newPass.length() < PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH) {
            Toast.makeText(this, getString(R.string.login_missing_new_pass), Toast.LENGTH_SHORT).show();
        } else if (confPass.length() == 0) {
            Toast.makeText(this, getString(R.string.login_missing_conf_pass), Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals(confPass)) {
            Toast.makeText(this, getString(R.string.login_password_mismatch), Toast.LENGTH_SHORT).show();
        } else if (lowercaseCount < PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT){
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_uppercase), PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (specialCharCount < PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_lowercase), PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT), Toast.LENGTH_SHORT).show();
        } else if (numberCount < PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_number), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC && (numberCount != newPass.length())) {
            Toast.makeText(this, getString(R.string.login_new_pass_number_only), Toast.LENGTH_SHORT).show();
        } else if (newVPIN.length() == 0 || newVPIN.length() < PORTAL_USERS_MIN_PASSWORD_LENGTH) {
            Toast.makeText(this, getString(R.string.login_missing_new_vpin), Toast.LENGTH_SHORT).show();
        } else if (this.PORTAL_USERS_FORCE_NUMERIC && vpin_count != newVPIN.length()) {
            Toast.makeText(this, getString(R.string.login_new_vpin_number_only), Toast.LENGTH_SHORT).show();
        } else {
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.updating_password));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One request carries the login, current password, new password and new VPIN.
                    // There is no separate verification step, so updateAccepted alone decides the
                    // outcome.
                    final boolean updated = updateAccepted(SNAPApplication.getApiJSONObjectData("subscriber", "update", "domain=" + User.getDomain() + "&login=" + User.encodeParam(userName) + "&current_pass=" + User.encodeParam(currentPass) + "&pwd_hash=" + User.encodeParam(newPass) + "&pwd=" + User.encodeParam(newVPIN)));

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!updated) {
                                pd.dismiss();
                                Toast.makeText(passwordRecoveryActivity, getString(R.string.password_update_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SharedPreferences authDetails = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = authDetails.edit();
                            prefEditor.putString(getString(R.string.user_preferences_password), newPass);
                            prefEditor.commit();
                            pd.dismiss();
                            finish();
                            Intent intent = new Intent(passwordRecoveryActivity, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }).start();


        }
    }

    /** A portal answer that is missing or carries an error means the update was refused. */
    private static boolean updateAccepted(JSONObject answer) {
        return answer != null && !answer.has("error");
    }

    @Override
    public void onBackPressed() {
        // Back always opens a fresh LoginActivity instead of returning to whatever screen lies
        // below in the task.
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }
}
