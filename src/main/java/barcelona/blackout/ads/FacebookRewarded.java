/*
 * Requests and shows Audience Network rewarded videos, keeping the current RewardedVideoAd in a
 * static field that Request, Show and Destroy share. Request builds and loads a new ad on the UI
 * thread of the activity it is given, with a listener that forwards error, load, click, completion
 * and close to AdManager.instance. Show instead posts to AdManager.instance.unityActivity and
 * presents the ad only once it reports loaded, otherwise it asks the manager to schedule the next
 * rewarded ad. Destroy releases the ad.
 */
package barcelona.blackout.ads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

/**
 * Holds the latest Audience Network rewarded video; callbacks report back to the manager entry it
 * was requested for.
 */
public class FacebookRewarded {

    /**
     * Null before the first Request and after Destroy; a new Request replaces the previous ad
     * without destroying it.
     */
    private static RewardedVideoAd rewardedVideoAd;

    public static void Request(final Activity activity, final AdManager.Rewarded rewarded) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedVideoAd = new RewardedVideoAd(activity, rewarded.id);
                rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Every error this listener receives is reported to the manager as a
                        // failed load.
                        AdManager.instance.OnRewardedFailedToLoad(rewarded);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        AdManager.instance.OnRewardedLoaded(rewarded);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        AdManager.instance.OnRewardedClicked(rewarded);
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    // Completion and close are separate callbacks, so the manager hears of the
                    // reward apart from the close.
                    @Override
                    public void onRewardedVideoCompleted() {
                        AdManager.instance.OnRewardeCompleted();
                    }

                    @Override
                    public void onRewardedVideoClosed() {
                        AdManager.instance.OnRewardedClosed();
                    }
                });
                rewardedVideoAd.loadAd();
            }
        });
    }

    public static void Show() {
        if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded()) {
            // Rewarded ads fall back to ScheduleRewarded, the rewarded counterpart of the
            // interstitial fallback.
            AdManager.instance.ScheduleRewarded();
            return;
        }
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedVideoAd.show();
            }
        });
    }

    /**
     * Called every round; cleared so a second Destroy does nothing.
     */
    public static void Destroy() {
        if (rewardedVideoAd != null) {
            // The video is destroyed before the field is cleared, so Show afterwards goes to
            // ScheduleRewarded.
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }
}
