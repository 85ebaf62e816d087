// Stand-in for Capacitor's Android runtime: the base class of a native plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    BridgeActivity mActivity;

    public void load() {
    }

    public Context getContext() {
        return mActivity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
