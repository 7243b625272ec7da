// Stand-in for the ironSource SDK in demand-only mode (ad services are not rebuilt). It prints its
// setup and the activity's pause and resume; on the main thread, an interstitial instance loads
// unless its id is empty, and a shown one is opened, then closed.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;

import java.util.HashSet;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL
    }

    private static final Set<String> ready = new HashSet<String>();
    private static ISDemandOnlyInterstitialListener listener;

    public static void setMediationType(String mediationType) {
        System.out.println("[ironsource] mediation type " + mediationType);
    }

    public static void setUserId(String userId) {
        System.out.println("[ironsource] user id " + userId);
    }

    /**
     * Only prints: the app key and ad units start nothing, unlike the SDK, which starts its
     * mediation here.
     */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        System.out.println("[ironsource] initialized with key " + appKey);
    }

    public static void setConsent(boolean consent) {
        System.out.println("[ironsource] consent " + consent);
    }

    public static void onPause(Activity activity) {
        System.out.println("[ironsource] onPause");
    }

    public static void onResume(Activity activity) {
        System.out.println("[ironsource] onResume");
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, final String instanceId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instanceId.isEmpty()) {
                    listener.onInterstitialAdLoadFailed(instanceId, new IronSourceError());
                    return;
                }
                ready.add(instanceId);
                listener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return ready.contains(instanceId);
    }

    /**
     * Shows even an id that was never made ready and never calls onInterstitialAdShowFailed, where
     * the SDK reports such a show as failed.
     */
    public static void showISDemandOnlyInterstitial(final String instanceId) {
        ready.remove(instanceId);
        System.out.println("[ironsource] interstitial " + instanceId + " shown");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdOpened(instanceId);
                listener.onInterstitialAdClosed(instanceId);
            }
        });
    }
}
