package com.dranetec.sdk;

import android.location.Location;

/**
 * A sent geotag with the device location, or the OutageReason why none was sent.
 */
public class GeotagResult {
    private final Location mDeviceLocation;
    private final OutageReason mReason;

    GeotagResult(Location deviceLocation, OutageReason reason) {
        mDeviceLocation = deviceLocation;
        mReason = reason;
    }

    public Location getDeviceLocation() {
        return mDeviceLocation;
    }

    public OutageReason getReason() {
        return mReason;
    }
}
