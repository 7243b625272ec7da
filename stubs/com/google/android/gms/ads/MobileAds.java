// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): starting it only prints.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
        System.out.println("[admob] initialized");
    }
}
