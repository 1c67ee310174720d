/*
 * Robolectric tests of the search screen, driven by simulated Diffuser peripherals and by the
 * Drive helpers, which run the main looper by hand. The first test searches for one device type: a
 * device of another type is ignored, while the matching one is connected, handed to MainActivity,
 * subscribed for notifications and asked for its status. The second lets a scan time out, visits
 * the problem screen and then scans again successfully.
 */
package com.vellenia.aromalife;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.widget.TextView;

import com.vellenia.aromalife.activity.BleSearchActivity;
import com.vellenia.aromalife.activity.MainActivity;
import com.vellenia.aromalife.activity.ProblemActivity;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.aromalife.model.XiangXunDevice33;
import com.vellenia.blelibrary.DeviceConnectedBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.idleFor;
import static com.vellenia.aromalife.Drive.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleSearchActivityTest {

    /**
     * Starts the search screen the way the start screen does, with the wanted device name in the
     * searchName extra; setup takes it through create, start and resume.
     */
    private static BleSearchActivity search(String name) {
        Intent intent = new Intent(APPContext.getInstance(), BleSearchActivity.class).putExtra("searchName", name);
        return Robolectric.buildActivity(BleSearchActivity.class, intent).setup().get();
    }

    private static String status(BleSearchActivity search) {
        return ((TextView) search.findViewById(R.id.bleStatus)).getText().toString();
    }

    @Test
    public void findsTheChosenTypeConnectsQueriesItsStatusAndOpensTheMainScreen() {
        Diffuser aroma33 = new Diffuser("Aroma33", "C4:7C:8D:60:33:03");
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        aroma33.power = 1;
        BleSearchActivity search = search("Aroma33");
        // The same 200 ms wait that Drive.connect uses before a device advertises; by then the
        // label shows that scanning is under way.
        idleFor(200);
        assertEquals("正在扫描…", status(search));
        aroma31.advertise();
        idle();
        // An advertiser whose name differs from searchName is never connected, so it has no gatt.
        assertEquals(null, aroma31.getGatt());
        aroma33.advertise();
        idle();
        // The matching device starts MainActivity with its address and finishes the search screen;
        // it is also registered in DeviceConnectedBus, already connected, as the device class for
        // its type.
        Intent main = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("C4:7C:8D:60:33:03", main.getStringExtra("address"));
        assertTrue(search.isFinishing());
        XiangXunDevice device = (XiangXunDevice) DeviceConnectedBus.getInstance(search).getDevice("C4:7C:8D:60:33:03");
        assertTrue(device instanceof XiangXunDevice33);
        assertTrue(device.isConnection());

        // After another 700 ms the client has written the enable-notification value into the
        // notify characteristic's config descriptor and sent the status query as the first frame.
        // It has also taken the switch state from the reply, which reflects the power of 1 set
        // before the search.
        idleFor(700);
        BluetoothGattDescriptor config = aroma33.getGatt().getService(Diffuser.SERVICE)
                .getCharacteristic(Diffuser.NOTIFY).getDescriptor(Diffuser.CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertEquals("73070000007A", aroma33.received.get(0));
        assertTrue(device.swithcStatus);
    }

    @Test
    public void aScanThatFindsNothingTimesOutAndTheButtonsOpenTheProblemScreenAndScanAgain() {
        ActivityController<BleSearchActivity> controller = Robolectric.buildActivity(BleSearchActivity.class,
                new Intent(APPContext.getInstance(), BleSearchActivity.class).putExtra("searchName", "Aromalife")).setup();
        BleSearchActivity search = controller.get();
        // The 200 ms start plus 15 s with nothing advertising reach the timeout: the label and a
        // toast both report it, and no scan callback stays registered.
        idleFor(200 + 15000);
        assertEquals("连接超时，没有找到设备", status(search));
        assertEquals("连接超时，没有找到设备", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        search.findViewById(R.id.problemBt).performClick();
        // Pausing the search screen before the problem screen is built mirrors the lifecycle
        // Android runs when one screen starts another; the later resume brings the search screen
        // back, as after pressing back.
        controller.pause();
        ProblemActivity problem = next(search, ProblemActivity.class).get();
        problem.findViewById(R.id.backTv).performClick();
        assertTrue(problem.isFinishing());
        controller.resume();

        // The scan button restarts the search, and this time a matching advertiser leads straight
        // to MainActivity.
        search.findViewById(R.id.bleScanBt).performClick();
        assertEquals("正在扫描…", status(search));
        Diffuser aromalife = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        aromalife.advertise();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
