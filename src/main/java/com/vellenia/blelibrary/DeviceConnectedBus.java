/*
 * Holds one process-wide map from MAC address to BaseDevice. addDevice fills it, and callers read
 * it by MAC, as any single entry, or as a live collection. Removal by MAC also disconnects and
 * closes the device's BluetoothGatt, while removal by object only drops the entry. removeAllDevice
 * unregisters, disconnects and closes each device before dropping it.
 */
package com.vellenia.blelibrary;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vellenia.blelibrary.base.impl.BaseDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DeviceConnectedBus {
    private static DeviceConnectedBus deviceConnectedBus;
    private Context mContext;
    public  HashMap<String,BaseDevice>deviceHashMap=new HashMap<>();

    private DeviceConnectedBus(Context context){
        this.mContext=context;
    }

    public static DeviceConnectedBus getInstance(Context context){
        if (deviceConnectedBus==null){
            // Only the application context is kept, and a context passed on later calls is
            // ignored.
            deviceConnectedBus=new DeviceConnectedBus(context.getApplicationContext());
        }
        return deviceConnectedBus;
    }
    public void addDevice(@NonNull BaseDevice baseDevice){
        // A device whose mMac is already present replaces the old entry without closing that
        // entry's Gatt.
        deviceHashMap.put(baseDevice.mMac,baseDevice);
    }

    public BaseDevice getDevice(String mac){
        if (deviceHashMap.containsKey(mac)){
            return deviceHashMap.get(mac);
        }
        return null;
    }

    /**
     * Returns the first value in HashMap iteration order, which is not insertion order, or null
     * when the map is empty.
     */
    public BaseDevice getFristConnected(){
        for (BaseDevice baseDevice:deviceHashMap.values()){
            return baseDevice;
        }
        return null;
    }
    public void removeDevice(String mac){
        if (deviceHashMap.containsKey(mac)){
           BaseDevice baseDevice= deviceHashMap.remove(mac);
            if (baseDevice.getBluetoothGatt()!=null){
                baseDevice.getBluetoothGatt().disconnect();
                baseDevice.getBluetoothGatt().close();

            }
        }
    }
    public void removeDevice(BaseDevice device){
        if (deviceHashMap.containsValue(device)){
            // Looks the entry up by device.mMac once the value is found; the Gatt is left open
            // here.
            deviceHashMap.remove(device.mMac);

        }
    }

    public HashMap<String, BaseDevice> getDeviceHashMap() {
        return deviceHashMap;
    }

    public Collection<BaseDevice> getAllConnectDevice(){
        return deviceHashMap.values();
    }

    public void removeAllDevice(){
        // iterate over a copy, removeDevice changes the map
        Collection<BaseDevice>  allDevice=new ArrayList<>(getAllConnectDevice());
        for (BaseDevice baseDevice:allDevice){
            baseDevice.cleanObject();
            if (baseDevice.getBluetoothGatt()!=null){
                baseDevice.getBluetoothGatt().disconnect();
                baseDevice.getBluetoothGatt().close();
            }
            removeDevice(baseDevice);

        }
    }




}
