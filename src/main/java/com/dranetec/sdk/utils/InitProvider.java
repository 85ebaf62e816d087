/*
 * Android creates this provider at process start, before Application.onCreate, and its onCreate
 * stores the application Context in Injector. Later SDK code can then reach the Context without
 * the host passing one in. Every data method does nothing: query, getType and insert return null,
 * and delete and update return zero.
 */
package com.dranetec.sdk.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by Android at app start, as the manifest declares it: hands the Context to the Injector.
 */
public class InitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Injector.INSTANCE.setContext(getContext().getApplicationContext());
        // Returning true tells Android the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
