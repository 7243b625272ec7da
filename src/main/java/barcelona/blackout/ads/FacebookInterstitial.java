/*
 * Requests and shows Audience Network interstitials, keeping the current InterstitialAd in a
 * static field that Request, Show and Destroy share. Each Request builds a new ad on the UI thread
 * for the entry's id, attaches a listener that forwards dismissal, errors, load and click to
 * AdManager.instance, and loads it. Show presents the ad only once it reports loaded, otherwise it
 * asks the manager to schedule the next interstitial. Destroy releases the ad and clears the
 * field.
 */
package barcelona.blackout.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Holds the latest Audience Network interstitial; callbacks report back to the manager entry it
 * was requested for.
 */
public class FacebookInterstitial {

    /**
     * Null before the first Request and after Destroy; each Request assigns a new ad without
     * destroying the one it replaces.
     */
    private static InterstitialAd interstitialAd;

    public static void Request(final AdManager.Interstitial interstitial) {
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The entry's id is used as the placement id as it stands, with no prefix added.
                interstitialAd = new InterstitialAd(AdManager.instance.unityActivity, interstitial.id);
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        AdManager.instance.OnInterstitialClosed();
                    }

                    // Every error this listener receives is reported to the manager as a failed
                    // load.
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        AdManager.instance.OnInterstitialFailedToLoad(interstitial);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        AdManager.instance.OnInterstitialLoaded(interstitial);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        AdManager.instance.OnInterstitialClicked(interstitial);
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                // Loading runs on the UI thread right after the listener is attached, so no
                // callback is missed.
                interstitialAd.loadAd();
            }
        });
    }

    public static void Show() {
        // Without an ad or with one still loading, the manager is asked to schedule another
        // interstitial rather than show.
        if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
            AdManager.instance.ScheduleInterstitial();
            return;
        }
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.show();
            }
        });
    }

    /**
     * Called every round; cleared so a second Destroy does nothing.
     */
    public static void Destroy() {
        if (interstitialAd != null) {
            // The SDK object is released before the reference is dropped, so nothing keeps it
            // after this call.
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
