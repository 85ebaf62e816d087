/*
 * Builds a fresh EnumSet of blockers on each call. It checks the fine location permission, then
 * the background permission on Android 10 and later when the preference flag asks for it, then
 * whether location services are on. The set iterates in declaration order, so
 * LOCATION_PERMISSION_DENIED comes first when present.
 */
package com.dranetec.sdk.permissions.blockers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.dranetec.sdk.Blocker;
import com.dranetec.sdk.utils.Injector;

import java.util.EnumSet;
import java.util.Set;

/**
 * Finds the blockers that hold now, from the application Context and the SDK's preferences.
 */
public class BlockerResolver {
    public static final String BACKGROUND_LOCATION_REQUIRED = "background_location_required";
    private final Context mContext = Injector.INSTANCE.getContext();

    public Set<Blocker> getBlockers() {
        Set<Blocker> blockers = EnumSet.noneOf(Blocker.class);
        // Only ACCESS_FINE_LOCATION is checked, so granting coarse location alone leaves this
        // blocker in place.
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            blockers.add(Blocker.LOCATION_PERMISSION_DENIED);
        }
        // Android has no separate background permission before version 10. The flag defaults to
        // true, so this check runs until the flag is set to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Injector.INSTANCE.getPreferences().getBoolean(BACKGROUND_LOCATION_REQUIRED, true)
                && !isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            blockers.add(Blocker.BACKGROUND_LOCATION_DENIED);
        }
        if (!mContext.getSystemService(LocationManager.class).isLocationEnabled()) {
            blockers.add(Blocker.LOCATION_SERVICE_DISABLED);
        }
        return blockers;
    }

    private boolean isGranted(String permission) {
        return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
