package com.dranetec.sdk;

import android.Manifest;

/**
 * What stops tracking. A permission blocker names the permissions that lift it.
 */
public enum Blocker {
    LOCATION_PERMISSION_DENIED(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    BACKGROUND_LOCATION_DENIED(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
    LOCATION_SERVICE_DISABLED;

    private final String[] mPermissions;

    Blocker(String... permissions) {
        mPermissions = permissions;
    }

    public String[] getPermissions() {
        return mPermissions;
    }
}
