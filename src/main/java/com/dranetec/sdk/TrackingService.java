/*
 * CoreSDKProvider.startTracking starts this service and stopTracking stops it. onCreate posts the
 * foreground notification, asks for GPS updates on the main looper with no minimum time or
 * distance, and reports the start. onDestroy undoes both steps in reverse order.
 */
package com.dranetec.sdk;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

/**
 * The foreground tracking service: while it runs it shows the notification and hands each GPS
 * location to the SDK.
 */
public class TrackingService extends Service implements LocationListener {
    private CoreSDKProvider mProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the provider that getInstance made last. Later getInstance calls do not reach a
        // service that is already running.
        mProvider = CoreSDKProvider.sInstance;
        startForeground(CoreSDKProvider.NOTIFICATION_ID, mProvider.buildNotification());
        getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
                Looper.getMainLooper());
        mProvider.onTrackingStateChanged(true);
    }

    @Override
    public void onDestroy() {
        // Updates are removed before the stop is reported, so no fix reaches the provider after
        // its latest location has been cleared.
        getSystemService(LocationManager.class).removeUpdates(this);
        mProvider.onTrackingStateChanged(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        mProvider.onLocation(location);
    }
}
