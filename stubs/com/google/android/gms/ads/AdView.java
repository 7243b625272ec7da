// Stand-in for Google Mobile Ads' banner view (ad services are not rebuilt): a grey bar that, on
// the main thread, loads unless its ad unit id has no unit (the SDK refuses one), and reports a
// click when it is clicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdClicked();
            }
        });
    }

    /**
     * Ignored in this stub; Google Mobile Ads refuses to load when no size was set.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId.isEmpty() || adUnitId.endsWith("/")) listener.onAdFailedToLoad(new LoadAdError());
                else listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
    }
}
