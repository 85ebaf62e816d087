/*
 * Robolectric tests of the SDK's tracking flow against the local TrackingServer. Each test starts
 * with location permissions granted and waits until the server holds a device record for the SDK's
 * device ID. Tests then start the service by hand, feed fake fixes through the shadow
 * LocationManager, and check both the SDK's answers and what reached the server. The class is
 * itself the tracking listener and the one-shot location receiver, and it records every callback
 * in mHeard in the order heard.
 */
package com.dranetec.sdk;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends SdkTestBase
        implements TrackingStateObserver.OnTrackingStateChangeListener, AsyncResultReceiver<Location, OutageReason> {
    /**
     * Callback log holding "start"/"stop" strings, latitudes as Double and OutageReason values;
     * tests compare it as a whole list.
     */
    private final List<Object> mHeard = new ArrayList<>();
    private DraneTec mDraneTec;

    @Before
    public void setUpSdk() throws Exception {
        shadowOf(mApp).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        mDraneTec = DraneTec.getInstance(mKey);
        // The server creates device records only on a PATCH to devices/<id>, so this waits until
        // that request from the SDK has arrived.
        idleUntil(() -> mServer.devices.containsKey(mDraneTec.getDeviceID()));
    }

    public void onTrackingStart() {
        mHeard.add("start");
    }

    public void onTrackingStop() {
        mHeard.add("stop");
    }

    public void onSuccess(Location result) {
        mHeard.add(result.getLatitude());
    }

    public void onFailure(OutageReason reason) {
        mHeard.add(reason);
    }

    /** Runs the service that start() asked Android for. */
    private ServiceController<TrackingService> start() {
        mDraneTec.start();
        // Robolectric only records the start request, so the service is built from that intent,
        // created and given one start command (flags 0, startId 1) by hand.
        return Robolectric.buildService(TrackingService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
    }

    private static Location location(double latitude, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setMock(mock);
        return location;
    }

    private void simulate(double latitude, boolean mock) {
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(location(latitude, mock));
        // Idling runs the listener callbacks queued on the main looper before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object latest() {
        Result<Location, OutageReason> result = mDraneTec.getLatestLocation();
        // Flattens the result so tests compare one value: the latitude on success, else the
        // OutageReason.
        return result instanceof Result.Success ? ((Result.Success<Location, OutageReason>) result).getValue().getLatitude()
                : ((Result.Failure<Location, OutageReason>) result).getReason();
    }

    private static double latitude(JsonElement item, String member) {
        // Index 1 because GeoJSON coordinates are ordered [longitude, latitude].
        return item.getAsJsonObject().getAsJsonObject(member).getAsJsonArray("coordinates").get(1).getAsDouble();
    }

    @Test
    public void trackingSendsLocationsUntilStopped() throws Exception {
        mDraneTec.addTrackingListener(this);
        ServiceController<TrackingService> service = start();
        assertTrue(mDraneTec.isRunning());
        simulate(1, true);
        // While mock fixes are not allowed, a mock fix yields NO_GPS_SIGNAL instead of its
        // latitude.
        assertEquals(OutageReason.NO_GPS_SIGNAL, latest());
        simulate(52.5, false);
        assertEquals(52.5, latest());
        // Events reach the server asynchronously; this waits for the first one carrying this
        // device_id.
        idleUntil(() -> mServer.events.containsKey(mDraneTec.getDeviceID()));
        JsonObject event = mServer.events.get(mDraneTec.getDeviceID()).get(0).getAsJsonObject();
        assertTrue(event.getAsJsonObject("source").has("sdk_version"));
        assertEquals(52.5, latitude(event, "location"), 0);
        mDraneTec.allowMockLocations();
        simulate(2, true);
        // After allowMockLocations, the same kind of mock fix becomes the latest location.
        assertEquals(2.0, latest());

        mDraneTec.stop();
        service.destroy();
        // Only the tracking listener was registered here, so no latitudes or reasons may appear
        // between start and stop.
        assertEquals(List.of("start", "stop"), mHeard);
        assertFalse(mDraneTec.isRunning());
        assertEquals(OutageReason.NOT_TRACKING, latest());
    }

    @Test
    public void geotagsAreSentOnlyWhileTracking() throws Exception {
        // Before start(), addGeotag fails with NOT_TRACKING.
        assertEquals(OutageReason.NOT_TRACKING, mDraneTec.addGeotag(Collections.singletonMap("stop", "Depot")).getReason());
        start();
        simulate(52.5, false);
        // The passed location (52.6) is sent as expected_location, while the device location
        // reported back is the latest tracked fix (52.5).
        GeotagResult result = mDraneTec.addGeotag(Collections.singletonMap("stop", "Depot"), location(52.6, false));
        assertEquals(52.5, result.getDeviceLocation().getLatitude(), 0);
        String deviceId = mDraneTec.getDeviceID();
        idleUntil(() -> mServer.geotags.containsKey(deviceId));
        JsonElement geotag = mServer.geotags.get(deviceId).get(0);
        assertEquals("Depot", geotag.getAsJsonObject().getAsJsonObject("data").get("stop").getAsString());
        assertEquals(52.6, latitude(geotag, "expected_location"), 0);
        assertEquals(52.5, latitude(geotag, "location"), 0);
        // Null data still succeeds with no reason, and the server then gets a second geotag whose
        // data holds an error member.
        assertNull(mDraneTec.addGeotag(null).getReason());
        idleUntil(() -> mServer.geotags.get(deviceId).size() == 2);
        assertTrue(mServer.geotags.get(deviceId).get(1).getAsJsonObject().getAsJsonObject("data").has("error"));
    }

    @Test
    public void currentLocationDeliversFix() throws Exception {
        mDraneTec.getCurrentLocation(this);
        simulate(48.1, false);
        // The test itself is the receiver, so a list of exactly [48.1] also shows that no failure
        // was heard before the fix.
        assertEquals(List.of(48.1), mHeard);
    }

    @Test
    public void notificationShowsConfigTitle() {
        start();
        mDraneTec.setTrackingNotificationConfig(new ServiceNotificationConfig("Shift 3", "On the road"));
        // Looks up the foreground notification by the SDK's id and reads its title extra, which
        // must follow the config set after the service started.
        assertEquals("Shift 3", shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(CoreSDKProvider.NOTIFICATION_ID).extras.getString("android.title"));
    }

    @Test
    public void syncWithTrackingTrueStartsTracking() throws Exception {
        // Edits the stored record in place, so the next GET devices/<id> answers with tracking set
        // to true.
        mServer.devices.get(mDraneTec.getDeviceID()).addProperty("tracking", true);
        mDraneTec.syncDeviceSettings();
        // Passes once the SDK has asked Android to start the tracking service.
        idleUntil(() -> shadowOf(mApp).getNextStartedService() != null);
    }
}
