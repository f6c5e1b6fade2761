/*
 * Inflates the forgot-password form and prefills its host and login fields from the "host" and
 * "login" fragment arguments, leaving both blank when no arguments were given. Both fields are
 * public, so the caller can read the entered values afterwards.
 */
package com.lanralin.snapmobileandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class ForgotPasswordFragment extends Fragment {
    public EditText hostEdit;
    public EditText loginEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String host = "";
        String login = "";
        if (getArguments() != null) {
            host = getArguments().getString("host");
            login = getArguments().getString("login");
        }

        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        hostEdit = view.findViewById(R.id.forgot_password_host_id);
        loginEdit =  view.findViewById(R.id.forgot_password_login_name);
        hostEdit.setText(host);
        loginEdit.setText(login);

        return view;
    }
}
