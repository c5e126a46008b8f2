package com.dalrotra.Helper;

import android.view.View;

/**
 * View property helpers for the slide-to-cancel hint in Chat.
 */
public class ViewHelper {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
