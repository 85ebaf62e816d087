/*
 * Robolectric tests of the Capacitor plugins that MainActivity loads (MemoryStats, Truetime and
 * ExifExtracter), each called the way the web layer calls them. setUp points the TrueTime NTP
 * lookup at a free loopback UDP port where nothing answers, then builds the activity. The tests
 * check that loading works, that EXIF tags come from a real JPEG, that memory figures are in whole
 * megabytes, and that the time stays null until an NTP server replies. The last test runs a local
 * chronyd as that server.
 */
package com.velnolix.suprdailyde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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
        // A just-freed port with nothing bound, so the lookup gets no reply and the time stays
        // unset.
        System.setProperty("truetime.ntp.server", "127.0.0.1:" + freePort());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the OS choose a free UDP port; closing the socket frees it again
        // for the caller.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Calls a plugin method as the web layer does; it must resolve. */
    private JSObject call(String plugin, String method, String imageFileUri) {
        PluginCall call = mActivity.callPluginMethod(plugin, method, new JSObject().put("imageFileUri", imageFileUri));
        // A non-null error means the call was rejected, which also covers an unknown plugin or
        // method name.
        assertNull(call.getError());
        return call.getResult();
    }

    @Test
    public void appStartsWithThreePluginsLoaded() {
        assertTrue(call("MemoryStats", "getMemoryStats", null).has("totalMegs"));
        assertTrue(call("Truetime", "getTruetime", null).has("value"));
        // A URI to a missing file still resolves, with an empty tag object.
        assertEquals(0, call("ExifExtracter", "getExifInfo", "file:///no/such/image.jpg").length());
    }

    @Test
    public void exifInfoGivesTheImageTags() throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        // ImageIO writes a real 8x8 JPEG, giving ExifInterface a file to add tags to.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        ExifInterface writer = new ExifInterface(image.getPath());
        writer.setAttribute(ExifInterface.TAG_ARTIST, "Ann Lee");
        writer.setAttribute(ExifInterface.TAG_COPYRIGHT, "Velnolix");
        writer.saveAttributes();

        JSObject tags = call("ExifExtracter", "getExifInfo", Uri.fromFile(image).toString());
        // Deleted right after the call, so the plugin must have read the tags during the call.
        image.delete();
        assertEquals("Ann Lee", tags.getString("ARTIST"));
        assertEquals("Velnolix", tags.getString("COPYRIGHT"));
    }

    @Test
    public void memoryStatsInWholeMegabytes() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 3L << 30;
        // 3 << 30 bytes is 3072 MiB. 1536 MiB plus 1000 bytes must still give 1536, so the plugin
        // must drop the remainder rather than round up or return a fraction.
        info.availMem = (1536L << 20) + 1000;
        info.lowMemory = true;
        shadowOf(mActivity.getSystemService(ActivityManager.class)).setMemoryInfo(info);

        JSObject stats = call("MemoryStats", "getMemoryStats", null);
        assertEquals(3072, stats.getDouble("totalMegs"), 0);
        assertEquals(1536, stats.getDouble("availableMegs"), 0);
        assertTrue(stats.getBoolean("isMemoryLow"));
    }

    @Test
    public void truetimeIsNullUntilNtpAnswers() throws Exception {
        // Waits past the lookup started in setUp, which gets no reply, before checking that value
        // is still null.
        Thread.sleep(4000);
        assertTrue(call("Truetime", "getTruetime", null).isNull("value"));

        int port = freePort();
        File conf = File.createTempFile("chrony", ".conf");
        Files.writeString(conf.toPath(), "port " + port + "\nbindaddress 127.0.0.1\nallow 127.0.0.1\n"
                + "local stratum 8\ncmdport 0\npidfile " + conf.getPath() + ".pid\n");
        // -x keeps chronyd from adjusting the system clock, -d keeps it in the foreground, and -f
        // loads the temporary config, which serves NTP at stratum 8 from the local clock on the
        // free port.
        Process chronyd = new ProcessBuilder("chronyd", "-x", "-d", "-f", conf.getPath()).start();
        try {
            // Gives chronyd half a second to bind before the new activity's lookup starts.
            Thread.sleep(500);
            System.setProperty("truetime.ntp.server", "127.0.0.1:" + port);
            // A new activity, so the plugin loads again and looks up the new server address.
            mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
            JSObject time = call("Truetime", "getTruetime", null);
            // Retries every 200 ms for up to 30 s until the lookup has answered.
            for (long end = System.currentTimeMillis() + 30000; time.isNull("value") && System.currentTimeMillis() < end; Thread.sleep(200)) {
                time = call("Truetime", "getTruetime", null);
            }
            long parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(time.getString("value")).getTime();
            // The served time comes from this machine's own clock, so once parsed it must lie
            // within 5 s of now.
            assertTrue(Math.abs(parsed - System.currentTimeMillis()) < 5000);
        } finally {
            chronyd.destroy();
            conf.delete();
        }
    }
}
