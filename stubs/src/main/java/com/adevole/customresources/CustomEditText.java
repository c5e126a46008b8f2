// Stand-in for com.adevole.customresources.CustomEditText (adevole custom resources library): a plain android.widget.EditText.
package com.adevole.customresources;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
