// Stand-in for AppLovin MAX's interstitial (ad services are not rebuilt). On the main thread, a
// load fills unless the ad unit id is empty; a shown ad is displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd implements MaxAd {
    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fills without any network request, unlike AppLovin MAX, which has to fetch an ad.
     */
    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = !adUnitId.isEmpty();
                if (ready) listener.onAdLoaded(MaxInterstitialAd.this);
                else listener.onAdLoadFailed(adUnitId, 204);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        System.out.println("[applovin] interstitial " + adUnitId + " shown");
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(MaxInterstitialAd.this);
                listener.onAdHidden(MaxInterstitialAd.this);
            }
        });
    }
}
