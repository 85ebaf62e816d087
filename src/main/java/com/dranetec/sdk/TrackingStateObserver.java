/*
 * Keeps a set of listeners and, when CoreSDKProvider reports a change, calls onTrackingStart or
 * onTrackingStop on each one.
 */
package com.dranetec.sdk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners that hear tracking start and stop.
 */
public class TrackingStateObserver {
    /**
     * Copy-on-write, so a listener may register or unregister listeners during a callback without
     * breaking the loop. Adding the same listener twice keeps one entry.
     */
    private final Set<OnTrackingStateChangeListener> mListeners = new CopyOnWriteArraySet<>();

    public interface OnTrackingStateChangeListener {
        void onTrackingStart();

        void onTrackingStop();
    }

    public void register(OnTrackingStateChangeListener listener) {
        mListeners.add(checked(listener));
    }

    public void unregister(OnTrackingStateChangeListener listener) {
        mListeners.remove(checked(listener));
    }

    void onTrackingStateChanged(boolean started) {
        for (OnTrackingStateChangeListener listener : mListeners) {
            if (started) listener.onTrackingStart();
            else listener.onTrackingStop();
        }
    }

    /**
     * A null listener fails fast with IllegalArgumentException in both register and unregister.
     */
    private static OnTrackingStateChangeListener checked(OnTrackingStateChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        return listener;
    }
}
