/*
 * Wraps one MoPub interstitial for an AdManager.Interstitial record. The constructor links itself
 * into the record, then posts creation and loading to the UI thread. Show displays the ad only
 * when it is ready, and otherwise asks AdManager to schedule another attempt. Listener callbacks
 * pass load, failure, click and dismissal back to AdManager.instance.
 */
package barcelona.blackout.ads;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MopubInterstitial implements MoPubInterstitial.InterstitialAdListener {

    private AdManager.Interstitial adManagerInterstitial;

    private MoPubInterstitial mInterstitial;
    /**
     * This initializer runs before the constructor body and reads
     * AdManager.instance.unityActivity, so that instance must already be set.
     */
    private Activity unityActivity = AdManager.instance.unityActivity;

    public MopubInterstitial(AdManager.Interstitial interstitial) {

        adManagerInterstitial = interstitial;
        adManagerInterstitial.mopubInterstitial = this;
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitial = new MoPubInterstitial(unityActivity, adManagerInterstitial.id);
                mInterstitial.setInterstitialAdListener(MopubInterstitial.this);
                mInterstitial.load();
            }
        });
    }

    public void Show() {
        // A not-ready ad is not shown; scheduling is left to the manager.
        if (!mInterstitial.isReady()) {
            AdManager.instance.ScheduleInterstitial();
            return;
        }
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitial.show();
            }
        });
    }

    /**
     * Runs on the calling thread and clears the reference, so later calls do nothing.
     */
    public void Destroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        AdManager.instance.OnInterstitialLoaded(adManagerInterstitial);
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        AdManager.instance.OnInterstitialFailedToLoad(adManagerInterstitial);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        AdManager.instance.OnInterstitialClicked(adManagerInterstitial);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        // Dismissal reports to the manager without passing the record.
        AdManager.instance.OnInterstitialClosed();
    }
}
