/*
 * Shows the installed app's version name and the voice engine's version, and opens a bug report
 * screen when the submit row is tapped. A screen view is sent to the shared analytics tracker once
 * each time the fragment is created, while the version lines are rebuilt each time the view is
 * inflated. A version line is filled in only when its value was obtained; otherwise the layout's
 * own text stays.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.InstaVoIP;

/**
 * Fragment that shows the app and voice engine versions and a way to submit a bug report
 */
public class AboutFragment extends Fragment{

    public static final String TAG = "AboutFragment";
    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The tracker comes from the application-wide softphone object, the same one the other
        // drawer fragments here report to.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        // Send a screen view.
        Log.i(TAG, "Setting screen name: About");
        mTracker.setScreenName("About Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView appVersion = (TextView) view.findViewById(R.id.fragment_about_version);
        TextView voiceVersion = (TextView) view.findViewById(R.id.fragment_about_voice_version);

        String versionNumberString = null;
        String voiceVersionNumber = null;
        try {
            // Both lookups sit in one try block, so if the package lookup throws, the voice
            // version step is skipped and both lines keep their layout text.
            versionNumberString = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            voiceVersionNumber = InstaVoIP.instance().version();
            // Drops a trailing "_beta" tag, so "3.2.1_beta" shows as "3.2.1"; any other string
            // passes through unchanged.
            if(voiceVersionNumber.endsWith("_beta")) {
                voiceVersionNumber = voiceVersionNumber.substring(0, voiceVersionNumber.length() - "_beta".length());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionNumberString != null) {
            appVersion.setText(getString(R.string.version) + ": " + versionNumberString);
        }
        if (voiceVersionNumber != null) {
            voiceVersion.setText(getString(R.string.voice_version) + ": " + voiceVersionNumber);

        }

        RelativeLayout submitBugReportLayout = (RelativeLayout) view.findViewById(R.id.fragment_about_submit_layout);
        // The cast requires the host activity to be MainActivityTabbed, which opens the bug report
        // screen.
        submitBugReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityTabbed) getActivity()).showBugReport();
            }
        });
        return view;
    }
}
