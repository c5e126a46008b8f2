/*
 * Lets the user pick a height on a discrete slider whose progress counts inches above 60, shown as
 * feet and inches beside a gender-specific body picture. formatHeight turns progress into text
 * such as 5'10". parseHeightProgress reverses that, so a height saved in UserPrefs in this form
 * puts the slider back where it was. onCreateView restores any saved height. onViewCreated then
 * sends every slider move through updateValue, which refreshes the label, the indicator and
 * selectedValue.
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

import java.math.BigDecimal;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class HeightFragment extends Fragment {

    DiscreteSeekBar seekBar;
    CustomTextView valueText;
    ImageView bodyImage;
    String gender;
    public String selectedValue="";

    public HeightFragment() {

    }

    // progress 0 stands for 60 inches
    private int toProgress(float inch) {
        // Takes total inches. For example, 72 gives 72 - 60 = 12.
        return (int) inch - 60;
    }

    /**
     * Float.toString comes first, so the BigDecimal holds the float's short decimal text (5.1, not
     * its binary expansion) before rounding half-up to the given number of places.
     */
    public static BigDecimal roundDecimal(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP);
    }



    /**
     * A string without a ' mark gives progress 0, which is 60 inches. Otherwise the feet before '
     * and the inches after it (" dropped) give ft*12 + in, so 5'10" is 70 inches.
     */
    private int parseHeightProgress(String string){
        int progress = 0;
        if(string.contains("'")){
            // Only the first two parts of the split are used; e.g. "5'10\"" splits into "5" and
            // "10\"", and dropping the " leaves "10".
            float height = Integer.parseInt(string.split("'")[0]) * 12 + Integer.parseInt(string.split("'")[1].replace("\"",""));
            progress = toProgress(height);
        }

        return  progress;
    }

    private void updateValue(int progress) {

        // selectedValue copies the label, so it holds the same feet-and-inches text.
        valueText.setText(formatHeight(progress));
        seekBar.setIndicatorFormatter(valueText.getText().toString().replace("''",""));
        selectedValue  = valueText.getText().toString();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_height, container, false);
        seekBar = (DiscreteSeekBar) view.findViewById(R.id.discreteSeekBar);
        valueText = (CustomTextView) view.findViewById(R.id.height_value);
        bodyImage = (ImageView) view.findViewById(R.id.body);




        Bundle bundle = getArguments();
        if (bundle != null) {
            gender = bundle.getString("gender", "male");
        }else{
            gender = UserPrefs.getInstance(getContext()).getGender();
        }

        Drawable drawable;
        if(gender.equals("male")){
            drawable = getContext().getDrawable(R.drawable.male_body);

        }else{
            drawable = getContext().getDrawable(R.drawable.female_body);
        }

        try {
            Glide.with(getActivity())
                    .load("")
                    .placeholder(drawable)
                    .into(bodyImage);
        } catch (Exception e) {

            Glide.with(getActivity())
                    .load("")
                    .override(600, 400)
                    .placeholder(drawable)
                    .into(bodyImage);
        }

        if (!UserPrefs.getInstance(getContext()).getHeight().isEmpty()) {
            int progress = parseHeightProgress(UserPrefs.getInstance(getContext()).getHeight());
            // The bar is set first and its progress is then read back, so the label shows the
            // value the bar actually holds.
            seekBar.setProgress(progress);
            updateValue(seekBar.getProgress());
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

    // formats the slider position as feet'inches"
    public String formatHeight(int progress) {


        // Adding 60 turns progress into total inches; e.g. progress 10 is 70 inches, which gives
        // inch 10 and ft 5.
        int inch = (progress + 60) % 12;
        int ft = (progress + 60) / 12;


        // Joining the parts as text builds a decimal: "5.10" parses to 5.1, which loses the
        // trailing zero.
        float f = Float.parseFloat(ft + "." + inch);


        // Inches 10 and 11 need two places to get their digits back: roundDecimal(5.1, 2) gives
        // 5.10, so the result is 5'10". For 3 inches, 5.3 with one place gives 5'3".
        String measurement = String.valueOf(inch < 10 ? roundDecimal(f, 1) : roundDecimal(f, 2));
        return measurement.split("[.]")[0] + "'" + measurement.split("[.]")[1] + "\"";
    }

}
