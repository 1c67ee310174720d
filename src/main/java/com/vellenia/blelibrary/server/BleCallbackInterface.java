/*
 * Declares the events a BLE client reports to its listener, covering scanning, connection and
 * disconnection, descriptor writes, characteristic changes and reads, notified values, and
 * completed writes.
 */
package com.vellenia.blelibrary.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;

public interface BleCallbackInterface {
    /**
     * Two overloads let scan results be reported per device or as a list, and an implementer must
     * supply both.
     */
    void scanDeviceCallBack(BluetoothDevice device);

    void scanDeviceCallBack(List<BluetoothDevice> mDeviceList);

    void stopScanCallBack();

    void connectedSuccessCallBack(BluetoothGatt mBluetoothGatt);

    void disConnectedCallBack(BluetoothGatt mBluetoothGatt);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Carries the characteristic UUID and the raw bytes.
     */
    void nofifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value);

    /**
     * Writes are reported with or without the GATT status code, and both forms must be
     * implemented.
     */
    void writeSuccessCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void writeSuccessCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
