/*
 * Gson body for a geotag. recorded_at is stamped when the object is built, not when the fix was
 * taken. A null expected location is left out because default Gson skips null fields.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.util.Map;

/**
 * Host data tagged with the device location and, if given, the expected location.
 */
public class Geotag {
    private final Map<String, ?> data;
    private final GeoJSONLocation location;
    @SerializedName("expected_location")
    private final GeoJSONLocation expectedLocation;
    @SerializedName("recorded_at")
    private final String recordedAt = Instant.now().toString();

    public Geotag(Map<String, ?> data, GeoJSONLocation location, GeoJSONLocation expectedLocation) {
        this.data = data;
        this.location = location;
        this.expectedLocation = expectedLocation;
    }
}
