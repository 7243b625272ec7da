/*
 * Loads AdMob interstitials through the static InterstitialAd.load and keeps the loaded ad in a
 * static field that Request and Show share. Request posts the load to the UI thread. On success it
 * attaches a full-screen callback that forwards clicks and dismissal to AdManager.instance, then
 * reports the load. Show presents the stored ad, or without one asks the manager to schedule the
 * next interstitial.
 */
package barcelona.blackout.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds at most one loaded AdMob interstitial; callbacks report back to the manager entry it was
 * requested for.
 */
public class AdmobInterstitial {

    /**
     * Static, so one ad for the whole process: a newer successful load replaces an older one, and
     * dismissal sets it back to null.
     */
    private static InterstitialAd mInterstitial;

    public static void Request(final AdManager.Interstitial interstitial) {
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The unit id is AdManager's AdMob prefix followed by the entry's id; each Request
                // starts a fresh load.
                InterstitialAd.load(AdManager.instance.unityActivity, AdManager.instance.admobPrefix + interstitial.id, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitial = interstitialAd;
                        mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // The entry captured by this Request is the one reported, even if
                                // a later Request has started since.
                                AdManager.instance.OnInterstitialClicked(interstitial);
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Cleared before the manager hears of the close, so a Show without
                                // a new load goes to ScheduleInterstitial.
                                mInterstitial = null;
                                AdManager.instance.OnInterstitialClosed();
                            }
                        });
                        // The callback is attached before the manager is told, so a Show it
                        // triggers right away already has dismissal handled.
                        AdManager.instance.OnInterstitialLoaded(interstitial);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // The field is left as it was on failure, so an earlier unshown ad can
                        // still be presented by Show.
                        AdManager.instance.OnInterstitialFailedToLoad(interstitial);
                    }
                });
            }
        });
    }

    public static void Show() {
        // As MopubInterstitial: an ad that is not there starts the next round instead.
        if (mInterstitial == null) {
            AdManager.instance.ScheduleInterstitial();
            return;
        }
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is read again here on the UI thread; the null check above ran on the
                // caller's thread.
                mInterstitial.show(AdManager.instance.unityActivity);
            }
        });
    }
}
