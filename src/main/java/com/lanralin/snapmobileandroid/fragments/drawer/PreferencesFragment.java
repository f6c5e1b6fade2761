/*
 * Builds a settings screen of switches, each bound to a boolean key in the default
 * SharedPreferences, plus a popup that picks the default calling method, stored as an int.
 * onCreateView first sets each switch from its stored value or default, then attaches listeners
 * that write the new value with apply(). Most of these listeners also send an Analytics event
 * whose action is Enabled or Disabled. The mobile number and calling-method rows appear only when
 * MainActivityTabbed.mobileNumber is set. The calling type is stored as 0 for the app, 1 for phone
 * and 2 for ask.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.helpers.LocalizationHelper;

public class PreferencesFragment extends Fragment {
    /**
     * Row that opens the calling-method popup and serves as its anchor.
     */
    private RelativeLayout callingType;
    /**
     * Label showing the current calling method; the popup's click handler updates it.
     */
    private TextView callingTypeText;
    public static final String TAG = "PreferencesFragment";
    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The tracker is kept in a field because the switch listeners send their events through
        // it.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: " + "Settings");
        mTracker.setScreenName("Settings Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A failure in checkMobile, in the cast or in the action bar title is only logged, and the
        // layout is still inflated.
        try {
            // Check for mobile number
            ((MainActivityTabbed) getActivity()).checkMobile();

            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity()
                    .getString(R.string.title_settings));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_preferences, container, false);

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        SwitchCompat acraSwitch = (SwitchCompat) v.findViewById(R.id.acra_checkbox);

        SwitchCompat vibrationSwitch = (SwitchCompat) v.findViewById(R.id.vibration_checkbox);

        SwitchCompat geolocationSwitch = (SwitchCompat) v.findViewById(R.id.geolocation_checkbox);

        SwitchCompat echoSwitch = (SwitchCompat) v.findViewById(R.id.echocancellation_checkbox);

        SwitchCompat dimSwitch = (SwitchCompat) v.findViewById(R.id.autodim_checkbox);

        SwitchCompat startSwitch = (SwitchCompat) v.findViewById(R.id.autostart_checkbox);
        TextView autoStartText = (TextView) v.findViewById(R.id.autostart_text);

        SwitchCompat registerSwitch = (SwitchCompat) v.findViewById(R.id.unregister_checkbox);
        SwitchCompat rportSwitch = (SwitchCompat) v.findViewById(R.id.rport_checkbox);

        Resources resources = getResources();
        // Inserts the app name into the auto-start label's format string.
        autoStartText.setText(String.format(resources.getString(R.string.pref_enable_autostart),
                resources.getString(R.string.app_name)));

        // The auto-dim row and its divider are made visible only on API 21 and above. On older
        // versions they keep the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.findViewById(R.id.autodim_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.autodim_line).setVisibility(View.VISIBLE);
        }

        // The second argument is used when a key has never been written. Bug reporting, vibration,
        // auto-dim, auto-start and rport default to on; geolocation, echo cancellation and
        // unregister default to off.
        acraSwitch.setChecked(preferences.getBoolean("acra.enable", true));
        vibrationSwitch.setChecked(preferences.getBoolean("vibration.enable", true));
        geolocationSwitch.setChecked(preferences.getBoolean("geolocation.enable", false));
        echoSwitch.setChecked(preferences.getBoolean("echocancellation.enable", false));
        dimSwitch.setChecked(preferences.getBoolean("autodim.enable", true));
        startSwitch.setChecked(preferences.getBoolean("autostart.enable", true));
        registerSwitch.setChecked(preferences.getBoolean("unregister.enable", false));
        rportSwitch.setChecked(preferences.getBoolean("rport.enable", true));

        // Listeners are attached only after setChecked above. Attaching them earlier would make
        // the initial state write preferences and send events.
        acraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener fetches the preferences through getActivity() at toggle time;
                // apply() updates the in-memory value at once and writes to disk in the
                // background.
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("acra.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Auto Bug Reporting")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }

        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("vibration.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Vibration")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }

        });

        geolocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("geolocation.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Geolocation Formatting")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());

                // Runs country-code setup right after the new geolocation value is stored, so a
                // read of that key during setup sees the new value.
                LocalizationHelper.setupCountryCode(getActivity());
            }

        });

        dimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("autodim.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Dim Screen")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }

        });

        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("echocancellation.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Echo Cancelling")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }

        });

        startSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("autostart.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Auto Start")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }

        });

        // Unlike the switches above, this one and the rport switch send no Analytics event.
        registerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("unregister.enable", isChecked).apply();
            }

        });

        rportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("rport.enable", isChecked).apply();
            }

        });

        callingType = (RelativeLayout) v.findViewById(R.id
                .fragment_preferences_default_calling_method_layout);
        callingTypeText = (TextView) v.findViewById(R.id.fragment_preferences_selected_calling_method);

        // Update UI
        if (MainActivityTabbed.mobileNumber != null) {
            // Setup the title for the mobile number
            TextView mobileNumber = (TextView) v.findViewById(R.id.fragment_preferences_mobile_number);
            // Shows the stored number through FormatPhoneNumber rather than as raw text.
            mobileNumber.setText(FormatPhoneNumber.format(MainActivityTabbed.mobileNumber));
        }
        else {
            // Without a mobile number, both the number row and the calling-method row with its
            // label are hidden.
            v.findViewById(R.id.fragment_preferences_mobile_number_layout).setVisibility(View.GONE);
            v.findViewById(R.id.fragment_preferences_mobile_number_line).setVisibility(View.GONE);
            // If there is no mobile number then the user cannot choose between call methods. Disable
            // option.
            v.findViewById(R.id.fragment_preferences_default_calling_method_layout).setVisibility(View.GONE);
            v.findViewById(R.id.fragment_preferences_selected_calling_method).setVisibility(View.GONE);
        }

        // Show the saved call type
        int callType = preferences.getInt("calltype.enable", 0);
        // A stored value outside 0 to 2 matches no case and leaves the label as set in the layout.
        switch (callType) {
            // App
            case 0:
                callingTypeText.setText(getString(R.string.app_name));
                break;
            // Phone
            case 1:
                callingTypeText.setText(getString(R.string.call_type_phone));
                break;
            // Ask
            case 2:
                callingTypeText.setText(getString(R.string.call_type_ask));
                break;
        }

        callingType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initialize menu
                PopupMenu menu = new PopupMenu(getActivity(), callingType);

                // Inflate the popup
                menu.getMenuInflater().inflate(R.menu.calling_type_menu, menu.getMenu());
                // Sets every item's icon to alpha 222 out of 255.
                for (int i = 0; i < menu.getMenu().size(); i++) {
                    menu.getMenu().getItem(i).getIcon().setAlpha(222);
                }

                // Handle the menu events
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Get preferences
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                        // The choice is found by comparing the item's displayed title with string
                        // resources. Picking the phone item stores 1 and shows the phone label,
                        // matching case 1 of the switch above. Any title other than phone or ask,
                        // including the app item, stores 0.
                        String type = item.getTitle().toString();

                        // Get/Set the type of call to use
                        if (type.equals(getString(R.string.call_type_phone))) {
                            preferences.edit().putInt("calltype.enable", 1).apply();
                            callingTypeText.setText(getString(R.string.call_type_phone));
                        }
                        else if (type.equals(getString(R.string.call_type_ask))) {
                            preferences.edit().putInt("calltype.enable", 2).apply();
                            callingTypeText.setText(getString(R.string.call_type_ask));
                        }
                        else {
                            preferences.edit().putInt("calltype.enable", 0).apply();
                            callingTypeText.setText(getString(R.string.app_name));
                        }

                        // Returning true marks the click as handled.
                        return true;
                    }
                });

                // Use a popup helper so the menu icons are shown
                MenuPopupHelper helper = new MenuPopupHelper(getContext(),
                        (MenuBuilder) menu.getMenu(), callingType);
                // Forces the icons to show, which the PopupMenu would not do on its own; the
                // helper shows the same menu, anchored to the same row.
                helper.setForceShowIcon(true);
                helper.show();
            }
        });

        // All switches and the calling-method row are wired before the view is returned.
        return v;
    }

}
