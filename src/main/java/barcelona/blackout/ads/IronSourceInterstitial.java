/*
 * Loads and shows ironSource demand-only interstitials through one static listener and a static
 * field holding the last requested entry. Request records the entry on the calling thread, then on
 * the UI thread installs the listener and loads the entry's id as the instance id. The listener
 * maps readiness, load failure, close, show failure and click onto AdManager.instance calls. Show
 * checks readiness for the stored entry's id before presenting, otherwise it asks the manager to
 * schedule the next interstitial.
 */
package barcelona.blackout.ads;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;

/**
 * The demand-only interstitial that AdManager.InitializeIronSource starts; the instance id is the
 * unit's id, and callbacks report back to the manager entry last requested.
 */
public class IronSourceInterstitial {

    /**
     * Null until the first Request; the listener and Show both read it, so one Request replaces
     * the entry for both.
     */
    private static AdManager.Interstitial mInterstitial;

    /**
     * One listener for the whole process; it ignores the instanceId argument and reports through
     * mInterstitial.
     */
    private static final ISDemandOnlyInterstitialListener listener = new ISDemandOnlyInterstitialListener() {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            AdManager.instance.OnInterstitialLoaded(mInterstitial);
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
            AdManager.instance.OnInterstitialFailedToLoad(mInterstitial);
        }

        @Override
        public void onInterstitialAdOpened(String instanceId) {
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            AdManager.instance.OnInterstitialClosed();
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
            // A failed show is reported as a close, so the manager carries on just as it does
            // after a dismissal.
            AdManager.instance.OnInterstitialClosed();
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            AdManager.instance.OnInterstitialClicked(mInterstitial);
        }
    };

    public static void Request(final AdManager.Interstitial interstitial) {
        // Set before the load is posted, so a callback for this load already finds the new entry.
        mInterstitial = interstitial;
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same listener object is installed again on every Request.
                IronSource.setISDemandOnlyInterstitialListener(listener);
                IronSource.loadISDemandOnlyInterstitial(AdManager.instance.unityActivity, interstitial.id);
            }
        });
    }

    public static void Show() {
        // Readiness is asked for the stored entry's id, which is the id last passed to
        // loadISDemandOnlyInterstitial.
        if (mInterstitial == null || !IronSource.isISDemandOnlyInterstitialReady(mInterstitial.id)) {
            AdManager.instance.ScheduleInterstitial();
            return;
        }
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IronSource.showISDemandOnlyInterstitial(mInterstitial.id);
            }
        });
    }
}
