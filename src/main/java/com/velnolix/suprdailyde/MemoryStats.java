/*
 * Reports device memory to the web layer. load caches the ActivityManager, and getMemoryStats
 * reads a fresh MemoryInfo on each call, resolving total and available memory in megabytes plus
 * the low-memory flag, or rejecting with the exception text.
 */
package com.velnolix.suprdailyde;

import android.app.ActivityManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class MemoryStats extends Plugin {
    ActivityManager activityManager;
    Context context;

    @Override
    public void load() {
        activityManager = (ActivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    @PluginMethod
    public void getMemoryStats(PluginCall call) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);

            // The division is done on longs before widening to double, so the result is whole
            // megabytes: 3,000,000,000 bytes gives 2861, not 2861.02.
            double availableMegs = mi.availMem / 1048576L;
            double totalMegs = mi.totalMem / 1048576L;
            Boolean isMemoryLow = mi.lowMemory;
            JSObject ret = new JSObject();
            ret.put("totalMegs", totalMegs);
            ret.put("availableMegs", availableMegs);
            ret.put("isMemoryLow", isMemoryLow);
            call.resolve(ret);
        } catch(Exception ex) {
            call.reject(ex.toString());
        }
    }
}
