/*
 * Lets the user pick a body weight in kilograms on a discrete seek bar, beside a body image chosen
 * by gender. onCreateView binds the views, picks the drawable and restores a saved weight from
 * UserPrefs. onViewCreated then hooks the bar. Every change runs through updateValue, which keeps
 * the label, bubble, bar position and the public weightValue string in agreement.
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

public class WeightFragment extends Fragment {
	DiscreteSeekBar seekBar;
	CustomTextView valueText;
	ImageView bodyImage;
	/**
	 * Holds the label text, for example "70 Kg", and is empty until a stored weight is restored or
	 * the bar moves.
	 */
	public String weightValue = "";
	String gender;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_weight, container, false);

		seekBar = (DiscreteSeekBar) v.findViewById(R.id.discreteSeekBar);
		valueText = (CustomTextView) v.findViewById(R.id.weight_value);
		bodyImage = (ImageView) v.findViewById(R.id.body);
		Bundle bundle = getArguments();
		// A bundle missing the "gender" key defaults to "male"; UserPrefs supplies the gender only
		// when there are no arguments.
		if (bundle != null)
			gender = bundle.getString("gender", "male");
		else
            gender = UserPrefs.getInstance(getContext()).getGender();
		Drawable d;
		// Anything but exactly "male" selects the female body drawable.
		if (gender.equals("male"))
			d = getContext().getResources()
					.getDrawable(R.drawable.male_body);
		else
			d = getContext().getResources()
					.getDrawable(R.drawable.female_body);
		// The chosen drawable is Glide's placeholder for the image view; on an exception the
		// request is repeated with fitCenter and a 600 by 400 override.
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

		if (!UserPrefs.getInstance(getContext()).getWeight().isEmpty()) {
			String iValue = UserPrefs.getInstance(getContext()).getWeight();
			// The stored text is split on spaces and its first token parsed, so "70 Kg" gives 70;
			// a non-numeric first token makes parseInt throw.
			int val = Integer.parseInt(iValue.split(" ")[0]);
			updateValue(val);
		}
		return v;
	}

	/**
	 * For 70 the label reads "70 Kg", the bubble "70", weightValue takes the label text and the
	 * bar is set to 70.
	 */
	private void updateValue(int value) {
		valueText.setText(value + " Kg");
		seekBar.setIndicatorFormatter("" + value);
		weightValue = valueText.getText().toString();
		seekBar.setProgress(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Taken after onCreateView's restore, so weightValue already matches the label before any
		// drag.
		weightValue = valueText.getText().toString();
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
