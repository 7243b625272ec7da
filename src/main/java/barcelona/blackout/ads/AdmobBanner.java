/*
 * Wraps one AdMob banner view for an AdManager.Banner entry and, as that view's own AdListener,
 * reports load, failure and click back to AdManager.instance. The constructor links itself into
 * the entry and posts the view's creation and first load to the UI thread. show, hide and destroy
 * post their work there too, and adView is only assigned inside the constructor's runnable. The
 * flag adManager.bannerHidden is shared with the manager: show and hide write it, and onAdLoaded
 * reads it to decide whether a freshly loaded banner becomes visible.
 */
package barcelona.blackout.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Extends AdListener so the banner it creates can pass itself to setAdListener and receive the
 * SDK's callbacks directly.
 */
public class AdmobBanner extends AdListener {

    /**
     * Null until the constructor's UI-thread runnable runs; show and hide use it without a check,
     * destroy with one.
     */
    private AdView adView;
    /**
     * Source of the ad unit prefix and the shared bannerHidden flag; the callbacks below report
     * through AdManager.instance instead.
     */
    AdManager adManager;
    AdManager.Banner mBanner;
    private Activity mUnityPlayerActivity;

    /**
     * As MopubBanner: registers itself on the Banner entry, then adds a hidden AdMob view at the
     * bottom of the screen and loads it. The ad unit id is the AdMob prefix followed by the
     * unit's id.
     */
    public AdmobBanner(AdManager manager, Activity activity, AdManager.Banner banner) {
        mUnityPlayerActivity = activity;
        mBanner = banner;
        mBanner.admobBanner = this;
        adManager = manager;
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(mUnityPlayerActivity);
                // Starts GONE so nothing appears before a load succeeds or while the game has the
                // banner hidden.
                adView.setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Pins the wrap-content banner to the bottom edge, centred horizontally, over the
                // activity's existing content.
                layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
                mUnityPlayerActivity.addContentView(adView, layoutParams);

                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(adManager.admobPrefix + mBanner.id);
                // The view reports to this object, so onAdLoaded, onAdFailedToLoad and onAdClicked
                // below fire for this banner.
                adView.setAdListener(AdmobBanner.this);
                adView.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void show() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag keeps the banner visible after a later onAdLoaded, which
                // checks it first.
                adManager.bannerHidden = false;
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hide() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adManager.bannerHidden = true;
                adView.setVisibility(View.GONE);
            }
        });
    }

    public void destroy() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against destroy running before the constructor's runnable has created the
                // view.
                if (adView != null) {
                    adView.destroy();
                    // After the SDK destroy the view is also detached, so it leaves the content
                    // layout that addContentView put it in.
                    ViewParent parent = adView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(adView);
                    }
                }
            }
        });
    }

    @Override
    public void onAdLoaded() {
        // If hide ran before the load finished, the flag is true and the banner stays GONE while
        // the manager still hears of the load.
        if (!adManager.bannerHidden)
            show();
        AdManager.instance.OnBannerLoaded(mBanner);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        AdManager.instance.OnBannerFailedToLoad(mBanner);
    }

    @Override
    public void onAdClicked() {
        AdManager.instance.OnBannerClicked(mBanner);
    }
}
