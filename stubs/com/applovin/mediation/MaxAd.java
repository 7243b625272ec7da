// Stand-in for AppLovin MAX's ad, as its listener gets it.
package com.applovin.mediation;

public interface MaxAd {
}
