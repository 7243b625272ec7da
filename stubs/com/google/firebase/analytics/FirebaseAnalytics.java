// Stand-in for Firebase Analytics: prints what it is given instead of sending it to Firebase.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        // Gives a new object each call, unlike Firebase, which returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setUserId(String id) {
        System.out.println("[firebase] user id " + id);
    }

    public void setUserProperty(String name, String value) {
        System.out.println("[firebase] user property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        System.out.println("[firebase] event " + name + " " + params);
    }
}
