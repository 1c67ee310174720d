/*
 * Gates StartActivity.scanDevice behind five runtime permissions: Bluetooth, coarse and fine
 * location, phone state and external storage read. scanDeviceWithCheck scans at once if all are
 * already held, and otherwise asks the system for them. The activity must forward its permission
 * result to onRequestPermissionsResult, which starts the scan only when
 * PermissionUtils.verifyPermissions accepts the grant results.
 */
package com.vellenia.aromalife.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class StartActivityPermissionsDispatcher {
    /**
     * The request code ties the permission request to its result; results carrying any other code
     * are ignored.
     */
    private static final int REQUEST_SCANDEVICE = 0;
    private static final String[] PERMISSION_SCANDEVICE = new String[]{
            "android.permission.BLUETOOTH",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    private StartActivityPermissionsDispatcher() {
    }

    static void scanDeviceWithCheck(StartActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANDEVICE)) {
            target.scanDevice();
        } else {
            // The scan is not started here; it waits for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_SCANDEVICE, REQUEST_SCANDEVICE);
        }
    }

    static void onRequestPermissionsResult(StartActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SCANDEVICE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.scanDevice();
                }
                break;
            default:
                break;
        }
    }
}
