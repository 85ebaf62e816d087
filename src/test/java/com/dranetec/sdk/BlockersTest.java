/*
 * Robolectric tests of blockers and permission requests through DraneTec. The test app starts with
 * no permissions granted and with location services on.
 */
package com.dranetec.sdk;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.dranetec.sdk.permissions.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockersTest extends SdkTestBase {

    @Test
    public void blockersFollowPermissionsRequirementAndLocation() {
        // With nothing granted, both permission blockers appear. Location services start on, so
        // LOCATION_SERVICE_DISABLED is absent.
        assertEquals(EnumSet.of(Blocker.LOCATION_PERMISSION_DENIED, Blocker.BACKGROUND_LOCATION_DENIED), DraneTec.getBlockers());
        shadowOf(mApp).grantPermissions(ACCESS_FINE_LOCATION);
        // Fine location alone lifts the first blocker, because only that permission is checked for
        // it.
        assertEquals(EnumSet.of(Blocker.BACKGROUND_LOCATION_DENIED), DraneTec.getBlockers());
        DraneTec.getInstance(mKey).backgroundTrackingRequirement(false);
        // Turning the background requirement off drops the last blocker, even though the
        // background permission is still missing.
        assertTrue(DraneTec.getBlockers().isEmpty());
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // Switching location services off adds the one blocker that names no permissions.
        assertEquals(EnumSet.of(Blocker.LOCATION_SERVICE_DISABLED), DraneTec.getBlockers());
    }

    @Test
    public void requestPermissionsOpensActivityOnlyWhileMissing() {
        DraneTec draneTec = DraneTec.getInstance(mKey).requestPermissionsIfNecessary();
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        // The activity receives the permissions of every blocker in blocker order: fine and coarse
        // from LOCATION_PERMISSION_DENIED, then background.
        assertEquals(List.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Any answer, even an empty one, finishes the activity.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        shadowOf(mApp).clearNextStartedActivities();

        shadowOf(mApp).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        draneTec.requestPermissionsIfNecessary();
        // With all three permissions granted and location services on, there are no blockers, so
        // no activity starts.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
