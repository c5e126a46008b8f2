/*
 * Lets the user pick a waist size in inches on a discrete seek bar, beside a body image chosen by
 * gender. onCreateView binds the views, picks the drawable and restores a saved waist from
 * UserPrefs. onViewCreated then attaches the bar listener. Every change goes through updateValue,
 * which keeps the label, the bar bubble, the bar position and the public waistValue string in
 * step.
 */
package com.dalrotra.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adevole.customresources.CustomTextView;
import com.bumptech.glide.Glide;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class WaistFragment extends Fragment {
	DiscreteSeekBar seekBar;
	CustomTextView valueText;
	ImageView bodyImage;
	/**
	 * Mirrors the label text, for example "32 Inch", and stays empty until a saved waist is
	 * restored or the bar moves.
	 */
	public String waistValue = "";
	String gender;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_waist, container, false);

		seekBar = (DiscreteSeekBar) v.findViewById(R.id.discreteSeekBar);
		valueText = (CustomTextView) v.findViewById(R.id.waist_value);
		bodyImage = (ImageView) v.findViewById(R.id.body);
		Bundle bundle = getArguments();
		// Arguments win: a bundle without a "gender" key falls back to "male", and the stored
		// gender is used only when there are no arguments at all.
		if (bundle != null)
			gender = bundle.getString("gender", "male");
		else
			gender = UserPrefs.getInstance(getContext()).getGender();
		Drawable d;
		// Any gender other than exactly "male" gets the female drawable.
		if (gender.equals("male"))
			d = getContext().getResources()
					.getDrawable(R.drawable.m_waist);
		else
			d = getContext().getResources()
					.getDrawable(R.drawable.f_waist);
		// The gender drawable goes to Glide as the placeholder; if that request throws, it is
		// retried with fitCenter and a 600 by 400 override.
		try {
			Glide.with(getActivity())
					.load("").placeholder(d)
					.into(bodyImage);
		} catch (Exception e) {
			Glide.with(getActivity())
					.load("")
					.fitCenter()
					.override(600, 400).placeholder(d)
					.into(bodyImage);
		}

		if (!UserPrefs.getInstance(getContext()).getWaist().isEmpty()) {
			String iValue = UserPrefs.getInstance(getContext()).getWaist();
			// Only the first space-separated token is parsed, so "32 Inch" restores 32; a first
			// token that is not an integer makes parseInt throw.
			int val = Integer.parseInt(iValue.split(" ")[0]);
			updateValue(val);
		}
		return v;
	}

	/**
	 * For 32 the label becomes "32 Inch", the bubble shows "32", waistValue copies the label and
	 * the bar moves to 32.
	 */
	private void updateValue(int value) {
		valueText.setText(value + " Inch");
		seekBar.setIndicatorFormatter("" + value);
		waistValue = valueText.getText().toString();
		seekBar.setProgress(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Reads the label after any restore in onCreateView, so waistValue matches the screen
		// before the user touches the bar.
		waistValue = valueText.getText().toString();
		seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar DiscreteSeekBar) {
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar DiscreteSeekBar) {
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar DiscreteSeekBar,
					int progress, boolean fromUser) {
				updateValue(progress);
			}
		});

	}

}
