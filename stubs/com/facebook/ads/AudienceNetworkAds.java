// Stand-in for the Audience Network SDK (ad services are not rebuilt): starting it only prints.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
        System.out.println("[audience network] initialized");
    }
}
