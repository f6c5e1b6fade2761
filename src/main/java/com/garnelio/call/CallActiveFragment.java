/*
 * Specializes the base active-call fragment without changing its behaviour. onCreate only forwards
 * to the base class, so the click, toggle and sensor listener methods this class declares are
 * implemented there.
 */
package com.garnelio.call;

import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;

public class CallActiveFragment extends CallActiveFragmentBase implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, SensorEventListener {

    private static final String TAG = "CallActiveFragmentBase";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
