package com.velnolix.suprdailyde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("truetime.ntp.server", "127.0.0.1:" + freePort());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private PluginCall call(String plugin, String method, JSObject data) {
        PluginCall call = mActivity.callPluginMethod(plugin, method, data);
        assertNull(call.getError());
        return call;
    }

    private JSObject exif(String uri) {
        return call("ExifExtracter", "getExifInfo", new JSObject().put("imageFileUri", uri)).getResult();
    }

    @Test
    public void appStartsWithThreePluginsLoaded() {
        assertTrue(call("MemoryStats", "getMemoryStats", new JSObject()).getResult().has("totalMegs"));
        assertTrue(call("Truetime", "getTruetime", new JSObject()).getResult().has("value"));
        assertTrue(call("ExifExtracter", "getExifInfo", new JSObject().put("imageFileUri", "file:///a.jpg")).getResult() != null);
    }

    @Test
    public void exifInfoGivesTheImageTags() throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        ExifInterface writer = new ExifInterface(image.getPath());
        writer.setAttribute(ExifInterface.TAG_ARTIST, "Ann Lee");
        writer.setAttribute(ExifInterface.TAG_COPYRIGHT, "Velnolix");
        writer.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:16 10:00:00");
        writer.saveAttributes();

        JSObject tags = exif(Uri.fromFile(image).toString());
        assertEquals("Ann Lee", tags.getString("ARTIST"));
        assertEquals("Velnolix", tags.getString("COPYRIGHT"));
        assertEquals("2026:12:16 10:00:00", tags.getString("DATETIME"));
        Files.delete(image.toPath());
    }

    @Test
    public void exifInfoOfUnopenableUriHasNoKeys() {
        assertEquals(0, exif("file:///no/such/image.jpg").length());
    }

    @Test
    public void memoryStatsInWholeMegabytes() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 3L * 1024 * 1024 * 1024;
        info.availMem = 1536L * 1024 * 1024 + 1000;
        info.lowMemory = true;
        shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        JSObject stats = call("MemoryStats", "getMemoryStats", new JSObject()).getResult();
        assertEquals(3072, stats.getInt("totalMegs"));
        assertEquals(1536.0, stats.getDouble("availableMegs"), 0);
        assertTrue(stats.getBoolean("isMemoryLow"));
    }

    @Test
    public void truetimeIsNullUntilNtpAnswers() throws Exception {
        Thread.sleep(4000);
        assertTrue(call("Truetime", "getTruetime", new JSObject()).getResult().isNull("value"));

        int port = freePort();
        File conf = File.createTempFile("chrony", ".conf");
        Files.writeString(conf.toPath(), "port " + port + "\nbindaddress 127.0.0.1\nallow 127.0.0.1\n"
                + "local stratum 8\ncmdport 0\npidfile " + conf.getPath() + ".pid\n");
        Process chronyd = new ProcessBuilder("chronyd", "-x", "-d", "-f", conf.getPath()).start();
        try {
            Thread.sleep(500);
            System.setProperty("truetime.ntp.server", "127.0.0.1:" + port);
            mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
            JSObject time = null;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                time = call("Truetime", "getTruetime", new JSObject()).getResult();
                if (!time.isNull("value")) {
                    break;
                }
            }
            long parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(time.getString("value")).getTime();
            assertTrue(Math.abs(parsed - System.currentTimeMillis()) < 5000);
        } finally {
            chronyd.destroy();
            conf.delete();
        }
    }
}
