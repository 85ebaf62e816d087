/*
 * Gson serializes these fields under their own names. metadata is parsed from the stored JSON
 * string, which must hold a JSON object; the default "{}" gives an empty one.
 */
package com.dranetec.sdk.models;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The device record that registration sends.
 */
public class DeviceInfo {
    private final String name;
    private final JsonObject metadata;
    private final String os_version = Build.VERSION.RELEASE;
    private final String model = Build.MODEL;

    public DeviceInfo(String name, String metadataJson) {
        this.name = name;
        this.metadata = JsonParser.parseString(metadataJson).getAsJsonObject();
    }
}
