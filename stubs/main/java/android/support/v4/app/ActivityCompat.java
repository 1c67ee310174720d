/*
 * Stand-in for the Android support library's ActivityCompat (com.android.support:support-compat):
 * the registry here lacks its dependencies (android.arch.lifecycle). Only the call the app makes:
 * it asks the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, while the support library answers older devices itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
