// Stand-in for MoPub's start listener.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
