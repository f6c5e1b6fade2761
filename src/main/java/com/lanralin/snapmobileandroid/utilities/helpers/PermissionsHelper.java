/*
 * Walks the user through six runtime permissions, one system dialog at a time. askPermissions(n)
 * checks permission n: 1 contacts, 2 fine location, 3 coarse location, 4 record audio, 5 phone
 * state, 6 call phone. A granted permission is skipped by recursing to n+1, and a missing one is
 * requested with request code n. handleCallback takes the activity's permission results, records
 * any denial in the static hasDeniedPermissions flag and asks for the next number.
 * permissionsGranted is a separate all-six check that leaves the flag untouched.
 */
package com.lanralin.snapmobileandroid.utilities.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

public class PermissionsHelper {

    /**
     * Static, so it is shared by every instance; any denial sets it, and only request code 0
     * clears it.
     */
    public static boolean hasDeniedPermissions;
    private final String TAG = "PermissionsHelper";
    /**
     * These request codes are also the step numbers askPermissions switches on, and their order
     * sets the prompt order; the +1 stepping in both methods relies on them being consecutive from
     * 1 to 6.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 3;
    private final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 4;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 5;
    private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 6;

    /**
     * Each request asks for one permission, so only grantResults[0] is read; an empty result
     * array, as when the dialog is interrupted, counts as a denial.
     */
    public void handleCallback(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is not one of the six steps; it clears the flag and, through the +1 below, starts
        // the chain at step 1.
        if (requestCode == 0) {
            // Reset denied permissions when starting over.
            Log.d(TAG, "SMA-X hasDeniedPermissions = false");
            hasDeniedPermissions = false;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "SMA-X permission " + requestCode + " granted.");
        } else {
            Log.d(TAG, "SMA-X permission " + requestCode + " denied.");
            Log.d(TAG, "SMA-X hasDeniedPermissions = true");
            hasDeniedPermissions = true;
        }
        // A result for step 4 leads to askPermissions(5), which may skip on to 6; after step 6
        // nothing further is asked.
        if (requestCode < MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            askPermissions(activity, requestCode + 1);
        }
    }

    /**
     * True only when all six are granted; the else-if chain stops at the first missing one, so the
     * order affects only which check runs last.
     */
    public boolean permissionsGranted(Activity activity) {
        boolean permissionsGranted = false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
        } else {
            permissionsGranted = true;
        }

        return permissionsGranted;
    }

    /**
     * A number outside 1 to 6 matches no case and does nothing. Example: with contacts and fine
     * location already granted, askPermissions(1) recurses to 3 and requests coarse location with
     * code 3.
     */
    public void askPermissions(Activity activity, int permissionNumber) {
        Log.d(TAG, "SMA-X asking for permission " + permissionNumber + ".");
        switch (permissionNumber) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                // requestPermissions only shows the dialog and returns; the answer comes back
                // later with the same code, and handleCallback continues the chain from there.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    // MY_PERMISSIONS_REQUEST_READ_CONTACTS is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                } else {
                    askPermissions(activity, permissionNumber + 1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    askPermissions(activity, permissionNumber + 1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                } else {
                    askPermissions(activity, permissionNumber + 1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                } else {
                    askPermissions(activity, permissionNumber + 1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                } else {
                    askPermissions(activity, permissionNumber + 1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_REQUEST_CALL_PHONE);
                } else {
                    // When call phone is already granted this asks for 7, which matches no case
                    // and ends the chain.
                    askPermissions(activity, permissionNumber + 1);
                }
                break;
        }
    }


}
