/*
 * Lists device types the user can pick, merging ScanDevice rows stored with LitePal and devices
 * found by a BLE scan, with one entry per device name. Start-up runs a chain: ask to enable
 * Bluetooth, then require the GPS location provider, then scan through the generated
 * PermissionsDispatcher once the listed permissions are granted, with onActivityResult resuming
 * the chain after each settings screen. Tapping an entry stores it and either opens MainActivity
 * for an already connected device of that name or drops all connections and opens
 * BleSearchActivity to look for it. The back key closes every BLE link and quits the app half a
 * second later.
 */
package com.vellenia.aromalife.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.R;
import com.vellenia.aromalife.adapter.ProductTypeListViewAdapter;
import com.vellenia.aromalife.bean.ScanDevice;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.aromalife.widget.MyClickSpan;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.server.BleCallbackHelper;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class StartActivity extends BaseActiviy {

    private ListView productTypeListView;
    private ProductTypeListViewAdapter productTypeListViewAdapter;
    /**
     * Entries shown in the list; names stay unique because every add is guarded by isHasName.
     */
    private List<ScanDevice> productTypes = new ArrayList<>();
    /**
     * Devices already taken from the current scan, matched by BluetoothDevice equality, so
     * repeated advertisements are ignored.
     */
    private List<BluetoothDevice> searchDevice = new ArrayList<>();
    private ImageView selectedIv;
    // 蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    private BleManager bleManager;
    private TextView userAgreement;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;

    private void intData() {
        // Loads stored entries in the background and adds only those whose name is not listed yet,
        // so entries already added by a scan are not doubled.
        DataSupport.findAllAsync(ScanDevice.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {
                if (t.size() != 0) {
                    List<ScanDevice> deviceList = (List<ScanDevice>) t;
                    for (ScanDevice scanDevice : deviceList) {
                        String name = scanDevice.deviceName;
                        if (!isHasName(name)) {
                            productTypes.add(scanDevice);
                        }
                    }
                    productTypeListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private boolean isHasName(String name) {
        // Linear search by exact name, shared by the stored load and the scan callback.
        for (ScanDevice scandevice : productTypes) {
            if (name.equals(scandevice.deviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initBlueTooth();
        LogUtils.debug("", "Version==" + Build.VERSION.SDK_INT);
        bleManager = BleManager.getInstance(this);
        // initBlueTooth has already called finish() when there is no adapter; returning skips all
        // setup that would need one.
        if (mBluetoothAdapter == null) {
            return;
        }

        productTypeListView = (ListView) findViewById(R.id.productTypeListView);
        productTypeListViewAdapter = new ProductTypeListViewAdapter(this, productTypes);
        productTypeListView.setAdapter(productTypeListViewAdapter);
        productTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // With Bluetooth off, the tap only asks to enable it and nothing about the tapped
                // entry is stored, so the user taps again after returning.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {

                    ScanDevice scanDevice = (ScanDevice) productTypeListViewAdapter.getItem(i);
                    // Updates the row with this id if one exists, otherwise inserts the entry.
                    scanDevice.saveOrUpdate(" id = ?", scanDevice.id + "");

                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        // A live connection is reused only when the first connected device's name
                        // equals the picked entry's name; MainActivity then receives that device's
                        // MAC as "address".
                        XiangXunDevice firstConnected = (XiangXunDevice) DeviceConnectedBus.getInstance(StartActivity.this).getFristConnected();
                        if (firstConnected != null && firstConnected.isConnection()) {
                            if (firstConnected.getBluetoothGatt().getDevice().getName().equals(scanDevice.deviceName)) {
                                Intent in = new Intent(StartActivity.this, MainActivity.class);
                                in.putExtra("address", firstConnected.mMac);
                                startActivity(in);
                            } else {
                                // Otherwise any scan is stopped and every device dropped before
                                // BleSearchActivity looks for the picked name, passed as
                                // "searchName".
                                BleManager.getInstance(StartActivity.this).stopScan();
                                DeviceConnectedBus.getInstance(StartActivity.this).removeAllDevice();
                                Intent in = new Intent(StartActivity.this, BleSearchActivity.class);
                                in.putExtra("searchName", scanDevice.deviceName);
                                startActivity(in);
                            }
                        } else {
                            // Same teardown and search when nothing is connected.
                            BleManager.getInstance(StartActivity.this).stopScan();
                            DeviceConnectedBus.getInstance(StartActivity.this).removeAllDevice();
                            Intent in = new Intent(StartActivity.this, BleSearchActivity.class);
                            in.putExtra("searchName", scanDevice.deviceName);
                            startActivity(in);
                        }
                    }
                }
            }
        });

        // Stored entries load while openBluetooth starts the enable, location and permission
        // chain.
        intData();

        //判断是否已打开蓝牙
        openBluetooth();


        selectedIv = (ImageView) findViewById(R.id.selectedIv);
        selectedIv.setSelected(false);
        selectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIv.setSelected(!selectedIv.isSelected());
            }
        });

        userAgreement = (TextView) findViewById(R.id.userAgreement);

        // The links cover only the text inside each pair of 《》: in this 13-character string,
        // indices 1 to 4 and 8 to 11.
        initSpanPolicy("《隐私政策》和《用户协议》", userAgreement);

    }

    private void initSpanPolicy(String str, TextView spantext) {
        SpannableString userSpan = new SpannableString(str);
        MyClickSpan span = new MyClickSpan(this, Color.parseColor("#3588A6"), false) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                // Each link opens AgreementActivity, passing "1" or "2" as the "position" extra to
                // tell the two links apart.
                startActivity(new Intent(StartActivity.this, AgreementActivity.class).putExtra("position", "1"));

            }
        };

        userSpan.setSpan(span, 1, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        MyClickSpan span2 = new MyClickSpan(this, Color.parseColor("#3588A6"), false) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                startActivity(new Intent(StartActivity.this, AgreementActivity.class).putExtra("position", "2"));
            }
        };

        userSpan.setSpan(span2, 8, str.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod makes the click spans respond to taps; the transparent highlight
        // hides the colour flash when a link is pressed.
        spantext.setMovementMethod(LinkMovementMethod.getInstance());
        spantext.setHighlightColor(Color.TRANSPARENT);
        spantext.setText(userSpan);

    }

    private void openBluetooth() {
        // First step of the start-up chain; if Bluetooth is off, the rest continues in
        // onActivityResult.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (isLocationEnable(this)) {
                StartActivityPermissionsDispatcher.scanDeviceWithCheck(StartActivity.this);
            } else {
                setLocationService();
            }

        }
    }

    /**
     * Only the GPS provider is checked, so network-based location alone counts as off.
     */
    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 设置定位服务
     */
    private void setLocationService() {
        // The result comes back in onActivityResult under REQUEST_CODE_LOCATION_SETTINGS.
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining the Bluetooth request ends the chain with no scan. After the location settings
        // screen the scan starts only if GPS is now on; the user is not sent back to settings.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                if (isLocationEnable(this)) {
                    StartActivityPermissionsDispatcher.scanDeviceWithCheck(StartActivity.this);
                } else {
                    setLocationService();
                }

            }
        } else if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (isLocationEnable(this)) {
                StartActivityPermissionsDispatcher.scanDeviceWithCheck(StartActivity.this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scan results reach helper only while the activity is in the foreground; onPause stops
        // the scan and unregisters it.
        bleManager.registerCallback(helper);

    }

    @Override
    protected void onPause() {
        super.onPause();
        bleManager.stopScan();
        bleManager.unRegisterCallback(helper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.getInstance(StartActivity.this).unRegisterCallback(helper);
    }

    private BleCallbackHelper helper = new BleCallbackHelper() {


        @Override
        public void scanDeviceCallBack(BluetoothDevice device) {
            // Skips devices already seen in this scan and names already listed. A stored row with
            // the same name is reused so its id is kept, letting the later saveOrUpdate by id
            // update it; otherwise a new ScanDevice is built. The MAC is refreshed from the scan
            // either way.
            if (!searchDevice.contains(device)) {
                String address = device.getAddress();
                String name = device.getName();
                if (!isHasName(name)) {
                    List<ScanDevice> savedDevices = DataSupport.where(" deviceName = ?", name).find(ScanDevice.class);
                    ScanDevice scanDevice;
                    if (savedDevices == null || savedDevices.size() == 0) {
                        scanDevice = new ScanDevice();
                    } else {
                        scanDevice = savedDevices.get(0);
                    }
                    scanDevice.deviceName = name;
                    scanDevice.mac = address;
                    productTypes.add(scanDevice);
                    searchDevice.add(device);
                    productTypeListViewAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void stopScanCallBack() {

        }
    };

    /**
     * Called through StartActivityPermissionsDispatcher.scanDeviceWithCheck, which runs it only
     * once all listed permissions are granted. Clearing searchDevice lets devices from an earlier
     * scan be taken again, though names already listed are still filtered out.
     */
    @NeedsPermission({Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void scanDevice() {
        searchDevice.clear();
        bleManager.scanDevice(new String[]{"Aromalife", "Aroma31", "Aroma33"});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to the generated dispatcher so that a granted request
        // goes on to scanDevice.
        StartActivityPermissionsDispatcher.onRequestPermissionsResult(StartActivity.this, requestCode, grantResults);
    }


    public void initBlueTooth() {
        //获取默认蓝牙适配器，即本机蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //弹出框提示
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "不支持蓝牙", Toast.LENGTH_SHORT).show();
            // Without a Bluetooth adapter the screen closes, and onCreate stops after this.
            finish();
            return;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On back press every BLE link is closed at once, while unbinding the music service and
        // exiting wait 500 ms; the event still goes to super, so the default back handling runs in
        // the meantime.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //关闭所有的蓝牙链接
            DeviceConnectedBus.getInstance(StartActivity.this).removeAllDevice();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    APPContext.getInstance().unbindMusicService();
                    APPContext.getInstance().exit();//退出App
                }
            }, 500);
            return super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

}
