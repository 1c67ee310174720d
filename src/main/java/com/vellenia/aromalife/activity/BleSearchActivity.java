/*
 * Scans for a BLE device whose name matches the "searchName" extra and connects to each new device
 * it finds. On the first successful connection it wraps the GATT in a device model picked by that
 * name and registers it with DeviceConnectedBus. It then opens MainActivity with the device
 * address. A scan lasts 15 seconds; it starts 200 ms after creation and again on each button
 * press, and a scan that ends without a connection shows a timeout message. The callback helper is
 * registered in onCreate and onResume and removed in onPause and onDestroy, so results reach this
 * screen while it is in the foreground.
 */
package com.vellenia.aromalife.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.aromalife.R;
import com.vellenia.aromalife.bean.ScanDevice;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.aromalife.model.XiangXunDevice31;
import com.vellenia.aromalife.model.XiangXunDevice33;
import com.vellenia.aromalife.model.XiangXunDevice50;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.server.BleCallbackHelper;

import java.util.ArrayList;
import java.util.List;

public class BleSearchActivity extends BaseActiviy {
    private static final String TAG="BleSearchActivity";
    private Button bleScanBt;
    private TextView bleStatus;
    private Button problemBt;

    /**
     * Set true when a connection attempt starts and false when one succeeds.
     */
    private boolean isConnecting=true;
    /**
     * Devices already handled during this visit, so a repeated scan hit does not start a second
     * connection.
     */
    private List<BluetoothDevice> searchDevice=new ArrayList<>();
    /**
     * Used both as the scan name filter and to choose the device model class after connecting.
     */
    private String searchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_search);

        bleScanBt=(Button)findViewById(R.id.bleScanBt);
        bleScanBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seach();
            }
        });
        bleStatus=(TextView)findViewById(R.id.bleStatus);
        problemBt=(Button)findViewById(R.id.problemBt);
        problemBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(BleSearchActivity.this,ProblemActivity.class);
                startActivity(intent);
            }
        });
        searchName=getIntent().getStringExtra("searchName");
        // Registered here and again on each resume, since onPause removes it.
        BleManager.getInstance(this).registerCallback(bleCallbackHelper);



        //扫描蓝牙
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms after onCreate posts it, on the main thread's looper.
                seach();
            }
        },200);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so devices found before the pause can be connected again.
        searchDevice.clear();
        BleManager.getInstance(this).registerCallback(bleCallbackHelper);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleManager.getInstance(this).unRegisterCallback(bleCallbackHelper);
    }

    /**
     * Only the address is passed on. finish removes this screen, so Back from MainActivity does
     * not return to the search.
     */
    private void navToMain(String address, BluetoothGatt mmBluetoothGatt){
        Intent intent=new Intent(BleSearchActivity.this,MainActivity.class);
        intent.putExtra("address",address);
        startActivity(intent);
        finish();
    }

    private void seach(){
        bleStatus.setText(getString(R.string.scaning));
        // 15*1000 = 15000 ms scan duration, with a single-name filter taken from searchName.
        BleManager.getInstance(this).scanDevice(15*1000,new String[]{searchName});
    }

    private BleCallbackHelper bleCallbackHelper=new BleCallbackHelper() {
        @Override
        public void connectedSuccessCallBack(BluetoothGatt gatt) {
            isConnecting=false;
            XiangXunDevice xiangXunDevice;
            // Name to model mapping: "Aroma31" gives XiangXunDevice31, "Aromalife" gives
            // XiangXunDevice50, and "Aroma33" gives XiangXunDevice33.
            if ("Aroma31".equals(searchName)){
                xiangXunDevice=new XiangXunDevice31(BleSearchActivity.this,gatt);
            }else if ("Aromalife".equals(searchName)){
                xiangXunDevice=new XiangXunDevice50(BleSearchActivity.this,gatt);
            }else if ("Aroma33".equals(searchName)){
                xiangXunDevice=new XiangXunDevice33(BleSearchActivity.this,gatt);
            }else{
                xiangXunDevice=null;
            }

            String address=gatt.getDevice().getAddress();

            // A final copy so the anonymous listener below can capture the model.
            final XiangXunDevice connectedDevice=xiangXunDevice;
            xiangXunDevice.setNotificationFilsh(new NotificationFilsh() {
                @Override
                public void notificationFilsh(String s) {
                    LogUtils.debug(TAG,"uuid==="+s);
                    // Once the device reports that notification setup has finished, its status is
                    // queried with no result callback.
                    connectedDevice.queryStatusBlock(null);
                }
            });
            // Registered with the bus so later screens, such as ColorActivity, can fetch this
            // model by address through getDevice.
            DeviceConnectedBus.getInstance(BleSearchActivity.this).addDevice(xiangXunDevice);

            navToMain(address,gatt);
        }

        @Override
        public void scanDeviceCallBack(BluetoothDevice bluetoothDevice) {
            //新发现的设备加入列表并连接
            if (!searchDevice.contains(bluetoothDevice)) {
                searchDevice.add(bluetoothDevice);
                String address = bluetoothDevice.getAddress();
                String deviceName = bluetoothDevice.getName();
                // 蓝牙没有主动连接，自动连接一次
                ScanDevice scanDevice = new ScanDevice();
                scanDevice.deviceName = deviceName;
                scanDevice.mac = address;
                bleStatus.setText(getString(R.string.connecting));
                isConnecting=true;

                // The connection result arrives later in connectedSuccessCallBack, which builds
                // the model and leaves this screen.
                BleManager.getInstance(BleSearchActivity.this).connectDevice(scanDevice.mac);

            }
        }

        //超过15秒还是找不到设备
        @Override
        public void stopScanCallBack() {
            super.stopScanCallBack();
            // Reached when the 15-second scan ends; the status text and a long toast both show the
            // timeout string.
            bleStatus.setText(getString(R.string.connect_timeout));
            Toast.makeText(BleSearchActivity.this,getString(R.string.connect_timeout),Toast.LENGTH_LONG).show();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the callback again in case the activity is destroyed without a matching onPause.
        BleManager.getInstance(this).unRegisterCallback(bleCallbackHelper);
    }
}
