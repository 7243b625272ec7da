// Stand-in for Audience Network's rewarded video (ad services are not rebuilt). On the main
// thread, a load fills unless the placement id is empty; a shown ad completes, then is closed; a
// destroyed ad reports nothing more.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                loaded = !placementId.isEmpty();
                if (loaded) listener.onAdLoaded(RewardedVideoAd.this);
                else listener.onError(RewardedVideoAd.this, new AdError());
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        System.out.println("[audience network] rewarded " + placementId + " shown");
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
