// Stand-in for Capacitor's Android runtime: the host activity that loads the plugins and passes
// the web layer's calls to their @PluginMethod methods by plugin name and method name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> mPlugins = new HashMap<>();

    public void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
        for (Class<? extends Plugin> pluginClass : plugins) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.mActivity = this;
                plugin.load();
                // Plugins are keyed by the class's simple name in this stub, while Capacitor uses
                // the name given in the plugin annotation.
                mPlugins.put(pluginClass.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass, e);
            }
        }
    }

    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = mPlugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                call.reject("No method " + pluginName + "." + methodName);
            } else {
                method.invoke(plugin, call);
            }
        } catch (ReflectiveOperationException e) {
            call.reject(e.toString());
        }
        return call;
    }
}
