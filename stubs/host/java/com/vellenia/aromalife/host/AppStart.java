/*
 * The start: runs the app in its host (Robolectric) as Android starts it, the application first
 * and then the launcher activity from the manifest, with two diffuser stand-ins in range and the
 * phone stand-in's songs. It lets the scan run, prints what the start screen lists and ends. It
 * asserts nothing and is no test; run it with the README's start command.
 */
package com.vellenia.aromalife.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.R;
import com.vellenia.aromalife.bean.ScanDevice;
import com.vellenia.aromalife.bean.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        APPContext app = APPContext.getInstance();
        Diffuser aromalife = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int second = 0; second < 3; second++) {
            aromalife.advertise();
            aroma31.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Started " + start.getClass().getSimpleName() + "; songs on the phone:");
        for (Song song : app.getSongs()) {
            System.out.println("  " + song.singer + " - " + song.song);
        }
        ListView list = start.findViewById(R.id.productTypeListView);
        System.out.println("The start screen lists " + list.getCount() + " devices:");
        for (int i = 0; i < list.getCount(); i++) {
            ScanDevice device = (ScanDevice) list.getItemAtPosition(i);
            System.out.println("  " + device.deviceName + "  " + device.mac);
        }
    }
}
