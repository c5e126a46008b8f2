// Stand-in for com.adevole.customresources.CustomTextView (adevole custom resources library): a plain android.widget.TextView.
package com.adevole.customresources;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
