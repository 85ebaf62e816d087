/*
 * Holds the publishable key in memory and keeps the device name, metadata JSON and device id in
 * the SharedPreferences that Injector gives. The id comes from a random UUID on the first
 * getDeviceId call and is reused after that. Every repository built on the same preferences
 * therefore reports the same id, whatever its key.
 */
package com.dranetec.sdk;

import android.content.SharedPreferences;

import com.dranetec.sdk.utils.Injector;

import java.util.UUID;

/**
 * The account: publishable key, device name and metadata, and this install's device id, which is
 * made once and kept in the SDK's preferences.
 */
public class AccountRepository {
    private static final String DEVICE_ID = "device_id";
    private static final String NAME = "device_name";
    private static final String METADATA = "device_metadata";
    private final SharedPreferences mPreferences = Injector.INSTANCE.getPreferences();
    private final String mPublishableKey;

    AccountRepository(String publishableKey) {
        mPublishableKey = publishableKey;
    }

    public String getPublishableKey() {
        return mPublishableKey;
    }

    /**
     * synchronized so two callers on this instance cannot both find no id and write different
     * UUIDs. apply() updates the in-memory preferences at once, so the next read sees the new id.
     */
    public synchronized String getDeviceId() {
        String deviceId = mPreferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mPreferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public String getName() {
        return mPreferences.getString(NAME, "");
    }

    void setName(String name) {
        mPreferences.edit().putString(NAME, name).apply();
    }

    public String getMetadata() {
        // The default "{}" parses in DeviceInfo as an empty JSON object.
        return mPreferences.getString(METADATA, "{}");
    }

    void setMetadata(String metadata) {
        mPreferences.edit().putString(METADATA, metadata).apply();
    }
}
