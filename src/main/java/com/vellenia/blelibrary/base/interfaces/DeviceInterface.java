/*
 * Starts and stops a timed real-time feed that hands hex to a callback, and takes raw notification
 * bytes with their UUID and gatt for parsing.
 */
package com.vellenia.blelibrary.base.interfaces;

import android.bluetooth.BluetoothGatt;

/**
 * 一个已连接外设的实时数据和数据解析
 */
public interface DeviceInterface {

    boolean isTimerRunning();

    void stopRealTime();

    void startRealTime(long time, AnalyticDataInterface.RealTimeDataInterface realTimeDataInterface);

    <T> void analysisData(String uuid, BluetoothGatt bluetoothGatt, byte[] value);
}
