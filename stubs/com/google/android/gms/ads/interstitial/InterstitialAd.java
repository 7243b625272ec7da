// Stand-in for Google Mobile Ads' interstitial (ad services are not rebuilt). On the main thread,
// a load fills unless the ad unit id has no unit (the SDK refuses one); a shown ad is dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId.isEmpty() || adUnitId.endsWith("/")) loadCallback.onAdFailedToLoad(new LoadAdError());
                else loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        System.out.println("[admob] interstitial " + adUnitId + " shown");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Throws if no callback was set, though the SDK shows an ad without one.
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
