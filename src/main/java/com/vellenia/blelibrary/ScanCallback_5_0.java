/*
 * Takes the device from each Android 5.0 ScanResult and drops it when it has no name. When the
 * filter is non-empty, it also drops a device whose trimmed name equals no filter entry. Accepted
 * devices go to a FindDeviceCallback and build up in one duplicate-free list until cleanSearch.
 * onScanFailed passes the error code only to the base class, not to the callback.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 5.0的scan回调
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanCallback_5_0 extends ScanCallback {
    public static final String TAG = ScanCallback_5_0.class.getName();
    private String[] filterName = null;
    /**
     * Each device that passes the filter, once; cleanSearch empties it.
     */
    private List<BluetoothDevice> searchDevice = new ArrayList<>();
    private FindDeviceCallback callback;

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

    public ScanCallback_5_0(FindDeviceCallback callback) {
        this.callback = callback;
    }

    public ScanCallback_5_0(String[] filterName, FindDeviceCallback callback) {
        this.filterName = filterName;
        this.callback = callback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();

        String name = device.getName();
        if (name == null) {
            return;
        }
        // Only the device name is trimmed; filter entries are compared as given and
        // case-sensitively.
        name=name.trim();
        if (filterName != null && filterName.length > 0) {
            boolean isFilter = isFilter(name);
            if (!isFilter)return;

        }

        if (callback != null) {
            // Without a callback the device is not recorded either. findDevices receives the
            // accumulated list itself, then findDevice gets the one just seen.
            if (!searchDevice.contains(device)) {
                searchDevice.add(device);
            }
            callback.findDevices(searchDevice);
            callback.findDevice(device);
        }

    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    public void cleanSearch() {
        searchDevice.clear();
    }

    private boolean isFilter(String name) {
        boolean isFilter = false;
        for (int i = 0; i < filterName.length; i++) {
            if (name.equals(filterName[i])) {
                isFilter = true;

            }


        }
        return isFilter;
    }
}
