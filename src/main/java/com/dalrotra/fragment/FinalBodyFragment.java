/*
 * Shows a summary of body measurements as five text labels beside a male or female body picture.
 * The values come from the fragment arguments as ready-made strings and are shown unchanged. With
 * no arguments, every label is left empty. The picture depends only on the gender stored in
 * UserPrefs.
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

public class FinalBodyFragment extends Fragment {

    ImageView bodyImage;
    CustomTextView heightText,weightText,chestText,waistText,hipText;
    /**
     * Each starts as "", so a missing Bundle or missing key shows an empty label rather than null.
     */
    String height ="",weight="",chest="",waist="",hip="",gender;

    public FinalBodyFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_final_body, container, false);
        bodyImage = (ImageView) view.findViewById(R.id.body);
        heightText = (CustomTextView) view.findViewById(R.id.height_value);
        weightText = (CustomTextView) view.findViewById(R.id.weight_value);
        chestText = (CustomTextView) view.findViewById(R.id.chest_value);
        waistText = (CustomTextView)view.findViewById(R.id.waist_value);
        hipText = (CustomTextView)view.findViewById(R.id.hip_value);

        Bundle bundle = getArguments();
        if (bundle != null) {
            gender = bundle.getString("gender","");
            height = bundle.getString("height","");
            weight = bundle.getString("weight","");
            chest = bundle.getString("chest","");
            waist = bundle.getString("waist","");
            hip = bundle.getString("hip","");

        }

        // Overwrites any gender read from the bundle, so the image follows UserPrefs alone.
        gender = UserPrefs.getInstance(getContext()).getGender();

        Drawable drawable;
        // Only "male" picks the male body; any other stored value picks the female body.
        if(gender.equals("male")){
            drawable = getContext().getResources().getDrawable(R.drawable.male_body);

        }else{
            drawable = getContext().getResources().getDrawable(R.drawable.female_body);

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

        // Set as given, with no parsing or unit added; e.g. a chest argument of "38 Inch" appears
        // as "38 Inch".
        heightText.setText(height);
        weightText.setText(weight);
        chestText.setText(chest);
        waistText.setText(waist);
        hipText.setText(hip);


        return view;
    }

}
