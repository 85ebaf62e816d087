/*
 * Gives the web layer a network-synchronized clock. load starts TrueTime initialization in the
 * background, and getTruetime resolves the formatted time once that has succeeded, otherwise null.
 */
package com.velnolix.suprdailyde;

import android.os.AsyncTask;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.instacart.library.truetime.TrueTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@NativePlugin
public class Truetime extends Plugin {

    @Override
    public void load() {
        // Runs on AsyncTask's background executor so the initialization does not block the caller
        // of load.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TrueTime.build().initialize();
                } catch (IOException e) {
                    // ignored; getTruetime reports null while uninitialized
                }
            }
        });
    }

    @PluginMethod
    public void getTruetime(PluginCall call) {
        try {
            String now = null;
            if (TrueTime.isInitialized()) {
                Date date = TrueTime.now();
                // Formats in the device's default time zone, with an English locale so the digits
                // are fixed.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                now = f.format(date);
            }
            JSObject ret = new JSObject();
            ret.put("value", now);
            call.resolve(ret);
        } catch(Exception ex) {
            // Any error is reported as a null value rather than a rejection, which looks the same
            // to the caller as not yet initialized.
            JSObject ret = new JSObject();
            ret.put("value", null);
            call.resolve(ret);
        }

    }
}
