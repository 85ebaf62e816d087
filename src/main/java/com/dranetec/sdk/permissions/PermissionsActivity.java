package com.dranetec.sdk.permissions;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks Android for the permissions that the SDK misses and finishes when answered. No layout.
 */
public class PermissionsActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
