// Stand-in for com.github.florent37.camerafragment.widgets.FlashSwitchView (florent37 CameraFragment library): a plain ImageButton whose content description names the flash mode shown.
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FlashSwitchView extends ImageButton {

    public FlashSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayFlashAuto() {
        setContentDescription("flash auto");
    }

    public void displayFlashOn() {
        setContentDescription("flash on");
    }

    public void displayFlashOff() {
        setContentDescription("flash off");
    }
}
