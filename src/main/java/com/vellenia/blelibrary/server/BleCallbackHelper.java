/*
 * Gives an empty body to every method of BleCallbackInterface, so a subclass can override only the
 * events it cares about and inherit silent no-ops for the rest.
 */
package com.vellenia.blelibrary.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;

public class BleCallbackHelper implements BleCallbackInterface {

    /**
     * Single-device and whole-list scan results are separate overloads, and overriding one leaves
     * the other as a no-op.
     */
    @Override
    public void scanDeviceCallBack(BluetoothDevice device) {

    }

    @Override
    public void scanDeviceCallBack(List<BluetoothDevice> mDeviceList) {

    }

    @Override
    public void stopScanCallBack() {

    }

    @Override
    public void connectedSuccessCallBack(BluetoothGatt mBluetoothGatt) {

    }

    @Override
    public void disConnectedCallBack(BluetoothGatt mBluetoothGatt) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void nofifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value) {

    }

    /**
     * Both writeSuccessCallBack overloads are empty and independent, so a subclass that needs the
     * GATT status must override this three-argument form rather than the two-argument one.
     */
    @Override
    public void writeSuccessCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void writeSuccessCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }
}
