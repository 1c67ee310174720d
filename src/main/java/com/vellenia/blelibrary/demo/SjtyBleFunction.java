/*
 * Supplies the fixed GATT service, write-characteristic and notify-characteristic UUID strings for
 * one device type on top of BaseDevice.
 */
package com.vellenia.blelibrary.demo;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.vellenia.blelibrary.base.impl.BaseDevice;

public class SjtyBleFunction extends BaseDevice {

    public SjtyBleFunction(Context context, BluetoothGatt gatt) {
        super(context, gatt);
    }

    @Override
    public String getServiceUUID() {
        // These use the Bluetooth base UUID, so they stand for the 16-bit values ffb0, ffb1 and
        // ffb2 respectively.
        return  "0000ffb0-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getWriteUUID() {
        return "0000ffb1-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getNotifyUUID() {
        return  "0000ffb2-0000-1000-8000-00805f9b34fb";
    }
}
