/*
 * Loads and shows one AdMob rewarded ad per AdManager.Rewarded entry, reporting each outcome to
 * AdManager.instance. The constructor links itself into the entry and posts a RewardedAd.load to
 * the UI thread. The load callback stores the ad, attaches a full-screen callback for clicks and
 * dismissal, and then reports the load. Show presents the stored ad with a reward listener, so
 * earning the reward and closing the ad arrive as two separate calls.
 */
package barcelona.blackout.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdmobRewarded {

    private Activity mUnityPlayerActivity;
    private AdManager.Rewarded mRewarded;
    /**
     * Null until the load succeeds, and Show dereferences it without a check, so Show needs the
     * load to have succeeded first.
     */
    private RewardedAd rewardedAd;

    /**
     * Registers itself on the Rewarded entry and starts loading at once; the ad unit id is the
     * AdMob prefix followed by the unit's id.
     */
    public AdmobRewarded(Activity activity, AdManager.Rewarded rewarded) {
        mUnityPlayerActivity = activity;
        mRewarded = rewarded;
        mRewarded.admobRewarded = this;
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd.load(mUnityPlayerActivity, AdManager.instance.admobPrefix + mRewarded.id, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // Stored before the callback is attached and before the manager is told,
                        // so a Show triggered by OnRewardedLoaded finds it set.
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                AdManager.instance.OnRewardedClicked(mRewarded);
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // rewardedAd stays set after dismissal; a new load happens only
                                // through a new AdmobRewarded.
                                AdManager.instance.OnRewardedClosed();
                            }
                        });
                        AdManager.instance.OnRewardedLoaded(mRewarded);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On failure rewardedAd keeps its previous value, which is null for a
                        // newly built object.
                        AdManager.instance.OnRewardedFailedToLoad(mRewarded);
                    }
                });
            }
        });
    }

    public void Show() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reward listener fires only when the SDK grants the reward; a player who
                // closes early produces OnRewardedClosed without OnRewardeCompleted.
                rewardedAd.show(mUnityPlayerActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        AdManager.instance.OnRewardeCompleted();
                    }
                });
            }
        });
    }
}
