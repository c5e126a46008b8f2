// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics kit): logs go to android.util.Log; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private final boolean disabled;

    public Crashlytics() {
        this(false);
    }

    private Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    /** Writes the message to logcat, as the real kit does besides keeping it for crash reports. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
