package com.dranetec.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The SDK's shared objects: its one Gson, and the application Context that InitProvider sets.
 */
public class Injector {
    public static final Injector INSTANCE = new Injector();
    private final Gson mGson = new Gson();
    private Context mContext;

    public Gson getGson() {
        return mGson;
    }

    public Context getContext() {
        return mContext;
    }

    void setContext(Context context) {
        mContext = context;
    }

    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("com.dranetec.sdk", Context.MODE_PRIVATE);
    }
}
