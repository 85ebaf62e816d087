/*
 * Capacitor host activity that registers three plugin classes with the bridge when it is created.
 */
package com.velnolix.suprdailyde;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Bridge
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(ExifExtracter.class);
            add(MemoryStats.class);
            add(Truetime.class);
        }});
    }
}
