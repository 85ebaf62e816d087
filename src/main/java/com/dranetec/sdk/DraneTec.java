package com.dranetec.sdk;

import android.location.Location;

import com.dranetec.sdk.logger.HTLogger;
import com.dranetec.sdk.logger.HtLog;
import com.dranetec.sdk.logger.HtLogJava;
import com.dranetec.sdk.models.GeoJSONLocation;
import com.dranetec.sdk.permissions.blockers.BlockerResolverFactory;
import com.dranetec.sdk.utils.Injector;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * DraneTec - SDK that provides easy interface to track Android devices.
 * <p>
 * Main DraneTec use cases are-
 * <ul>
 * <li>Start/Stop tracking.</li>
 * <li>Set device name and metadata</li>
 * <li>Tracking state updates using {@link TrackingStateObserver} callback interface.</li>
 * </ul>
 * </p>
 */
@SuppressWarnings("WeakerAccess, unused")
public class DraneTec {

    private static final String TAG = "DraneTec";
    private static final String EMPTY_OBJECT = "{}";
    private static String sAccountKey;
    private static DraneTec sInstance;
    /**
     * A dedicated lock object, so outside code synchronizing on the class cannot contend with
     * instance creation.
     */
    private static final Object sInstanceGuard = new Object();
    /**
     * Public and final, so the provider is fixed for the life of this instance.
     */
    public final CoreSDKProvider mSdkProvider;

    /**
     * Call this method to enable debug logging for further API calls.
     * This method is for debugging purpose only. End user should not enable
     * logging for production build.
     */
    public static void enableDebugLogging() {
        HTLogger.i(TAG, "enableDebugLogging");
        // Both logger flags are switched, since each logging path checks its own flag. Setting
        // only one would leave the other silent.
        HTLogger.isLoggingDisabled = false;
        HtLog.INSTANCE.setLoggingEnabled(true);
    }

    /**
     * <b>Configures and returns DraneTec instance for further API calls.</b>
     * <p>
     * A new instance is created on the first call or when {@param publishableKey} differs
     * from the one used in the last call; otherwise the existing instance is reused.
     * The device is synced on every call.
     * <p/>
     * <b>WARNING:</b> you will not receive any useful info until user permission granted,
     * e.g. current location. Please see {@link DraneTec#requestPermissionsIfNecessary()} for
     * more info.
     *
     * @param publishableKey your Publishable Key
     *                       <p>
     *                       throws {@link IllegalArgumentException} - in case the key provided is null or empty.
     * @see DraneTec#requestPermissionsIfNecessary()
     */
    public static DraneTec getInstance(final String publishableKey) throws IllegalArgumentException {
        // Rejected before any shared state is touched, so a null or empty key never becomes the
        // stored account key.
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new IllegalArgumentException("Valid publishable key must be provided");
        }

        // Tested and read under the lock, so a caller never gets the instance built for another
        // key. A different key replaces the instance, and callers still holding the old one keep
        // using it.
        final DraneTec instance;
        synchronized (sInstanceGuard) {
            // Two threads racing with the same new key build only one instance.
            if (sInstance == null || !publishableKey.equals(sAccountKey)) {
                sInstance = new DraneTec(publishableKey);
                sAccountKey = publishableKey;
            }
            instance = sInstance;
        }
        // Runs on every call, including when the existing instance is reused, not only after
        // creation.
        instance.mSdkProvider.syncDevice("get_instance");

        return instance;
    }


    /*================================================================================
     * public methods
     *================================================================================*/

    /**
     * Add data for geotag
     * <p>
     * @param data  geotag data as HashMap object
     * <p>
     * If data is null or empty, an error entry is sent as the geotag data instead.
     */
    public GeotagResult addGeotag(Map<String, ?> data) {
        return addGeotag(data, null);
    }

    /**
     * Add data for geotag with expected location
     * <p>
     * @param data  geotag data as HashMap object
     * @param expectedLocation accurate location at which geotag is added
     * <p>
     * If data is null or empty, an error entry is sent as the geotag data instead.
     */
    public GeotagResult addGeotag(Map<String, ?> data, Location expectedLocation) {
        if (data == null || data.isEmpty()) {
            // Null or empty input still produces a geotag, carrying a single-entry immutable map
            // with the error text instead of caller data.
            data = Collections.singletonMap("error", "Cannot create geotag with null or empty data");
        }
        HTLogger.i(TAG, "addGeotag");

        // Only longitude, latitude and altitude are kept, in the GeoJSON order with longitude
        // first. Accuracy, time and other Location fields are dropped, and a null location yields
        // a null GeoJSON location.
        GeoJSONLocation geoJSONLocation = expectedLocation == null ? null :
                new GeoJSONLocation(expectedLocation.getLongitude(),
                        expectedLocation.getLatitude(),
                        expectedLocation.getAltitude());
        return mSdkProvider.geotag(data, geoJSONLocation);
    }

    /**
     * <b>Use Requires Requesting Permissions Option.</b>
     * <p>
     * If you're app targets Android 6.0 (API level 23) or higher, you must request Location
     * permissions at run time.
     * <p>
     * <b>WARNING</b> SDK will not show any location tracking result until permission is granted.
     *
     * @return - DraneTec instance
     */
    public DraneTec requestPermissionsIfNecessary() {
        HTLogger.i(TAG, "requestPermissionsIfNecessary");
        // checks if permissions granted and requests if not
        mSdkProvider.requestPermissions();
        return this;
    }

    /**
     * Starts tracking.
     *
     * @return {@link DraneTec} - SDK instance for further action chaining.
     * @see #requestPermissionsIfNecessary()
     */
    public DraneTec start() {
        HTLogger.i(TAG, "start");
        mSdkProvider.startTracking();
        return this;
    }

    /**
     * Stops tracking.
     *
     * @return {@link DraneTec} - SDK instance for further action chaining.
     * @see #requestPermissionsIfNecessary()
     * @see #start()
     */
    public DraneTec stop() {
        HTLogger.i(TAG, "stop");
        mSdkProvider.stopTracking();
        return this;
    }

    /**
     * @return Unique identifier of current device.
     */
    public String getDeviceID() {
        HTLogger.i(TAG, "getDeviceID");
        return mSdkProvider.getAccountRepository().getDeviceId();
    }

    /**
     * @return true if SDK is running, false otherwise
     */
    public boolean isRunning() {
        HTLogger.i(TAG, "isRunning");
        return mSdkProvider.isDraneTecServiceRunning();
    }

    /**
     * Allows mock locations to be used for this device.
     *
     * @return this DraneTec instance
     */
    public DraneTec allowMockLocations() {
        HTLogger.i(TAG, "allowMockLocations");
        mSdkProvider.enableMockLocations();
        return this;
    }

    /**
     * By default app require background location permission, to avoid this requirement user should
     * call this method ,before requesting permission
     * @param required whether background location permission is required
     * @return DraneTec instance
     */
    public DraneTec backgroundTrackingRequirement(final boolean required) {
        HTLogger.i(TAG, "backgroundTrackingRequirement");
        mSdkProvider.setBackgroundLocationPermissionRequired(required);
        return this;
    }


    /**
     * Sets the configuration of the tracking notification. Null is ignored.
     * <p>
     * <b>NOTE:</b> On some versions of Android it's possible that notification can be no shown by OS.
     *
     * @param notificationConfig - serviceNotificationConfig to be shown
     * @return DraneTec instance
     */
    public DraneTec setTrackingNotificationConfig(ServiceNotificationConfig notificationConfig) {
        // A null config is skipped without logging, and the previous config stays in effect.
        if(notificationConfig != null) {
            HTLogger.d(TAG, "setTrackingNotificationConfig " + notificationConfig);
            mSdkProvider.applyNotificationConfig(notificationConfig);
        }
        return this;
    }


    /**
     * Sets specified name to current device. Null is stored as an empty name.
     *
     * @param name  device name
     * @return DraneTec instance
     */
    public DraneTec setDeviceName(String name) {
        HTLogger.i(TAG, "setDeviceName " + (name == null? "null" : name));
        // The provider never receives null, and the log line shows "null" so a null name can be
        // told apart from an empty one.
        mSdkProvider.setNameForDevice(name == null? "" : name);
        return this;
    }

    /**
     * Sets specified metadata to current device, serialized as JSON.
     *
     * @param metadata  device metadata as HashMap object
     * @return DraneTec instance
     */
    public DraneTec setDeviceMetadata(Map<String, Object> metadata) {
        HTLogger.i(TAG, "setDeviceMetadata " + metadata);
        if(metadata == null) {
            // Null metadata is sent as the empty JSON object, never as null.
            mSdkProvider.setMetadataForDevice(EMPTY_OBJECT);
        } else {
            final String data;
            try {
                // Any serialization failure is caught here, not only a Gson-specific one.
                data = Injector.INSTANCE.getGson().toJson(metadata);
            } catch (Exception ex) {
                // On failure the metadata is replaced by an object holding only the exception
                // message. For example, a message "boom" gives {"error":"boom"}. The early return
                // keeps the failed data from also being sent.
                final JsonObject errorMsg = new JsonObject();
                errorMsg.addProperty("error", ex.getMessage());
                mSdkProvider.setMetadataForDevice(errorMsg.toString());
                return this;
            }
            mSdkProvider.setMetadataForDevice(data);
        }
        return this;
    }

    /**
     * Adds an observer to the set of observers for this object.
     * <p>
     * {@link #removeTrackingListener(TrackingStateObserver.OnTrackingStateChangeListener)}
     * should be called to prevent already destroyed objects stay in memory.
     *
     * @param trackingListener observer that will receive tracking state changes.
     */
    @SuppressWarnings("unused")
    public DraneTec addTrackingListener(TrackingStateObserver.OnTrackingStateChangeListener
                                                  trackingListener) throws IllegalArgumentException {
        HTLogger.i(TAG, "addTrackingListener");
        mSdkProvider.getTrackingStateObserver().register(trackingListener);
        return this;
    }

    /**
     * Deletes an observer from the set of observers of this object.
     *
     * @param trackingListener observer that should be removed.
     */
    @SuppressWarnings("unused")
    public DraneTec removeTrackingListener(TrackingStateObserver.OnTrackingStateChangeListener
                                                     trackingListener) throws IllegalArgumentException {
        HTLogger.i(TAG, "removeTrackingListener");
        mSdkProvider.getTrackingStateObserver().unregister(trackingListener);
        return this;
    }

    /**
     * Syncs current device in order to get up-to-date settings.
     */
    public DraneTec syncDeviceSettings() {
        HTLogger.i(TAG, "syncDeviceSettings");
        mSdkProvider.syncDevice("user_call");
        return this;
    }

    /**
     * Checks if latest location is available
     *
     * @return Success if latest location is available otherwise Failure with OutageReason
     */
    public Result<Location, OutageReason> getLatestLocation() {
        return mSdkProvider.getLatestLocation();
    }

    /**
     * Gets current location and delivers it to the given receiver
     */
    public void getCurrentLocation(AsyncResultReceiver<Location, OutageReason> locationReceiver) {
        mSdkProvider.getCurrentLocation(locationReceiver);
    }

    /**
     * @return current set of blockers.
     */
    public static Set<Blocker> getBlockers() {
        // Static, so blockers can be read before any instance or key exists.
        return BlockerResolverFactory.getResolver().getBlockers();
    }

    /*================================================================================
     * private methods
     *================================================================================*/

    private DraneTec(final String publishableKey) {
        HtLogJava.d("creating SDK instance", getClass());
        // The provider is looked up by the same key the instance is cached under.
        mSdkProvider = CoreSDKProvider.getInstance(publishableKey);
        // Registration happens once per constructed instance, so only on the first call or after a
        // key change.
        mSdkProvider.registerDevice(10);
    }

}
