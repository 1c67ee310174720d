/*
 * Adapts Android's BluetoothGattCallback to the GattCallback interface. A successful connection
 * starts service discovery after a 200 ms pause, and only a successful discovery is reported as
 * connect. A disconnect clears the device's GATT cache before disConnect is reported. A status of
 * 133 or GATT_FAILURE clears the cache and calls gatt.connect() again, even when the same event
 * was also reported as a disconnect. Notifications, reads, writes and descriptor writes are
 * forwarded when a callback is set; with a null callback they are only logged or passed to the
 * base class.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.lang.reflect.Method;

public class MyBluetoothGattCallback extends BluetoothGattCallback {
    private GattCallback callback;
    private final String TAG = this.getClass().getName();
    private Context context;

    public MyBluetoothGattCallback(Context mContext, GattCallback gattCallback) {
        this.callback = gattCallback;
        this.context = mContext;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogUtils.debug(TAG, "onServicesDiscovered===gatt.statue == " + status);
        // A failed discovery is not reported, so the link stays up without connect ever being
        // called.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (callback != null) {
                callback.connect(gatt);
            }
        }
        super.onServicesDiscovered(gatt, status);

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();


       String uuid = characteristic.getUuid().toString();
        Log.d("sjty", "sjty APP收到的数据-- " + StringHexUtils.Bytes2HexString(value)+"----"+uuid);
        if (callback != null) {
            // nofityValue runs before onCharacteristicChanged, and both see the value array read
            // once above.
            callback.nofityValue(characteristic, gatt, value);
            callback.onCharacteristicChanged(gatt, characteristic);
            super.onCharacteristicChanged(gatt, characteristic);
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtils.debug(TAG, "gatt.statue == " + status + " newState==" + newState);
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {//连接成功
            //延时200ms发现服务
            try {
                // The sleep blocks the thread that delivers this callback, so later callbacks on
                // that thread wait behind it.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.discoverServices();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            if (callback != null) {
                refreshDeviceCache(gatt);
                callback.disConnect(gatt);
                Log.d(TAG, " disconnected  11");
            }
        }

            // This check is independent of the branch above. Example: newState DISCONNECTED with
            // status 133 first reports disConnect, then refreshes the cache again and reconnects
            // on the same gatt object.
            if (status == 133 || status == BluetoothGatt.GATT_FAILURE) {
                boolean isRefresh = refreshDeviceCache(gatt);
                LogUtils.debug(TAG, "isRefresh==" + isRefresh);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.connect();
            }

        super.onConnectionStateChange(gatt, status, newState);

    }

    /**
     * Calls a method named refresh on the gatt by reflection, which getMethod finds only if it is
     * public. Returns that method's result, or false when gatt is null or the lookup or call
     * throws.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){

        if (gatt == null) {
            return false;
        }

        try {

            Method refresh = gatt.getClass().getMethod("refresh");

            if (refresh != null) {

                return (Boolean) refresh.invoke(gatt);

            }

        }

        catch (Exception e) {

            Log.i(TAG, "An exception occured while refreshing device");

        }

        return false;

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (callback!=null){
            // The status overload is called for every write, successful or not; the two-argument
            // overload below runs only on GATT_SUCCESS.
            callback.writeSuccessCallBack(gatt,characteristic,status);
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (callback!=null){

                callback.writeSuccessCallBack(gatt, characteristic);
            }

        } else {
            Log.d(TAG, "写入失败！！");
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (callback!=null){
            callback.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (callback!=null){
            callback.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    /**
     * Receiver for the forwarded events; it is package-private, so implementations must live in
     * this package.
     */
    interface GattCallback {

        void connect(BluetoothGatt gatt);

        void disConnect(BluetoothGatt gatt);

        void writeSuccessCallBack(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status);

        void writeSuccessCallBack(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void nofityValue(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, byte[] value);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    }

}
