// Stand-in for Google Mobile Ads' reward, as the reward listener gets it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
