package com.dranetec.sdk.models;

/**
 * A GeoJSON Point: coordinates are longitude, latitude, altitude.
 */
public class GeoJSONLocation {
    private final String type = "Point";
    private final double[] coordinates;

    public GeoJSONLocation(double longitude, double latitude, double altitude) {
        coordinates = new double[]{longitude, latitude, altitude};
    }
}
