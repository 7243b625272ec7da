package barcelona.blackout.ads;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

/**
 * Keeps no state; the SDK itself records whether it has started, so repeated calls are harmless.
 */
public class AudienceNetworkInitializeHelper {

    /**
     * Starts the Audience Network SDK once; later calls find it started and do nothing.
     */
    public static void initialize(Context context) {
        if (!AudienceNetworkAds.isInitialized(context))
            AudienceNetworkAds.initialize(context);
    }
}
