/*
 * Robolectric tests against the fake server in mServer. They cover device registration and
 * updates, 401 handling with a refused key, and logging switched on by enableDebugLogging.
 * idleUntil waits until its condition holds, so each check runs after the async requests it
 * depends on.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dranetec.sdk.logger.HTLogger;
import com.dranetec.sdk.logger.HtLog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest extends SdkTestBase {

    private JsonObject record(DraneTec draneTec) {
        // The fake server keeps device records keyed by device id.
        return mServer.devices.get(draneTec.getDeviceID());
    }

    @Test
    public void getInstanceRegistersDeviceAndNameAndMetadataReachIt() throws Exception {
        // An empty key is rejected before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> DraneTec.getInstance(""));
        DraneTec draneTec = DraneTec.getInstance(mKey);
        idleUntil(() -> record(draneTec) != null);
        draneTec.setDeviceName("Van 7");
        idleUntil(() -> record(draneTec).get("name").getAsString().equals("Van 7"));
        draneTec.setDeviceMetadata(Map.of("route", 12));
        idleUntil(() -> record(draneTec).getAsJsonObject("metadata").has("route"));
        // Metadata holding NaN is expected to end with an error entry in the device record.
        draneTec.setDeviceMetadata(Map.of("speed", Double.NaN));
        idleUntil(() -> record(draneTec).getAsJsonObject("metadata").has("error"));
        // A second instance with another key reads the same stored device id.
        assertEquals(draneTec.getDeviceID(), DraneTec.getInstance(mKey + "2").getDeviceID());
    }

    @Test
    public void refusedKeyEndsInLoggedErrorAfterRetries() throws Exception {
        DraneTec.enableDebugLogging();
        DraneTec.getInstance("pk_refused");
        // Registration and sync are each sent once and again twice on 401.
        idleUntil(() -> ShadowLog.getLogsForTag("CoreSDKProvider").stream().filter(log -> log.type == Log.ERROR).count() == 2);
        // Two requests sent three times each give six refusals. The two errors are the last 401 of
        // each request, logged by the shared error listener.
        assertEquals(6, mServer.refused.get());
    }

    @Test
    public void logLinesAppearOnlyAfterEnableDebugLogging() {
        // Both flags are static, so they are reset first to start silent.
        HTLogger.isLoggingDisabled = true;
        HtLog.INSTANCE.setLoggingEnabled(false);
        DraneTec.getInstance(mKey).getDeviceID();
        assertTrue(ShadowLog.getLogsForTag("DraneTec").isEmpty());

        DraneTec.enableDebugLogging();
        DraneTec.getInstance(mKey + "2").getDeviceID();
        // After enableDebugLogging, a new instance logs its creation and its getDeviceID call
        // under the DraneTec tag.
        assertTrue(ShadowLog.getLogsForTag("DraneTec").stream().anyMatch(log -> log.msg.equals("getDeviceID")));
        assertTrue(ShadowLog.getLogsForTag("DraneTec").stream().anyMatch(log -> log.msg.equals("creating SDK instance")));
    }
}
