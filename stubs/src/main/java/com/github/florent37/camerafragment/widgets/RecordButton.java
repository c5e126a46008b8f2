// Stand-in for com.github.florent37.camerafragment.widgets.RecordButton (florent37 CameraFragment library): a plain ImageButton whose content description names the record state shown.
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RecordButton extends ImageButton {

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayVideoRecordStateReady() {
        setContentDescription("video ready");
    }

    public void displayVideoRecordStateInProgress() {
        setContentDescription("video in progress");
    }

    public void displayPhotoState() {
        setContentDescription("photo");
    }
}
