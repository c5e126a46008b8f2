// Stand-in for com.adevole.customresources.CustomButton (adevole custom resources library): a plain android.widget.Button.
package com.adevole.customresources;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
