/*
 * Receives scan results either as a list of devices or as one device per call.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 扫描到设备的回调，由ScanCallback_4_3 / ScanCallback_5_0调用
 */
public interface FindDeviceCallback {

    void findDevices(List<BluetoothDevice> list);

    void findDevice(BluetoothDevice device);
}
