// Stand-in for Facebook's app events: prints each event instead of sending it to Facebook.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        System.out.println("[facebook] event " + eventName);
    }
}
