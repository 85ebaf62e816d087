// Stand-in for Capacitor's Android runtime: marks a class as a Capacitor plugin.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NativePlugin {
}
