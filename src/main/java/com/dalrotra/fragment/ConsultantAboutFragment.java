/*
 * Shows a consultant's "about" text, taken from the fragment arguments, in one text view once the
 * view exists.
 */
package com.dalrotra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.R;

public class ConsultantAboutFragment extends Fragment {

    CustomTextView aboutText;
    String about ="";

    public ConsultantAboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consul_about, container, false);
        aboutText = (CustomTextView) view.findViewById(R.id.consultant_about);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be set: without a Bundle, getArguments() returns null and this call
        // throws. A missing "about" key gives null text.
        about = getArguments().getString("about");
        aboutText.setText(about);
    }
}
