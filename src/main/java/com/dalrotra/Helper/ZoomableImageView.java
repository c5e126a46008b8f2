/*
 * Sends every touch to a ScaleGestureDetector whose listener multiplies a running scale by each
 * step's scale factor, clamps it to between 1 and 4, and applies it as the view's scaleX and
 * scaleY about the gesture's focus point. The scale is kept in a field, so successive pinches
 * build on one another.
 */
package com.dalrotra.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that the user can pinch to zoom (between 1x and 4x).
 */
public class ZoomableImageView extends ImageView {

    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Worked example: scale 3 with factor 1.5 gives 4.5, clamped to 4; scale 1 with
                // factor 0.8 gives 0.8, raised back to 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 4f));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims every event, so the view keeps receiving each gesture; nothing
        // here moves the image except the pivot.
        return true;
    }
}
