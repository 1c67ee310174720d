/*
 * Only forwards its constructor, keeping XiangXunDevice's protocol, UUIDs and state fields as they
 * are.
 */
package com.vellenia.aromalife.model;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class XiangXunDevice50 extends XiangXunDevice{

    public XiangXunDevice50(Context context, BluetoothGatt gantt) {
        super(context, gantt);
    }
}
