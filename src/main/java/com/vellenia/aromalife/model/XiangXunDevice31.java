/*
 * A separate type with only a constructor, so it uses the parent's frames, UUIDs and cached state
 * unchanged.
 */
package com.vellenia.aromalife.model;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class XiangXunDevice31 extends XiangXunDevice {
    public XiangXunDevice31(Context context, BluetoothGatt gatt) {
        super(context, gatt);
    }
}
