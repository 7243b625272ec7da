/*
 * Wraps one MoPub banner view placed over the Unity activity's content, centered at the bottom and
 * pushed in by any display cutout safe insets. The constructor posts creation and a single load to
 * the UI thread, with auto-refresh off. show and hide switch visibility and the bannerHidden flag
 * shared through AdManager. Load, failure and click callbacks go to AdManager.instance, which
 * decides what happens next. All view work goes through runOnUiThread, so moPubView is set only
 * once the construction runnable has run.
 */
package barcelona.blackout.ads;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MopubBanner implements MoPubView.BannerAdListener {

    //Banner variables
    private MoPubView moPubView;
    /**
     * Holds the bannerHidden flag that show, hide, onBannerLoaded and updatePosition read and
     * write.
     */
    AdManager adManager;
    AdManager.Banner mBanner;
    private Activity mUnityPlayerActivity;


    /**
     * The wrapper links itself into the banner record before the view exists, so the record can
     * reach it straight away.
     */
    public MopubBanner(AdManager manager, Activity activity, AdManager.Banner banner) {
        mUnityPlayerActivity = activity;
        mBanner = banner;
        mBanner.mopubBanner = this;
        adManager = manager;
        //Create a banner
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Size is picked from the screen width in dp, for example 800 px at density 2.0
                // gives 400 dp and HEIGHT_50, while 1536 px at 2.0 gives 768 dp and HEIGHT_90.
                MoPubView.MoPubAdSize bannerAdSize = MoPubView.MoPubAdSize.HEIGHT_50;
                if (GetDpWidth() >= 728)
                    bannerAdSize = MoPubView.MoPubAdSize.HEIGHT_90;

                moPubView = new MoPubView(mUnityPlayerActivity);
                moPubView.setBackgroundColor(Color.WHITE);
                // The view starts GONE so nothing appears until a load succeeds and show makes it
                // visible.
                moPubView.setVisibility(View.GONE);
                // Layout params are computed now from the current cutout; show recomputes them
                // through updatePosition.
                mUnityPlayerActivity.addContentView(moPubView, getLayoutParams());

                moPubView.setAdUnitId(mBanner.id);
                moPubView.setAdSize(bannerAdSize);
                moPubView.setBannerAdListener(MopubBanner.this);
                // Disable auto-refresh.
                moPubView.setAutorefreshEnabled(false);

                moPubView.loadAd();
            }
        });
    }

    public void show() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adManager.bannerHidden = false;
                moPubView.setVisibility(View.VISIBLE);
                updatePosition();
            }
        });
    }

    public void hide() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adManager.bannerHidden = true;
                moPubView.setVisibility(View.GONE);
            }
        });
    }

    public void destroy() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (moPubView != null) {
                    moPubView.destroy();
                    ViewParent parent = moPubView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(moPubView);
                    }
                }
            }
        });
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        // A freshly loaded banner is shown only if hide has not set bannerHidden, and the manager
        // is told about the load either way.
        if (!adManager.bannerHidden)
            show();
        AdManager.instance.OnBannerLoaded(mBanner);
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        AdManager.instance.OnBannerFailedToLoad(mBanner);
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        AdManager.instance.OnBannerClicked(mBanner);
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        // After a collapse the manager is asked to schedule another banner, passing 20000.
        AdManager.instance.ScheduleBanner(20000);
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // CENTER combined with BOTTOM centers the banner horizontally at the bottom edge.
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM ;
        // Each margin equals a cutout safe inset, so the banner stays clear of the notch area.
        Insets insets = getSafeInsets();
        layoutParams.bottomMargin = insets.bottom;
        layoutParams.rightMargin = insets.right;
        layoutParams.leftMargin = insets.left;
        layoutParams.topMargin = insets.top;
        return layoutParams;
    }

    /**
     * Only a banner that exists and is not flagged hidden is repositioned. show calls this already
     * on the UI thread, where runOnUiThread runs the block at once.
     */
    private void updatePosition() {
        if (moPubView != null && !adManager.bannerHidden)
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = MopubBanner.this.getLayoutParams();
                    moPubView.setLayoutParams(layoutParams);
                }
            });
    }

    private class Insets {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
    }

    /**
     * All four values stay 0 below Android 9, or when the window, the root insets or the cutout is
     * missing. Root insets are null while the decor view is not attached.
     */
    private Insets getSafeInsets() {
        Insets insets = new Insets();
        //safe insets are only available from android 9
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return insets;

        //get root window insets
        Window window = mUnityPlayerActivity.getWindow();
        if (window == null)
            return insets;

        View decorView = window.getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets == null)
            return insets;

        //get cutout insets
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null)
            return insets;

        //update insets variable
        insets.top = displayCutout.getSafeInsetTop();
        insets.left = displayCutout.getSafeInsetLeft();
        insets.bottom = displayCutout.getSafeInsetBottom();
        insets.right = displayCutout.getSafeInsetRight();

        return insets;
    }

    float GetDpWidth() {
        Resources resources = mUnityPlayerActivity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Width in dp, for example 1080 px at density 2.625 gives about 411.4 dp.
        return metrics.widthPixels / metrics.density;
    }
}
