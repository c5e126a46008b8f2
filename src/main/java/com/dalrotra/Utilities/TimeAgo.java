/*
 * Turns a past timestamp into a short relative label such as "3 min ago", or null when the time
 * cannot be used.
 */
package com.dalrotra.Utilities;

import android.app.Application;
import android.content.Context;

public class TimeAgo extends Application {
    public static String format(long time, Context context) {
        // Values under 10^12 are taken as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms.
        if(time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future times and non-positive values give null, so callers must handle a null label.
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
        if (diff < 60 * 1000) {
            return "just now";
        } else if (diff < 2 * 60 * 1000) {
            return "a min ago";
        } else if (diff < 50 * 60 * 1000) {
            // Integer division floors the result: a gap of 3 min 50 s gives "3 min ago".
            return diff / (60 * 1000) + " min ago";
        } else if (diff < 90 * 60 * 1000) {
            return "an hr ago";
        } else if (diff < 24 * 60 * 60 * 1000) {
            return diff / (60 * 60 * 1000) + " hr ago";
        } else if (diff < 48 * 60 * 60 * 1000) {
            return "yesterday";
        } else {
            // Example: a gap of 73 hours gives "3 days ago".
            return diff / (24 * 60 * 60 * 1000) + " days ago";
        }
    }
}
