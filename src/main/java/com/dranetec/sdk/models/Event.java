package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.time.Instant;

/**
 * A location that tracking got; RequestConfig adds the device id and source.
 */
public class Event {
    private final String type = "location.change";
    private final GeoJSONLocation location;
    @SerializedName("recorded_at")
    private final String recordedAt;

    public Event(GeoJSONLocation location, long time) {
        this.location = location;
        this.recordedAt = Instant.ofEpochMilli(time).toString();
    }
}
