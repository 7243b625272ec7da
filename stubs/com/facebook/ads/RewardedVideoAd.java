// Stand-in for Audience Network's rewarded video (ad services are not rebuilt): a shown ad
// completes, then is closed.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInFullScreenAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        super("rewarded", placementId);
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    AdListener listener() {
        return listener;
    }

    @Override
    void played() {
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }
}
