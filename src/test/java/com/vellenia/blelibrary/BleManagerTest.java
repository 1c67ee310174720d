package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.blelibrary.exception.SjtyException;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.blelibrary.utils.StringHexUtils;

import org.junit.Before;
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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    private static final String MAC = "C4:7C:8D:60:11:01";
    private static final String SERVICE = Diffuser.SERVICE.toString();
    private final Diffuser diffuser = new Diffuser("Aromalife", MAC);
    private final BleManager ble = BleManager.getInstance(APPContext.getInstance());
    /**
     * Recorded callbacks in arrival order; notify entries hold the characteristic UUID and the
     * value as upper-case hex.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        ble.registerCallback(new BleCallbackHelper() {
            @Override
            public void scanDeviceCallBack(BluetoothDevice device) {
                events.add("found " + device.getName());
            }

            @Override
            public void stopScanCallBack() {
                events.add("stopped");
            }

            @Override
            public void connectedSuccessCallBack(BluetoothGatt gatt) {
                events.add("connected " + gatt.getDevice().getAddress());
            }

            @Override
            public void nofifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value) {
                events.add(uuid + " " + StringHexUtils.Bytes2HexString(value));
            }
        });
    }

    /**
     * 45 bytes go out as 20, 20 and 5. The first packet reaches the diffuser 100 ms after setData
     * and the next ones 500 ms apart, so nothing has arrived at 99 ms and only one packet has at
     * 599 ms. Each received entry is hex with two characters per byte, hence lengths 40 and 10.
     */
    @Test
    public void setDataSendsALongCommandIn20BytePacketsHalfASecondApart() {
        link(diffuser);
        assertEquals("[connected " + MAC + "]", events.toString());
        byte[] command = new byte[45];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }
        ble.setData(command, MAC, SERVICE, Diffuser.WRITE.toString());
        idleFor(99);
        assertTrue(diffuser.received.isEmpty());
        idleFor(1);
        assertEquals(40, diffuser.received.get(0).length());
        idleFor(499);
        assertEquals(1, diffuser.received.size());
        idleFor(1);
        idleFor(500);
        assertEquals(StringHexUtils.Bytes2HexString(command), String.join("", diffuser.received));
        assertEquals(10, diffuser.received.get(2).length());

        // an empty command is one empty packet
        ble.setData(new byte[0], MAC, SERVICE, Diffuser.WRITE.toString());
        // Three packets came before this one, so the empty packet sits at index 3.
        idleFor(1000);
        assertEquals("", diffuser.received.get(3));
        assertEquals(4, diffuser.received.size());

        // the link is closed while the rest of a command waits
        ble.setData(command, MAC, SERVICE, Diffuser.WRITE.toString());
        idleFor(100);
        // At 100 ms the first packet of this command has been written, making five in all; closing
        // here must stop the two still waiting.
        ble.close(MAC);
        idleFor(1000);
        assertEquals(5, diffuser.received.size());
    }

    /**
     * A scan with names reports only matching advertisers, so Aroma31 is left out of the first
     * scan.
     */
    @Test
    public void scansByNameByServiceAndForAGivenTime() {
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        ble.scanDevice("Aromalife", "Aroma33");
        diffuser.advertise();
        aroma31.advertise();
        idle();
        assertEquals("[found Aromalife]", events.toString());

        // stopScan adds no stopped entry: after it, events still hold only the found entries.
        ble.stopScan();
        ble.scanDevice(new UUID[]{Diffuser.SERVICE});
        // advertise calls every registered scan callback directly, so the service filter is
        // checked by reading it, and Aroma31 being reported shows no name filter remains.
        List<ScanFilter> filters = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters();
        assertEquals(new ParcelUuid(Diffuser.SERVICE), filters.get(0).getServiceUuid());
        aroma31.advertise();
        idle();
        assertEquals("[found Aromalife, found Aroma31]", events.toString());

        events.clear();
        // A timed scan fires stopScanCallBack exactly 1000 ms after it starts.
        ble.scanDeviceWithTime(1000);
        idleFor(999);
        assertTrue(events.isEmpty());
        idleFor(1);
        assertEquals("[stopped]", events.toString());
        // Only one stop is seen, at 3000 ms, so the second timed call replaces the first one's
        // timer; afterwards no scan callback stays registered with the scanner.
        ble.scanDevice(2000, "Aroma31");
        ble.scanDevice(3000, "Aroma31");
        idleFor(2999);
        assertEquals("[stopped]", events.toString());
        idleFor(1);
        assertEquals("[stopped, stopped]", events.toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Parts of 20, 20 and 3 bytes arrive at 0, 300 and 600 ms, and the loop ends at 900 ms. At
     * 1099 ms, 499 ms after the last part, nothing has been reported; at 1100 ms the 43 joined
     * bytes arrive as one notification.
     */
    @Test
    public void splitNotificationsAreJoinedAfterHalfASecondOfQuiet() {
        final List<byte[]> second = new ArrayList<>();
        // Added on top of the listener from listen(); both receive the joined value, so
        // registering adds a listener rather than replacing one.
        ble.registerCallback(new BleCallbackHelper() {
            @Override
            public void nofifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value) {
                second.add(value);
            }
        });
        link(diffuser);
        events.clear();
        ble.setiSpiltData(true);
        byte[] whole = new byte[43];
        for (int i = 0; i < whole.length; i++) {
            whole[i] = (byte) (i + 1);
        }
        for (int from = 0; from < whole.length; from += 20) {
            byte[] part = new byte[Math.min(20, whole.length - from)];
            System.arraycopy(whole, from, part, 0, part.length);
            diffuser.sendNotification(part);
            idleFor(300);
        }
        idleFor(199);
        assertTrue(events.isEmpty());
        idleFor(1);
        assertEquals("[" + Diffuser.NOTIFY + " " + StringHexUtils.Bytes2HexString(whole) + "]", events.toString());
        assertArrayEquals(whole, second.get(0));

        // With splitting off, a notification is delivered at once and lands right after the joined
        // one at index 0.
        ble.setiSpiltData(false);
        diffuser.sendNotification(new byte[]{1, 2});
        idle();
        assertEquals(Diffuser.NOTIFY + " 0102", events.get(1));
    }

    /**
     * The status query written here is answered with frames for commands 01-06 and 08. The first
     * is power 0 (73+01 gives sum 74) and the last is lamp mode 0 (sum 7B); the extra 0A follows
     * them. Each log entry starts with its prefix once, then one hex line per frame.
     */
    @Test
    public void theLogMapKeepsWhatWasSentAndReceived() {
        link(diffuser);
        ble.setData(new byte[]{0x73, 0x07, 0, 0, 0, 0x7A}, MAC, SERVICE, Diffuser.WRITE.toString());
        idleFor(100);
        diffuser.sendNotification(new byte[]{0x0A});
        assertEquals("发送的数据：73070000007A\n", ble.getLogMap().get(BleManager.SENDSTRING));
        assertTrue(ble.getLogMap().get(BleManager.RECIVICESTRING).startsWith("接收的数据：730100000074\n"));
        assertTrue(ble.getLogMap().get(BleManager.RECIVICESTRING).endsWith("73080000007B\n0A\n"));
        ble.cleanLogMap();
        assertTrue(ble.getLogMap().isEmpty());
    }

    /**
     * Enabling writes the notification value to the 2902 descriptor only, and the added 2901
     * descriptor keeps a null value. Indicate replaces it with the indication value and disabling
     * with the disable value. A MAC with no link raises SjtyException.
     */
    @Test
    public void notificationsAndIndicationsAreSwitchedThroughTheDescriptors() {
        BluetoothGatt gatt = link(diffuser);
        BluetoothGattCharacteristic notify = gatt.getService(Diffuser.SERVICE).getCharacteristic(Diffuser.NOTIFY);
        BluetoothGattDescriptor config = notify.getDescriptor(Diffuser.CONFIG);
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ);
        notify.addDescriptor(description);
        ble.setCharacteristicNotification(MAC, SERVICE, Diffuser.NOTIFY.toString(), true);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertNull(description.getValue());
        ble.setCharacteristicNotificationIndicate(MAC, SERVICE, Diffuser.NOTIFY.toString(), true);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, config.getValue());
        ble.setCharacteristicNotification(MAC, SERVICE, Diffuser.NOTIFY.toString(), false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, config.getValue());
        try {
            ble.setCharacteristicNotification("00:00:00:00:00:00", SERVICE, Diffuser.NOTIFY.toString(), true);
            fail();
        } catch (SjtyException expected) {
            assertTrue(expected.getMessage().startsWith("连接池中没有找到Gatt"));
        }
    }

    /**
     * An unknown MAC leaves both links in the map. Closing one MAC closes its gatt and removes it
     * while the other link stays open. closeAll closes the rest and empties the map.
     */
    @Test
    public void closeDropsOneLinkOrAllAndIgnoresAnUnknownMac() {
        BluetoothGatt gatt = link(diffuser);
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        BluetoothGatt gatt31 = link(aroma31);
        ble.close("00:00:00:00:00:00");
        assertEquals(2, ble.getPeripheralHashMap().size());
        ble.close(MAC);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(ble.getBluetoothGatt(MAC));
        assertFalse(shadowOf(gatt31).isClosed());
        ble.closeAll();
        assertTrue(shadowOf(gatt31).isClosed());
        assertTrue(ble.getPeripheralHashMap().isEmpty());
    }

    /**
     * Devices 00 to 03 are named " Aroma31 ", "aroma31", none and "Aroma33". With the filter
     * Aroma31, each class passes only 00: its trimmed name matches, and the match is
     * case-sensitive, so 00 appears twice. After setFilterName() with no names, the 5.0 callback
     * passes every named device (00, 01, 03) and still drops the nameless one.
     */
    @Test
    public void bothScanCallbacksPassOnlyNamedDevicesWhoseTrimmedNameIsInTheFilter() {
        final List<String> found = new ArrayList<>();
        FindDeviceCallback callback = new FindDeviceCallback() {
            @Override
            public void findDevices(List<BluetoothDevice> list) {
            }

            @Override
            public void findDevice(BluetoothDevice device) {
                found.add(device.getAddress());
            }
        };
        String[] names = {" Aroma31 ", "aroma31", null, "Aroma33"};
        List<BluetoothDevice> devices = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // The address is built from the index, which stays valid for up to ten devices.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:0" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        ScanCallback_4_3 old = new ScanCallback_4_3(new String[]{"Aroma31"}, callback);
        ScanCallback_5_0 le = new ScanCallback_5_0(new String[]{"Aroma31"}, callback);
        for (BluetoothDevice device : devices) {
            old.onLeScan(device, -50, new byte[0]);
            le.onScanResult(0, new android.bluetooth.le.ScanResult(device, null, -50, 0L));
        }
        assertEquals("[00:00:00:00:00:00, 00:00:00:00:00:00]", found.toString());
        found.clear();
        le.setFilterName();
        for (BluetoothDevice device : devices) {
            le.onScanResult(0, new android.bluetooth.le.ScanResult(device, null, -50, 0L));
        }
        assertEquals("[00:00:00:00:00:00, 00:00:00:00:00:01, 00:00:00:00:00:03]", found.toString());
    }
}
