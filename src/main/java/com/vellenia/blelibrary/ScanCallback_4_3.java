/*
 * Receives legacy LE scan results and drops devices with no name. When a filter is set, it also
 * drops devices whose trimmed name equals no filter entry. Each accepted device is reported to a
 * FindDeviceCallback and collected in a duplicate-free list that lasts until cleanSearch empties
 * it.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 4.3的scan回调
 */
public class ScanCallback_4_3 implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = "ScanCallback_4_3";
    private FindDeviceCallback callback;

    /**
     * Each device that passes the filter, once; cleanSearch empties it.
     */
    private List<BluetoothDevice>  searchDevice=new ArrayList<>();
    private String[] filterName = null;


    public ScanCallback_4_3(FindDeviceCallback callback) {
        this.callback = callback;
    }

    public ScanCallback_4_3(String[] filterName, FindDeviceCallback callback) {
        this.filterName=filterName;
        this.callback=callback;
    }

    public String[] getFilterName() {
        return filterName;
    }

    /**
     * Calling this with no arguments gives an empty array, which turns filtering off just as null
     * does.
     */
    public void setFilterName(String ...filterName) {
        this.filterName = filterName;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device==null)return;
        if (device.getName()==null)return;
        String name = device.getName().trim();
        if (name!=null){
            name=name.trim();
        }
        if (filterName !=null &&filterName.length>0){
            boolean isFilter=isFilter(name);
            if (!isFilter)return;
        }

        if (callback!=null){
            // Duplicates are found with BluetoothDevice.equals. findDevices gets the same list
            // object each time, so a receiver that keeps it sees later additions.
            if (!searchDevice.contains(device)) {
                searchDevice.add(device);
            }
            callback.findDevices(searchDevice);
            callback.findDevice(device);
        }
    }
    public void cleanSearch(){
        searchDevice.clear();
    }

    /**
     * The match is exact and case-sensitive, and filter entries are not trimmed, so a filter "Lamp
     * " never matches the trimmed name "Lamp".
     */
    private boolean isFilter(String name) {
        boolean isFilter=false;
        for (int i = 0; i < filterName.length; i++) {
            if (name.equals(filterName[i])) {
                isFilter=true;
            }
        }
        return isFilter;
    }


}
