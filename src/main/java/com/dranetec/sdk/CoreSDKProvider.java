/*
 * Ties the SDK together. It registers and syncs the device record through NetworkClient, starts
 * and stops TrackingService, and turns locations into events and geotags that it sends to the
 * server. Each getInstance call builds a new provider with its own AccountRepository and
 * NetworkClient and stores it in sInstance, which TrackingService reads when it is created. The
 * service reports back through onTrackingStateChanged and onLocation. mRunning and
 * mLatestLocation, set there, decide the OutageReason that getLatestLocation and geotag return.
 * Requests use shared listeners that only log, except in syncDevice, whose response can start or
 * stop tracking.
 */
package com.dranetec.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.volley.Response;
import com.dranetec.sdk.logger.HTLogger;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.GeoJSONLocation;
import com.dranetec.sdk.models.Geotag;
import com.dranetec.sdk.networking.NetworkClient;
import com.dranetec.sdk.networking.RequestConfig;
import com.dranetec.sdk.permissions.PermissionsActivity;
import com.dranetec.sdk.permissions.blockers.BlockerResolver;
import com.dranetec.sdk.utils.Injector;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's core behind DraneTec: the device record on the server, tracking, locations and geotags.
 */
public class CoreSDKProvider {
    private static final String TAG = "CoreSDKProvider";
    private static final String CHANNEL_ID = "dranetec_tracking";
    /**
     * The same id is used in startForeground and in notify, so applyNotificationConfig replaces
     * the shown notification instead of adding a second one.
     */
    static final int NOTIFICATION_ID = 1001;
    /** The latest provider, which the tracking service reports to. */
    static CoreSDKProvider sInstance;

    private final Context mContext = Injector.INSTANCE.getContext();
    private final AccountRepository mAccountRepository;
    private final NetworkClient mNetworkClient;
    private final TrackingStateObserver mTrackingStateObserver = new TrackingStateObserver();
    /**
     * Default listeners for requests whose reply needs no handling: success and failure are only
     * logged, and only while HTLogger is enabled.
     */
    private final Response.Listener<JsonObject> mResponseListener = response -> HTLogger.d(TAG, "Response " + response);
    private final Response.ErrorListener mErrorListener = error -> HTLogger.e(TAG, "Request failed: " + error);
    private ServiceNotificationConfig mNotificationConfig = new ServiceNotificationConfig("Location tracking", "Tracking is on");
    /**
     * False by default. Until enableMockLocations is called on this provider, onLocation drops
     * mock fixes and getCurrentLocation fails on them.
     */
    private boolean mMockLocationsAllowed;
    private boolean mRunning;
    private Location mLatestLocation;

    private CoreSDKProvider(String publishableKey) {
        mAccountRepository = new AccountRepository(publishableKey);
        mNetworkClient = new NetworkClient(mContext, mAccountRepository.getPublishableKey());
    }

    /**
     * Builds a fresh provider on every call and points sInstance at it. A TrackingService created
     * earlier keeps the provider it read.
     */
    public static CoreSDKProvider getInstance(String publishableKey) {
        sInstance = new CoreSDKProvider(publishableKey);
        return sInstance;
    }

    public AccountRepository getAccountRepository() {
        return mAccountRepository;
    }

    public TrackingStateObserver getTrackingStateObserver() {
        return mTrackingStateObserver;
    }

    /**
     * retries is the network retry count passed to NetworkClient.send. Name and metadata are read
     * from preferences, so the record carries the latest values stored.
     */
    void registerDevice(int retries) {
        DeviceInfo deviceInfo = new DeviceInfo(mAccountRepository.getName(), mAccountRepository.getMetadata());
        mNetworkClient.send(RequestConfig.createRegisterDeviceRequest(TAG, "devices/", mAccountRepository.getDeviceId(),
                deviceInfo, mResponseListener, mErrorListener), retries);
    }

    void syncDevice(String reason) {
        HTLogger.d(TAG, "syncDevice " + reason);
        mNetworkClient.send(RequestConfig.createSyncDeviceRequest(TAG, "devices/" + mAccountRepository.getDeviceId(),
                response -> {
                    JsonElement tracking = response.get("tracking");
                    // Only a JSON boolean acts. A missing, null or non-boolean tracking field
                    // leaves tracking as it is.
                    if (tracking != null && tracking.isJsonPrimitive() && tracking.getAsJsonPrimitive().isBoolean()) {
                        if (tracking.getAsBoolean()) startTracking();
                        else stopTracking();
                    }
                }, mErrorListener), 1);
    }

    void setNameForDevice(String name) {
        // The name is stored first so that the registration below reads and sends it.
        mAccountRepository.setName(name);
        registerDevice(1);
    }

    void setMetadataForDevice(String metadata) {
        mAccountRepository.setMetadata(metadata);
        registerDevice(1);
    }

    /**
     * BlockerResolver reads this flag, with true as its default, to decide whether a missing
     * background permission counts as a blocker.
     */
    void setBackgroundLocationPermissionRequired(boolean required) {
        Injector.INSTANCE.getPreferences().edit().putBoolean(BlockerResolver.BACKGROUND_LOCATION_REQUIRED, required).apply();
    }

    void requestPermissions() {
        List<String> missing = new ArrayList<>();
        // Gathers every permission named by the current blockers. LOCATION_SERVICE_DISABLED names
        // none, so when it is the only blocker the list stays empty and no activity opens.
        for (Blocker blocker : DraneTec.getBlockers()) {
            Collections.addAll(missing, blocker.getPermissions());
        }
        if (!missing.isEmpty()) {
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application Context, not an
            // Activity.
            mContext.startActivity(new Intent(mContext, PermissionsActivity.class)
                    .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    void startTracking() {
        for (Blocker blocker : DraneTec.getBlockers()) {
            // Only a permission blocker stops the start. LOCATION_SERVICE_DISABLED names no
            // permissions, so the service still starts while location services are off.
            if (blocker.getPermissions().length > 0) {
                HTLogger.e(TAG, "Tracking not started: " + blocker);
                return;
            }
        }
        // A foreground-service start obliges the service to call startForeground, which
        // TrackingService.onCreate does.
        mContext.startForegroundService(new Intent(mContext, TrackingService.class));
    }

    void stopTracking() {
        mContext.stopService(new Intent(mContext, TrackingService.class));
    }

    boolean isDraneTecServiceRunning() {
        return mRunning;
    }

    void enableMockLocations() {
        mMockLocationsAllowed = true;
    }

    void applyNotificationConfig(ServiceNotificationConfig config) {
        mNotificationConfig = config;
        // When the service is not running, the config is only stored, and buildNotification
        // applies it on the next start.
        if (mRunning) {
            mContext.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    Notification buildNotification() {
        // The channel is created before each build so that it exists when the first notification
        // posts. IMPORTANCE_LOW shows the notification without sound.
        mContext.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Tracking", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(mContext, CHANNEL_ID)
                .setContentTitle(mNotificationConfig.mTitle)
                .setContentText(mNotificationConfig.mText)
                .setSmallIcon(mNotificationConfig.mSmallIcon)
                .build();
    }

    void onTrackingStateChanged(boolean running) {
        mRunning = running;
        // Clearing the fix on stop keeps an old one from being reported after a restart, because
        // getOutageReason returns null as soon as mLatestLocation is set.
        if (!running) mLatestLocation = null;
        mTrackingStateObserver.onTrackingStateChanged(running);
    }

    void onLocation(Location location) {
        if (isRefusedMock(location)) {
            HTLogger.d(TAG, "Mock location dropped");
            return;
        }
        mLatestLocation = location;
        // Each fix is sent as a one-event list with one network retry. The event time comes from
        // the fix, not from the send.
        mNetworkClient.send(RequestConfig.createRequestConfig(TAG, "events", mAccountRepository.getDeviceId(),
                Collections.singletonList(new Event(toGeoJSON(location), location.getTime())),
                mResponseListener, mErrorListener, Injector.INSTANCE.getGson()), 1);
    }

    Result<Location, OutageReason> getLatestLocation() {
        OutageReason reason = getOutageReason();
        // getOutageReason returns null only when tracking runs and mLatestLocation is set, so
        // Success holds that location.
        return reason == null ? new Result.Success<>(mLatestLocation) : new Result.Failure<>(reason);
    }

    void getCurrentLocation(AsyncResultReceiver<Location, OutageReason> receiver) {
        // No running service is needed. Only a blocker fails the call at once; otherwise one GPS
        // fix is requested and delivered on the main thread.
        OutageReason reason = getBlockerReason();
        if (reason != null) {
            receiver.onFailure(reason);
            return;
        }
        mContext.getSystemService(LocationManager.class).requestSingleUpdate(LocationManager.GPS_PROVIDER, location -> {
            // A refused mock fails with RESTRICTED_MOCK_LOCATION instead of being silently
            // dropped, so the receiver hears back.
            if (isRefusedMock(location)) receiver.onFailure(OutageReason.RESTRICTED_MOCK_LOCATION);
            else receiver.onSuccess(location);
        }, Looper.getMainLooper());
    }

    GeotagResult geotag(Map<String, ?> data, GeoJSONLocation expectedLocation) {
        OutageReason reason = getOutageReason();
        if (reason != null) {
            return new GeotagResult(null, reason);
        }
        // A null reason means mLatestLocation was set, so toGeoJSON gets a fix. The geotag is sent
        // in the background, and the result reports the location that was used.
        Location location = mLatestLocation;
        Geotag geotag = new Geotag(data, toGeoJSON(location), expectedLocation);
        mNetworkClient.send(RequestConfig.createPostCustomEventsRequest(TAG, "geotags", mAccountRepository.getDeviceId(),
                Collections.singletonList(geotag), Injector.INSTANCE.getGson(), mResponseListener, mErrorListener), 1);
        return new GeotagResult(location, null);
    }

    private boolean isRefusedMock(Location location) {
        // Location.isMock flags fixes from a mock provider; only enableMockLocations lets them
        // through.
        return location.isMock() && !mMockLocationsAllowed;
    }

    /** Null while a latest location can be had. */
    private OutageReason getOutageReason() {
        // Order matters: not running wins over everything, and a held fix wins over blockers.
        // Example: running, no fix yet and location services off gives LOCATION_SERVICE_DISABLED;
        // running, no fix and no blockers gives NO_GPS_SIGNAL.
        if (!mRunning) return OutageReason.NOT_TRACKING;
        if (mLatestLocation != null) return null;
        OutageReason reason = getBlockerReason();
        return reason == null ? OutageReason.NO_GPS_SIGNAL : reason;
    }

    private static OutageReason getBlockerReason() {
        Iterator<Blocker> blockers = DraneTec.getBlockers().iterator();
        // Maps the first blocker the set yields to the OutageReason of the same name. valueOf
        // succeeds because each Blocker constant has a namesake in OutageReason.
        return blockers.hasNext() ? OutageReason.valueOf(blockers.next().name()) : null;
    }

    private static GeoJSONLocation toGeoJSON(Location location) {
        // GeoJSON order puts longitude first, then latitude, then altitude.
        return new GeoJSONLocation(location.getLongitude(), location.getLatitude(), location.getAltitude());
    }
}
