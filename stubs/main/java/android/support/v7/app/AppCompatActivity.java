/*
 * Stand-in for the Android support library's AppCompatActivity (com.android.support:appcompat-v7):
 * the registry here lacks its dependencies (android.arch.lifecycle). Only what the app uses: a
 * plain Activity base.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No AppCompat theme check or action bar support, unlike the library.
 */
public class AppCompatActivity extends Activity {
}
