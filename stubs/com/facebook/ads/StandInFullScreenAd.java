// What the Audience Network stand-ins for full-screen ads share: on the main thread, a load fills
// unless the placement id is empty; a shown ad plays out; a destroyed ad reports nothing more.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class StandInFullScreenAd implements Ad {
    private final String kind;
    private final String placementId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded;
    private boolean destroyed;

    StandInFullScreenAd(String kind, String placementId) {
        this.kind = kind;
        this.placementId = placementId;
    }

    abstract AdListener listener();

    /** What the ad's listener hears once it is shown. */
    abstract void played();

    /**
     * Fills without any network request, unlike Audience Network, which has to fetch an ad.
     */
    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                loaded = !placementId.isEmpty();
                if (loaded) listener().onAdLoaded(StandInFullScreenAd.this);
                else listener().onError(StandInFullScreenAd.this, new AdError());
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        System.out.println("[audience network] " + kind + " " + placementId + " shown");
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) played();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
