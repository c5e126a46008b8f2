// Stand-in for com.github.florent37.camerafragment.widgets.CameraSwitchView (florent37 CameraFragment library): a plain ImageButton whose content description names the camera shown.
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CameraSwitchView extends ImageButton {

    public CameraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayFrontCamera() {
        setContentDescription("front camera");
    }

    public void displayBackCamera() {
        setContentDescription("back camera");
    }
}
