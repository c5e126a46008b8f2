// Stand-in for org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (discrete-seekbar library): a plain
// integer slider drawn as a track and a thumb. Layout attributes dsb_min, dsb_max, dsb_value are read by name.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private int min = 0;
    private int max = 100;
    private int value = 0;
    private String indicatorFormatter;
    private OnProgressChangeListener listener;
    private boolean dragging;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        int start = 0;
        // Only attributes written on the view's own tag are scanned, matched by name whatever
        // their namespace, so dsb_min, dsb_max and dsb_value coming from a style or theme are
        // ignored, unlike the library, which reads them as styled attributes.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("dsb_min".equals(name)) {
                    min = attrs.getAttributeIntValue(i, min);
                } else if ("dsb_max".equals(name)) {
                    max = attrs.getAttributeIntValue(i, max);
                } else if ("dsb_value".equals(name)) {
                    start = attrs.getAttributeIntValue(i, start);
                }
            }
        }
        if (max < min) {
            max = min;
        }
        value = clamp(start);
        // Colors are fixed here, whereas the library takes track, progress and indicator colors
        // from layout attributes.
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(0xFF009688);
        progressPaint.setStrokeWidth(4 * density);
        textPaint.setColor(0xFF009688);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
        setClickable(true);
    }

    private int clamp(int progress) {
        return Math.max(min, Math.min(max, progress));
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        progress = clamp(progress);
        if (progress != value) {
            value = progress;
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
        invalidate();
    }

    public int getProgress() {
        return value;
    }

    /** The bubble text shown while dragging: String.format(formatter, value), as the real bar does. */
    public void setIndicatorFormatter(String formatter) {
        indicatorFormatter = formatter;
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return Math.max(trackLeft(), getWidth() - getPaddingRight() - thumbRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (200 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (48 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.6f;
        float x = max == min ? left : left + (right - left) * (value - min) / (float) (max - min);
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, progressPaint);
        canvas.drawCircle(x, y, dragging ? thumbRadius() * 1.5f : thumbRadius(), progressPaint);
        if (dragging) {
            // While dragging, the value is drawn as plain text above an enlarged thumb, where the
            // library shows it in a floating indicator bubble.
            String text = indicatorFormatter == null ? String.valueOf(value) : String.format(indicatorFormatter, value);
            canvas.drawText(text, x, y - thumbRadius() * 2.5f, textPaint);
        }
    }

    private void trackTo(float x) {
        float left = trackLeft();
        float right = trackRight();
        float fraction = right > left ? (x - left) / (right - left) : 0f;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(min + Math.round(fraction * (max - min)), true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    trackTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTo(event.getX());
                    }
                    dragging = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
