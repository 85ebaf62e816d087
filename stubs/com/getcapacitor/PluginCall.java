// Stand-in for Capacitor's Android runtime: one call from the web layer; its outcome can be read back.
package com.getcapacitor;

public class PluginCall {
    private final JSObject mData;
    private JSObject mResult;
    private String mError;

    public PluginCall(JSObject data) {
        mData = data;
    }

    public String getString(String name) {
        return mData.optString(name, null);
    }

    public void resolve(JSObject data) {
        mResult = data;
    }

    public void reject(String message) {
        mError = message;
    }

    public JSObject getResult() {
        return mResult;
    }

    public String getError() {
        return mError;
    }
}
