/*
 * Builds the forgot-login form from its layout. It prefills the host field with the "host"
 * argument when arguments are present and leaves the email and extension fields empty. All three
 * fields are public, so hosting code can read what the user typed.
 */
package com.lanralin.snapmobileandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class ForgotLoginFragment extends Fragment {
    public EditText hostEdit;
    public EditText userEdit;
    public EditText loginEdit;
    /**
     * Stays empty when no arguments were passed.
     */
    private String host = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null) {
            host = getArguments().getString("host");
        }

        View view = inflater.inflate(R.layout.fragment_forgot_login, container, false);
        hostEdit = view.findViewById(R.id.forgot_login_host_id);
        loginEdit = view.findViewById(R.id.forgot_login_email);
        userEdit = view.findViewById(R.id.forgot_login_extension);
        hostEdit.setText(host);

        return view;
    }
}
