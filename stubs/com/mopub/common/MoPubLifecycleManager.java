// Stand-in for MoPub's lifecycle manager: the listeners that hear of the activity's pause and resume.
package com.mopub.common;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MoPubLifecycleManager {
    private static final MoPubLifecycleManager instance = new MoPubLifecycleManager();
    private final Set<LifecycleListener> listeners = new CopyOnWriteArraySet<LifecycleListener>();

    public static MoPubLifecycleManager getInstance(Activity activity) {
        return instance;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    /**
     * Only pause and resume reach listeners here; MoPub relays the other lifecycle events too.
     */
    void onPause(Activity activity) {
        for (LifecycleListener listener : listeners) listener.onPause(activity);
    }

    void onResume(Activity activity) {
        for (LifecycleListener listener : listeners) listener.onResume(activity);
    }
}
