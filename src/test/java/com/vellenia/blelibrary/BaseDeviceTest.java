/*
 * Robolectric tests of the shared BLE device layer, run through XiangXunDevice50 bound to a
 * simulated diffuser. They cover how a notification is matched to the pending command and when
 * that command completes, how a dropped link reaches the device's listener, which descriptor turns
 * notifications on, and how real-time polling starts and stops. The diffuser pushes raw
 * notification bytes and drops links on demand, and idleFor advances the looper so timed behaviour
 * is checked to the millisecond.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.aromalife.model.XiangXunDevice50;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.idleFor;
import static com.vellenia.aromalife.Drive.link;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseDeviceTest {

    private final Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
    private final List<String> events = new ArrayList<>();
    /**
     * Each test gets a fresh device linked to its own diffuser, and events records the callbacks
     * in order.
     */
    private final XiangXunDevice50 device = new XiangXunDevice50(APPContext.getInstance(), link(diffuser));

    @Test
    public void aReplyGoesToThePendingCommandOnlyWhenItsHeaderMatchesAndCompletesAfterTheQuiet() {
        device.deviceOnOff(true, new AnalyticDataInterface.ReturnDataInterface<Boolean>() {
            @Override
            public void returnValue(Boolean on) {
                events.add("on=" + on);
            }

            @Override
            public void receiveComplete() {
                events.add("complete");
            }
        });
        idleFor(100);
        // Only frames whose header matches the pending command reach the callback. The one-byte
        // frame and the frame with 0x05 as its second byte are dropped, while the 0x73 0x01 frame
        // arrives as on=false.
        diffuser.sendNotification(new byte[]{0x0A});
        diffuser.sendNotification(new byte[]{0x73, 0x05, 0x00, 0, 0, 0x78});
        diffuser.sendNotification(new byte[]{0x73, 0x01, 0x00, 0, 0, 0x74});
        // Completion fires 200 ms after the last reply: it has not fired at 199 ms and fires one
        // millisecond later.
        idleFor(199);
        assertEquals("[on=true, on=false]", events.toString());
        idleFor(1);
        assertEquals("[on=true, on=false, complete]", events.toString());
        // Once the command is complete, a further matching reply is not delivered.
        diffuser.sendNotification(new byte[]{0x73, 0x01, 0x01, 0, 0, 0x75});
        idleFor(1000);
        assertEquals(3, events.size());
    }

    @Test
    public void aDisconnectClearsTheConnectionAndTellsTheListener() {
        idle();
        device.setConnection(true);
        device.setListener(new BaseDevice.DeviceOffListener() {
            @Override
            public void onOff(boolean isConnected) {
                events.add("onOff " + isConnected);
            }

            @Override
            public void updateUi() {
            }
        });
        // Another device losing its link leaves this one connected and its listener silent. Only
        // this device's own diffuser dropping the link clears the flag and calls onOff(false).
        Diffuser other = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        link(other);
        other.dropLink();
        idle();
        assertTrue(device.isConnection());
        assertTrue(events.isEmpty());
        diffuser.dropLink();
        idle();
        assertFalse(device.isConnection());
        assertEquals("onOff false", events.get(0));
    }

    @Test
    public void notificationsAreSwitchedOnThroughTheConfigurationDescriptorAlone() {
        BluetoothGattCharacteristic notify = diffuser.getGatt().getService(Diffuser.SERVICE).getCharacteristic(Diffuser.NOTIFY);
        // An extra 0x2901 descriptor, the standard user-description one, sits beside the
        // configuration descriptor. Only the configuration descriptor gets
        // ENABLE_NOTIFICATION_VALUE, and the extra one keeps a null value.
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ);
        notify.addDescriptor(description);
        idleFor(500);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(Diffuser.CONFIG).getValue());
        assertNull(description.getValue());
    }

    @Test
    public void realTimePollingStartsOnceHandsOnEveryReplyAndStops() {
        device.startRealTime(50, new AnalyticDataInterface.RealTimeDataInterface() {
            @Override
            public void returnValue(String hex) {
                events.add("first " + hex);
            }
        });
        // The second start finds polling already running. The recorded entry has no "first "
        // prefix, so replies go to the second call's listener.
        device.startRealTime(10, new AnalyticDataInterface.RealTimeDataInterface() {
            @Override
            public void returnValue(String hex) {
                events.add(hex);
            }
        });
        assertTrue(device.isTimerRunning());
        diffuser.sendNotification(new byte[]{0x73, 0x06, 0x02, 0, 0, 0x7B});
        idle();
        assertEquals("[73060200007B]", events.toString());
        // After stopping, the timer is off and a later reply adds nothing.
        device.stopRealTime();
        assertFalse(device.isTimerRunning());
        diffuser.sendNotification(new byte[]{0x73, 0x06, 0x03, 0, 0, 0x7C});
        idle();
        assertEquals(1, events.size());
    }
}
