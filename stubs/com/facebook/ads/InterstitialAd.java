// Stand-in for Audience Network's interstitial (ad services are not rebuilt): a shown ad is
// displayed, then dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInFullScreenAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        super("interstitial", placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    AdListener listener() {
        return listener;
    }

    @Override
    void played() {
        listener.onInterstitialDisplayed(this);
        listener.onInterstitialDismissed(this);
    }
}
