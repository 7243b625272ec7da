/*
 * Requests and shows AppLovin MAX interstitials, keeping the current MaxInterstitialAd in a static
 * field that Request and Show share. Each Request builds a new ad object on the UI thread for the
 * entry's id. It attaches a listener that forwards load, failure, hide, click and display failure
 * to AdManager.instance, then starts the load. Show presents the ad only when it reports ready,
 * otherwise it asks the manager to schedule the next interstitial.
 */
package barcelona.blackout.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * Holds the latest AppLovin interstitial; callbacks report back to the manager entry it was
 * requested for.
 */
public class AppLovinInterstitial {

    /**
     * Replaced by every Request, so Show always works on the most recently requested unit.
     */
    private static MaxInterstitialAd interstitialAd;

    public static void Request(final AdManager.Interstitial interstitial) {
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The entry's id is used as the unit id as it stands, with no prefix added.
                interstitialAd = new MaxInterstitialAd(interstitial.id, AdManager.instance.unityActivity);
                interstitialAd.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        AdManager.instance.OnInterstitialLoaded(interstitial);
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, int errorCode) {
                        AdManager.instance.OnInterstitialFailedToLoad(interstitial);
                    }

                    // Display is not reported; the manager hears of the ad only once it is hidden
                    // or fails to display.
                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        AdManager.instance.OnInterstitialClosed();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        AdManager.instance.OnInterstitialClicked(interstitial);
                    }

                    // A failed display is reported as a close, so the manager carries on just as
                    // it does after a dismissal.
                    @Override
                    public void onAdDisplayFailed(MaxAd ad, int errorCode) {
                        AdManager.instance.OnInterstitialClosed();
                    }
                });
                interstitialAd.loadAd();
            }
        });
    }

    public static void Show() {
        // Null before the first Request; isReady is false while the load is still running or after
        // it failed.
        if (interstitialAd == null || !interstitialAd.isReady()) {
            AdManager.instance.ScheduleInterstitial();
            return;
        }
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.showAd();
            }
        });
    }
}
