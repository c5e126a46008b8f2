// Stand-in for com.github.florent37.camerafragment.widgets.CameraSettingsView (florent37 CameraFragment library): a plain ImageButton.
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CameraSettingsView extends ImageButton {

    public CameraSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
