/*
 * Implements a FrameLayout whose onMeasure measures every child that is not GONE, with its
 * margins. The frame's size is the largest child extent plus padding, raised to the suggested
 * minimum and the foreground's minimum, and the children's measured states are merged in. When
 * either spec is not EXACTLY, and more than one child is match_parent, those children are measured
 * again against the final frame size. If anything in that pass throws, FrameLayout's own measuring
 * is used instead. matchParentChildren is a scratch list that is cleared at the start of each
 * pass.
 */
package com.dalrotra.Helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FrameLayoutFixed extends FrameLayout {

    private final ArrayList<View> matchParentChildren = new ArrayList<>(1);

    public FrameLayoutFixed(Context context) {
        super(context);
    }

    public FrameLayoutFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutFixed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Under AT_MOST a smaller limit clamps the size and sets the too-small flag. Example: desired
     * 500, AT_MOST 300 gives 300 | MEASURED_STATE_TOO_SMALL. UNSPECIFIED keeps the desired size.
     */
    public static int combineMeasuredSize(int size, int measureSpec, int childState) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (mode != MeasureSpec.AT_MOST) {
            // EXACTLY always takes the spec size, whatever size is wanted.
            if (mode == MeasureSpec.EXACTLY) {
                size = specSize;
            }
        } else if (specSize < size) {
            size = specSize | MEASURED_STATE_TOO_SMALL;
        }
        // Only the state byte of childState is merged in.
        return size | (childState & MEASURED_STATE_MASK);
    }

    /**
     * Packs the width state into the top byte and the height state into bits 8 to 15, for the
     * usual non-negative sizes. Example: a height carrying MEASURED_STATE_TOO_SMALL (0x01000000)
     * becomes 0x100 here.
     */
    public final int getChildState(View child) {
        int state = MEASURED_STATE_MASK & child.getMeasuredWidth();
        return ((child.getMeasuredHeight() >> MEASURED_HEIGHT_STATE_SHIFT) & ~0xff) | state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int count = 0;
            int maxWidth = 0;
            int maxHeight = 0;
            int childState = 0;
            // When either dimension is not EXACTLY, a match_parent child's first measurement may
            // not match the frame's final size, so such children are collected for a second pass.
            int measureMatchParentChildren =
                    (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                            && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) ? 0 : 1;
            this.matchParentChildren.clear();
            count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Gone children take no space, but INVISIBLE ones still do.
                if (child.getVisibility() != GONE) {
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    maxWidth = Math.max(maxWidth, (child.getMeasuredWidth()
                            + lp.leftMargin) + lp.rightMargin);
                    maxHeight = Math.max(maxHeight, (child.getMeasuredHeight() + lp.topMargin)
                            + lp.bottomMargin);
                    childState = getChildState(child) | childState;
                    if (measureMatchParentChildren != 0
                            && (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT)) {
                        this.matchParentChildren.add(child);
                    }
                }
            }
            // Width padding is added before the minimum is applied. Height combines both steps in
            // one expression.
            maxWidth += getPaddingLeft() + getPaddingRight();
            maxHeight = Math.max(maxHeight + (getPaddingTop() + getPaddingBottom()),
                    getSuggestedMinimumHeight());
            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
            Drawable foreground = getForeground();
            if (foreground != null) {
                maxHeight = Math.max(maxHeight, foreground.getMinimumHeight());
                maxWidth = Math.max(maxWidth, foreground.getMinimumWidth());
            }
            setMeasuredDimension(combineMeasuredSize(maxWidth, widthMeasureSpec,
                    childState), combineMeasuredSize(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
            count = this.matchParentChildren.size();
            // Re-measure match-parent children against the final frame size
            if (count > 1) {
                for (int i = 0; i < count; i++) {
                    View child = this.matchParentChildren.get(i);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    int childWidthMeasureSpec;
                    if (lp.width == LayoutParams.MATCH_PARENT) {
                        // Example: measured width 400, padding 16 and 16, margins 8 and 8 give an
                        // exact 352.
                        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                                getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - lp.leftMargin
                                - lp.rightMargin,
                                MeasureSpec.EXACTLY);
                    } else {
                        // A dimension that is not match_parent is measured again from the parent's
                        // original spec, less padding and margins.
                        childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                                ((getPaddingLeft() + getPaddingRight()) + lp.leftMargin)
                                        + lp.rightMargin, lp.width);
                    }
                    int childHeightMeasureSpec;
                    if (lp.height == LayoutParams.MATCH_PARENT) {
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                                getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - lp.topMargin
                                - lp.bottomMargin,
                                MeasureSpec.EXACTLY);
                    } else {
                        childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                                ((getPaddingTop() + getPaddingBottom()) + lp.topMargin)
                                        + lp.bottomMargin, lp.height);
                    }
                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
        } catch (Exception ignored) {
            // Fall back to the default measuring if anything goes wrong
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
