package com.vellenia.aromalife;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.vellenia.aromalife.activity.BleSearchActivity;
import com.vellenia.aromalife.activity.MainActivity;
import com.vellenia.aromalife.activity.StartActivity;
import com.vellenia.aromalife.bean.ScanDevice;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.blelibrary.BleManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, with the main looper run by hand.
 */
public final class Drive {

    /**
     * Runs only work that is already due on the main looper. Anything posted with a delay waits
     * for idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused clock forward so that delayed posts due within the given time also run.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity that {@code from} started last, created and resumed as Android does. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        // Comparing class names makes a wrong screen fail here with both names shown, rather than
        // later on a cast.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Connects the library to the diffuser, as BleSearchActivity does, and gives its gatt. */
    public static BluetoothGatt link(Diffuser diffuser) {
        BleManager bleManager = BleManager.getInstance(APPContext.getInstance());
        bleManager.connectDevice(diffuser.device.getAddress());
        // The connection's posted work has to run before the library can return a gatt for the
        // address.
        idle();
        return bleManager.getBluetoothGatt(diffuser.device.getAddress());
    }

    /** Taps the start screen's entry for the device of that name. */
    public static void tap(StartActivity start, String name) {
        ListView list = start.findViewById(R.id.productTypeListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((ScanDevice) list.getItemAtPosition(i)).deviceName)) {
                // The adapter builds the row so that the click carries a view, as a real tap does.
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Start screen, tap the diffuser, search and connect: the main screen once it has its status. */
    public static ActivityController<MainActivity> connect(Diffuser diffuser) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The advertisement must arrive while the start screen is scanning, or the entry to tap is
        // never listed.
        diffuser.advertise();
        idle();
        tap(start, diffuser.device.getName());
        BleSearchActivity search = next(start, BleSearchActivity.class).get();
        // The search screen needs time to start its own scan. An advertisement sent before that
        // would go unseen.
        idleFor(200);
        diffuser.advertise();
        idle();
        ActivityController<MainActivity> main = next(search, MainActivity.class);
        // One second lets the main screen's status query and its reply go through before the
        // caller checks anything.
        idleFor(1000);
        return main;
    }
}
