package com.dranetec.sdk;

/**
 * Why no location can be had. A blocker gives the reason of the same name.
 */
public enum OutageReason {
    NOT_TRACKING,
    LOCATION_PERMISSION_DENIED,
    BACKGROUND_LOCATION_DENIED,
    LOCATION_SERVICE_DISABLED,
    NO_GPS_SIGNAL,
    RESTRICTED_MOCK_LOCATION
}
