// Stand-in for the AppLovin SDK (ad services are not rebuilt): starting it only prints.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
        System.out.println("[applovin] initialized");
    }
}
