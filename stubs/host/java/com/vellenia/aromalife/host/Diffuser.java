/*
 * Plain stand-in for the aroma diffuser, a BLE device that is not rebuilt. It is seen by the
 * app's scans under a model name and an address; on connectGatt it reports the connection and
 * offers service ae00 with the write characteristic ae01 and the notify characteristic ae02 (with
 * its 2902 descriptor). It keeps its state, and each frame written to ae01
 * (73 CC D1 D2 D3 SUM; a frame with a wrong SUM is ignored) changes it and is answered on ae02:
 * commands 01-06 and 08 with the new value, 07 (status) with one frame for each of 01-06 and 08,
 * 09 (timer) with 73 09 M M H SUM, the minutes left in two bytes and the hours set. The minutes
 * left count down with the clock. It can also send any notification and drop the link.
 */
package com.vellenia.aromalife.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Diffuser {

    public static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every frame written to ae01, as upper-case hex, in order. */
    public final List<String> received = new ArrayList<>();
    public int power, timerHours, red, green, blue, workMode, mistMode = 1, brightness, lampMode;
    private long timerSetAt;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public Diffuser(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** One advertisement, seen by every scan that runs now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        }
    }

    /** The link drops (out of range, switched off). */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getValue());
            }
        });
        // the device answers the connection request a moment later
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private synchronized void receive(byte[] f) {
        StringBuilder hex = new StringBuilder();
        for (byte b : f) {
            hex.append(String.format("%02X", b));
        }
        received.add(hex.toString());
        if (f.length != 6 || (f[0] & 0xFF) != 0x73 || (byte) (f[0] + f[1] + f[2] + f[3] + f[4]) != f[5]) {
            return;
        }
        int d1 = f[2] & 0xFF;
        switch (f[1]) {
            case 1: power = d1; break;
            case 2: timerHours = d1; timerSetAt = SystemClock.elapsedRealtime(); break;
            case 3: red = d1; green = f[3] & 0xFF; blue = f[4] & 0xFF; lampMode = 1; break;
            case 4: workMode = d1; break;
            case 5: mistMode = d1; break;
            case 6: brightness = d1; break;
            case 8: lampMode = d1; break;
            case 7:
                for (int command : new int[]{1, 2, 3, 4, 5, 6, 8}) {
                    answer(command);
                }
                return;
            case 9: break;
            default: return;
        }
        answer(f[1]);
    }

    private int minutesLeft() {
        if (timerHours < 1 || timerHours > 24) {
            return 0;
        }
        long passed = (SystemClock.elapsedRealtime() - timerSetAt) / 60000;
        return (int) Math.max(0, timerHours * 60 - passed);
    }

    private void answer(int command) {
        int[] d;
        switch (command) {
            case 1: d = new int[]{power, 0, 0}; break;
            case 2: d = new int[]{timerHours, 0, 0}; break;
            case 3: d = new int[]{red, green, blue}; break;
            case 4: d = new int[]{workMode, 0, 0}; break;
            case 5: d = new int[]{mistMode, 0, 0}; break;
            case 6: d = new int[]{brightness, 0, 0}; break;
            case 8: d = new int[]{lampMode, 0, 0}; break;
            default: int m = minutesLeft(); d = new int[]{m >> 8, m & 0xFF, timerHours}; break;
        }
        byte[] frame = {0x73, (byte) command, (byte) d[0], (byte) d[1], (byte) d[2], 0};
        frame[5] = (byte) (frame[0] + frame[1] + frame[2] + frame[3] + frame[4]);
        sendNotification(frame);
    }

    /** Sends one notification on ae02. */
    public void sendNotification(byte[] value) {
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify);
    }
}
