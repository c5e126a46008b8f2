/*
 * Lets the user pick a chest measurement in whole inches on a discrete slider beside a
 * gender-specific body picture. onCreateView binds the views and picks the picture from the
 * "gender" argument, or from UserPrefs when there are no arguments. It then restores a saved
 * value. onViewCreated hooks the slider so each move goes through updateValue, which keeps the
 * label, the slider indicator and selectedValue in step.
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

public class ChestFragment extends Fragment {

    DiscreteSeekBar seekBar;
    CustomTextView valueText;
    CustomTextView titleText;
    ImageView bodyImage;
    String gender;
    /**
     * Mirrors the label text; refreshed by every updateValue and once more from the label in
     * onViewCreated.
     */
    public String selectedValue="";

    private void updateValue(int progress) {

        valueText.setText(String.valueOf(progress) + " "+"Inch");
        seekBar.setIndicatorFormatter(String.valueOf(progress));
        // Reading back the label gives the "N Inch" form, the same form the saved UserPrefs chest
        // value is parsed from below.
        selectedValue  = valueText.getText().toString();
        seekBar.setProgress(progress);


    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chest, container, false);
        seekBar = (DiscreteSeekBar)view.findViewById(R.id.discreteSeekBar);
        valueText = (CustomTextView) view.findViewById(R.id.chest_value);
        titleText = (CustomTextView) view.findViewById(R.id.chest_text);
        bodyImage = (ImageView) view.findViewById(R.id.body);


        Bundle bundle = getArguments();
        if (bundle != null) {
            gender = bundle.getString("gender", "male");
        }else{
            gender = UserPrefs.getInstance(getContext()).getGender();
        }

        Drawable drawable;
        // Only the exact string "male" picks the male chest image; any other value gets the bust
        // image.
        if(gender.equals("male")){
            drawable = getContext().getResources().getDrawable(R.drawable.m_chest);

        }else{
            drawable = getContext().getResources().getDrawable(R.drawable.f_bust);
        }

        try {
            Glide.with(getActivity())
                    .load("")
                    .placeholder(drawable)
                    .into(bodyImage);
        } catch (Exception e) {

            Glide.with(getActivity())
                    .load("")
                    .fitCenter()
                    .override(600,400)
                    .placeholder(drawable)
                    .into(bodyImage);
        }

        // The saved chest is expected as "number unit", e.g. "38 Inch": splitting on the space
        // gives "38", which parseInt turns into 38 for updateValue to put on the label and slider.
        if(!UserPrefs.getInstance(getContext()).getChest().isEmpty()){
            int chest = Integer.parseInt(UserPrefs.getInstance(getContext()).getChest().split(" ")[0]);
            updateValue(chest);

        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectedValue = valueText.getText().toString();
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                updateValue(progress);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }




}
