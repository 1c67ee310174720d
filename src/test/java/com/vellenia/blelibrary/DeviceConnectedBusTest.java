/*
 * Checks DeviceConnectedBus, which keeps one device per MAC. A second device for the same address
 * replaces the first. Removing a device object that is no longer stored leaves the map as it was.
 * Removing by device leaves the gatt open, while removing by MAC or removing all closes it. Once
 * removeAllDevice has run, a removed device no longer changes state when its diffuser notifies.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothGatt;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.aromalife.model.XiangXunDevice50;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectedBusTest {

    @Test
    public void keepsOneDevicePerMacAndRemovesByMacByDeviceOrAll() {
        APPContext app = APPContext.getInstance();
        DeviceConnectedBus bus = DeviceConnectedBus.getInstance(app);
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        BluetoothGatt gatt = link(diffuser);
        XiangXunDevice50 first = new XiangXunDevice50(app, gatt);
        XiangXunDevice50 second = new XiangXunDevice50(app, gatt);
        bus.addDevice(first);
        bus.addDevice(second);
        assertSame(second, bus.getDevice("C4:7C:8D:60:11:01"));
        assertSame(second, bus.getFristConnected());

        // first was replaced by second under the same MAC, so removing it changes nothing.
        bus.removeDevice(first);
        assertSame(second, bus.getDevice("C4:7C:8D:60:11:01"));
        bus.removeDevice(second);
        assertNull(bus.getFristConnected());
        assertFalse(shadowOf(gatt).isClosed());

        bus.addDevice(second);
        bus.removeDevice("C4:7C:8D:60:11:01");
        assertNull(bus.getDevice("C4:7C:8D:60:11:01"));
        assertTrue(shadowOf(gatt).isClosed());

        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        XiangXunDevice50 third = new XiangXunDevice50(app, link(aroma31));
        bus.addDevice(third);
        bus.addDevice(first);
        bus.removeAllDevice();
        assertTrue(bus.getAllConnectDevice().isEmpty());
        assertTrue(shadowOf(aroma31.getGatt()).isClosed());
        // the removed devices no longer hear the library
        third.swithcStatus = false;
        // 73 01 01 is a power-on frame with its sum 75; a device still listening would set
        // swithcStatus to true.
        aroma31.sendNotification(new byte[]{0x73, 0x01, 0x01, 0, 0, 0x75});
        idle();
        assertFalse(third.swithcStatus);
        assertEquals(0, bus.getDeviceHashMap().size());
    }
}
