/*
 * Wraps Android Bluetooth LE for an app as a lazily created singleton. It scans, connects with
 * connectGatt, keeps each connected BluetoothGatt in a map keyed by MAC address, and hands every
 * scan and GATT event to the registered BleCallbackInterface listeners on the main-thread Handler.
 * Outgoing data is written either at once or through a queue: setData stores a whole command, the
 * Handler cuts it into 20-byte packets, and send writes one packet per message, 500 ms apart.
 * Incoming notifications are passed on at once, or, when iSpiltData is set, gathered and passed on
 * joined after 500 ms of silence. getInstance must run first, and initialize must have found an
 * adapter before any scan or connect call, since those dereference mBluetoothAdapter.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.vellenia.blelibrary.exception.SjtyException;
import com.vellenia.blelibrary.server.BleCallbackInterface;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;

public class BleManager {
    /**
     * Log tag for the messages in this class that do not use their own literal tag.
     */
    private static final String TAG = BleManager.class.getCanonicalName();
    /**
     * Key in logMap under which writeSuccessCallBack adds the hex text of each value written.
     */
    public static final String SENDSTRING = "sendString";
    /**
     * Key in logMap under which nofityValue adds the hex text of each received packet.
     */
    public static final String RECIVICESTRING = "receiveString";

    private final String USER_DESCRIPTION = "00002901-0000-1000-8000-00805F9B34FB";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902); the
     * setCharacteristicNotification methods write only descriptors whose UUID equals this one.
     */
    private final String CLIENT_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";


    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private Context mContext = null;

    /**
     * Listeners that get every event; the loops below are run on the main thread by mHandler, and
     * a listener is stored once because registerCallback checks contains first.
     */
    private List<BleCallbackInterface> mList = new Vector<>();

    /**
     * Connected GATT objects keyed by the address string from getDevice().getAddress(); the
     * connect callback adds to it, and only close(mac) removes from it, so callers must look up
     * with the same address text.
     */
    private HashMap<String, BluetoothGatt> peripheralHashMap = new HashMap();
    /**
     * GATT objects added and removed through the auto-connect helpers at the end of the class;
     * close(mac) empties the whole list, not just the entry of the closed device.
     */
    private List<BluetoothGatt> isAutoConnectedGatt = new ArrayList<>();
    /**
     * Running hex log of traffic: each GATT callback appends a new line to the text under
     * SENDSTRING or RECIVICESTRING.
     */
    private HashMap<String, String> logMap = new HashMap<>();

    /**
     * Returns the live map itself, so the caller sees later appends and cleanLogMap affects what
     * it holds.
     */
    public HashMap<String, String> getLogMap() {
        return logMap;
    }

    public void cleanLogMap() {
        logMap.clear();
    }


    /**
     * Set by the first getInstance call; later calls return it and ignore their Context argument.
     */
    private static BleManager bleManager;

    /**
     * Queues a SEND_COMMAND_WHAT message with no delay, which starts writing the packets in
     * dataqueue one by one.
     */
    public void postMessage(String mac, String serviceUUID, String characteristicUUID)
    {
        sendMessage(mac,serviceUUID,characteristicUUID,0);
    }

    /**
     * A listener passed twice is kept once, so it is not called twice per event.
     */
    public void registerCallback(BleCallbackInterface bci) {
        Log.d("","dlr bleCallbackInterface----------"+bci);
        if (!mList.contains(bci)) {
            mList.add(bci);
        }
    }

    public void unRegisterCallback(BleCallbackInterface bci) {
        mList.remove(bci);
    }

    public HashMap<String, BluetoothGatt> getPeripheralHashMap() {
        return peripheralHashMap;
    }

    /**
     * Keeps the application context, so the singleton does not hold on to the Activity or Service
     * passed in.
     */
    private BleManager(Context context) {
        mContext = context.getApplicationContext();
        initialize();
    }

    /**
     * Creates the instance on first use; the constructor runs initialize, so the adapter is looked
     * up then.
     */
    public static BleManager getInstance(Context mContext) {
        if (bleManager == null) {
            bleManager = new BleManager(mContext);
        }
        return bleManager;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     */
    public void initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        // A null adapter, as on a device without Bluetooth, leaves mBluetoothAdapter null, and the
        // scan and connect methods then dereference it.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // scanCallback_5_0 is built only on API 21 and above; below that it stays null, and the
        // scan methods use it only on their API 21 branch.
        if (Build.VERSION.SDK_INT >= 21) {
            initScanCallback_5();
        }
    }


    //*************扫描设备
    private ScanCallback_5_0 scanCallback_5_0;
    /**
     * Callback for the older startLeScan API; found devices are posted to the main thread and
     * passed to every listener, as a whole list or one at a time.
     */
    private ScanCallback_4_3 scanCallback_4_3 = new ScanCallback_4_3(new FindDeviceCallback() {
        @Override
        public void findDevices(final List<BluetoothDevice> list) {
            // Posting makes listeners run on the main thread whatever thread the scan callback
            // reports on.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallbackInterface inte : mList) {
                        if (inte != null) {
                            inte.scanDeviceCallBack(list);
                        }
                    }
                }
            });

        }

        @Override
        public void findDevice(final BluetoothDevice device) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallbackInterface inte : mList) {
                        if (inte != null) {
                            inte.scanDeviceCallBack(device);
                        }
                    }
                }
            });

        }
    });
    /**
     * Message kind for writing the next packet of dataqueue; sendMessage builds it, and the bundle
     * holds the mac, serviceUUID and characteristicUUID keys.
     */
    private static final int SEND_COMMAND_WHAT = 1;

    /**
     * Runs on the main looper, so dataqueue, reqDataQueue and the listener loops are handled on
     * one thread in the order messages arrive.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_COMMAND_WHAT:
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                        String mac = bundle.getString("mac");
                        String serviceUUID = bundle.getString("serviceUUID");
                        String characteristicUUID = bundle.getString("characteristicUUID");
                        // send writes one packet and, if more remain, posts the next
                        // SEND_COMMAND_WHAT itself 500 ms later.
                        send(mac,serviceUUID,characteristicUUID);
                    }
                    break;
                // Runs only once 500 ms have passed with no newer notification, because each new
                // packet removes the pending REQ message before posting a fresh one.
                case REQ_COMMAND_WHAT:
                    Bundle bundle1 = msg.getData();
                    if (bundle1 != null) {
                        String mac = bundle1.getString("mac");
                        String uuid = bundle1.getString("uuid");
                        byte[] data = bundle1.getByteArray("data");
                        BluetoothGatt gatt = peripheralHashMap.get(mac);
                        // If the device left peripheralHashMap during the 500 ms wait, as after
                        // close(mac), SjtyException is thrown here on the main thread.
                        if (gatt == null) {
                            throw new SjtyException("连接池中没有找到gattperipheralHashMap.size==" + peripheralHashMap.size());
                        }
                        // Joins every queued packet in arrival order and empties reqDataQueue,
                        // e.g. packets of 20, 20 and 5 bytes give one 45-byte array.
                        byte[] joined = remakeByte();
                        for (BleCallbackInterface bci : mList) {
                            if (bci != null) {
                                bci.nofifyValueCallBack(uuid, gatt, joined);
                            }
                        }
                    }
                    break;
                // Takes the oldest command from cmdDataQueue, turns it into the packets of
                // dataqueue and starts sending; each setData call posts one such message, so
                // commands are taken one per message.
                case WRITECMD:
                    Bundle bundle2 = msg.getData();
                    byte[] data = new byte[0];
                    String mac = bundle2.getString("mac");
                    String serviceUUID = bundle2.getString("serviceUUID");
                    String characteristicUUID = bundle2.getString("characteristicUUID");
                    if (cmdDataQueue != null) {
                        // poll returns null when cmdDataQueue is empty; splitPacketFor20Byte then
                        // returns an empty queue and send writes nothing.
                        data = cmdDataQueue.poll();
                    }
                    if (dataqueue != null) {
                        dataqueue.clear();
                        // The new packets replace dataqueue, so packets of an earlier command not
                        // yet written by then are dropped.
                        dataqueue = splitPacketFor20Byte(data);
                        postMessage(mac, serviceUUID, characteristicUUID);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted with a delay by the timed scan methods: it stops the scan and then calls
     * stopScanCallBack on every listener.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            // stopScan also removes this runnable, so a manual stopScan ends a timed scan without
            // stopScanCallBack being sent.
            stopScan();
            for (BleCallbackInterface bci : mList) {
                if (bci != null) {
                    bci.stopScanCallBack();
                }
            }
        }
    };

    /**
     * When true, notification packets are gathered in reqDataQueue and passed on joined; when
     * false, each packet goes to the listeners as it arrives; it is read on the main thread as
     * each packet is handled.
     */
    public boolean iSpiltData = false;
    private static final int REQ_COMMAND_WHAT = 2;
    /**
     * Packets waiting to be joined by remakeByte; only touched on the main thread, by
     * nofityValue's posted task and the REQ handler.
     */
    private Queue<byte[]> reqDataQueue=new LinkedList<>();
    /**
     * Whole commands waiting to be cut into packets; setData appends, and each WRITECMD message
     * takes one.
     */
    public Queue<byte[]> cmdDataQueue = new LinkedList<>();


    public void setiSpiltData(boolean iSpiltData) {
        this.iSpiltData = iSpiltData;
    }

    /**
     * Cancels any pending timed stop and current scan, starts a name-filtered scan, then stops it
     * after milisceond ms, e.g. scanDevice(10000, "ABC") ends and calls stopScanCallBack 10
     * seconds later.
     */
    public void scanDevice(long milisceond, final String... filterName) {
        Log.d("sjty", " filterName==" + filterName);
        mHandler.removeCallbacks(stopRunnable);
        stopScan();
        scanDevice(filterName);
        mHandler.postDelayed(stopRunnable, milisceond);
    }

    /**
     * Stops with the same API that the scan methods would have chosen, so the callback passed
     * matches the one used to start.
     */
    public void stopScan() {
        mHandler.removeCallbacks(stopRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // getBluetoothLeScanner returns null when Bluetooth is off, which sends the call
                // to stopLeScan.
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback_5_0);
                } else {
                    mBluetoothAdapter.stopLeScan(scanCallback_4_3);
                }
            }catch (NoClassDefFoundError error)
            {
                mBluetoothAdapter.stopLeScan(scanCallback_4_3);
            }

        } else {
            mBluetoothAdapter.stopLeScan(scanCallback_4_3);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallback_5() {
        scanCallback_5_0 = new ScanCallback_5_0(new FindDeviceCallback() {
            @Override
            public void findDevices(final List<BluetoothDevice> list) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.scanDeviceCallBack(list);
                            }
                        }
                    }
                });

            }

            @Override
            public void findDevice(final BluetoothDevice device) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.scanDeviceCallBack(device);
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Scans with no filter until stopScan; each scan variant calls cleanSearch on the callback it
     * is about to start.
     */
    public void scanDevice() {
        if (Build.VERSION.SDK_INT >= 21) {  //21 5.0
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                scanCallback_5_0.cleanSearch();
                bluetoothLeScanner.startScan(scanCallback_5_0);
            } else {
                scanCallback_4_3.cleanSearch();
                mBluetoothAdapter.startLeScan(scanCallback_4_3);
            }
        } else {
            scanCallback_4_3.cleanSearch();
            mBluetoothAdapter.startLeScan(scanCallback_4_3);
        }
    }

    /**
     * Unlike scanDevice(long, String...), it does not call stopScan first; it only cancels the
     * pending timed stop and reschedules it.
     */
    public void scanDeviceWithTime(long milisceond) {
        mHandler.removeCallbacks(stopRunnable);
        scanDevice();
        mHandler.postDelayed(stopRunnable, milisceond);
    }

    /**
     * Passes the names to the chosen callback with setFilterName before starting; unlike
     * scanDevice(), it also falls back to startLeScan when the scanner classes cannot be loaded.
     */
    public void scanDevice(final String... filterName) {
        Log.d("sjty", " filterName==" + filterName);
        if (Build.VERSION.SDK_INT >= 21) {  //21 5.0

            try {
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    scanCallback_5_0.setFilterName(filterName);
                    scanCallback_5_0.cleanSearch();
                    bluetoothLeScanner.startScan(scanCallback_5_0);
                } else {
                    scanCallback_4_3.setFilterName(filterName);
                    scanCallback_4_3.cleanSearch();
                    mBluetoothAdapter.startLeScan(scanCallback_4_3);
                }
            }catch (java.lang.NoClassDefFoundError noClassDefFoundError)
            {
                scanCallback_4_3.setFilterName(filterName);
                scanCallback_4_3.cleanSearch();
                mBluetoothAdapter.startLeScan(scanCallback_4_3);
            }

        } else {
            scanCallback_4_3.setFilterName(filterName);
            scanCallback_4_3.cleanSearch();
            mBluetoothAdapter.startLeScan(scanCallback_4_3);
        }
    }

    /**
     * Filters by advertised service UUIDs; on API 21 each UUID becomes its own ScanFilter, and
     * setFilterName is called with an empty name list; uuids must not be null.
     */
    public void scanDevice(UUID[] uuids) {
        if (Build.VERSION.SDK_INT >= 21) {  //21 5.0
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            List<ScanFilter> list = new ArrayList<>();
            for (int i = 0; i < uuids.length; i++) {
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids[i])).build();
                list.add(scanFilter);
            }
            if (bluetoothLeScanner != null) {
                scanCallback_5_0.setFilterName();
                scanCallback_5_0.cleanSearch();
                bluetoothLeScanner.startScan(list, new ScanSettings.Builder().build(), scanCallback_5_0);
            } else {
                scanCallback_4_3.setFilterName();
                scanCallback_4_3.cleanSearch();
                mBluetoothAdapter.startLeScan(uuids, scanCallback_4_3);
            }
        } else {
            scanCallback_4_3.setFilterName();
            scanCallback_4_3.cleanSearch();
            mBluetoothAdapter.startLeScan(uuids, scanCallback_4_3);
        }


    }

    /**
     * Connects with autoConnect false and returns silently when there is no adapter or no MAC;
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public void connectDevice(final String deviceMac) {
        if (mBluetoothAdapter == null || deviceMac == null) {
            return;
        }
        BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(deviceMac);
        if (remoteDevice == null) {
            return;
        }
        // Any running scan is stopped before connecting.
        stopScan();
        // Each connection gets its own MyBluetoothGattCallback, whose events below are posted to
        // the main thread before listeners see them.
        remoteDevice.connectGatt(mContext, false, new MyBluetoothGattCallback(mContext, new MyBluetoothGattCallback.GattCallback() {
            @Override
            public void connect(final BluetoothGatt peripheral) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String mac = peripheral.getDevice().getAddress();
                        // The entry is stored before listeners are told, so a listener can call
                        // writeData or setCharacteristicNotification with this MAC from
                        // connectedSuccessCallBack.
                        peripheralHashMap.put(mac, peripheral);
                        for (int i = 0; i < mList.size(); i++) {
                            BleCallbackInterface inte = mList.get(i);
                            if (inte != null) {
                                inte.connectedSuccessCallBack(peripheral);
                            }
                        }
                    }
                });
            }

            @Override
            public void disConnect(final BluetoothGatt peripheral) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.disConnectedCallBack(peripheral);
                            }
                        }
                        String mac = peripheral.getDevice().getAddress();
                        isAutoConnectedGatt.contains(peripheral);
                    }
                });
            }


            /**
             *
             * 回调的数据为20个byte，需要拼装成
             * @param characteristic
             * @param peripheral
             * @param bytes
             */
            @Override
            public void nofityValue(BluetoothGattCharacteristic characteristic, final BluetoothGatt peripheral, final byte[] bytes) {
                LogUtils.debug("sjty","bytes.length=="+bytes.length+"== value=="+ StringHexUtils.Bytes2HexString(bytes));

                // The first packet starts the RECIVICESTRING text with its label, and each later
                // one adds a new line.
                String receceString = StringHexUtils.Bytes2HexString(bytes);
                String s = logMap.get(RECIVICESTRING);
                if (s==null)
                {
                    logMap.put(RECIVICESTRING,"接收的数据："+receceString+"\n");
                }else
                {
                    logMap.put(RECIVICESTRING,s+receceString+"\n");
                }

                final String uuid = characteristic.getUuid().toString();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With iSpiltData, packets at 0, 100 and 200 ms each push the pending REQ
                        // message back, so one joined array reaches the listeners at about 700 ms.
                        if (iSpiltData) {
                            Log.d("sjty","bytes.length=="+bytes.length+"== value=="+ StringHexUtils.Bytes2HexString(bytes));
                            if (mHandler.hasMessages(REQ_COMMAND_WHAT)) {
                                mHandler.removeMessages(REQ_COMMAND_WHAT);
                            }
                            if (reqDataQueue != null) {
                                reqDataQueue.offer(bytes);
                            }
                            Message message = new Message();
                            message.what = REQ_COMMAND_WHAT;
                            Bundle bundle = new Bundle();
                            bundle.putString("mac", peripheral.getDevice().getAddress());
                            bundle.putByteArray("data", bytes);
                            bundle.putString("uuid", uuid);
                            message.setData(bundle);
                            // The bundle's data entry is not read by the REQ handler; the joined
                            // bytes come from reqDataQueue.
                            mHandler.sendMessageDelayed(message, 500);
                        } else {
                            for (BleCallbackInterface inte : mList) {
                                if (inte != null) {
                                    inte.nofifyValueCallBack(uuid, peripheral, bytes);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void writeSuccessCallBack(BluetoothGatt peripheral, BluetoothGattCharacteristic characteristic) {
                // Logs the value the characteristic holds when the write callback runs, under
                // SENDSTRING.
                String sendString = StringHexUtils.Bytes2HexString(characteristic.getValue());
                String s = logMap.get(SENDSTRING);
                if (s==null)
                {
                    logMap.put(SENDSTRING,"发送的数据："+sendString+"\n");
                }else
                {
                    logMap.put(SENDSTRING,s+sendString+"\n");
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.writeSuccessCallBack(peripheral, characteristic);
                            }
                        }
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt peripheral, final BluetoothGattDescriptor descriptor, final int status) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.onDescriptorWrite(peripheral, descriptor, status);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // Forwarded as readCharacteristic; the status code is not passed on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.readCharacteristic(gatt, characteristic);
                            }
                        }
                    }
                });
            }

            @Override
            public void writeSuccessCallBack(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // This three-argument variant passes the status on and does not touch logMap.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.writeSuccessCallBack(gatt, characteristic, status);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface inte : mList) {
                            if (inte != null) {
                                inte.onCharacteristicChanged(gatt, characteristic);
                            }
                        }
                    }
                });
            }
        }));
    }




    /**
     * Write to a given {@link BluetoothGattCharacteristic}.
     *
     * @param characteristic The characteristic to write to.
     */
    public synchronized void writeData(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, byte[] bytes) {
        // writeCharacteristic's boolean result is ignored; the outcome arrives later through the
        // write callbacks posted to listeners.
        characteristic.setValue(bytes);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * The write is delayed 100 ms on a Handler bound to the calling thread's Looper, so the caller
     * needs a Looper. The checks and their SjtyExceptions run inside that delayed task, not in
     * this call, and are caught and printed there, as when the device was closed meanwhile.
     * synchronized covers only the posting.
     */
    public synchronized void writeData(@NonNull final String mac, final String serviceUUID, final String writeUUID, final byte[] data) {
        // Exceptions other than SjtyException, such as IllegalArgumentException from
        // UUID.fromString on a malformed string, are not caught by this task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.debug("","writeData---"+mac);
                    if (mac==null||mac.equals(""))
                    {
                        throw new SjtyException("MAC地址为空" + " peripheralHashMap.size==" + peripheralHashMap.size());
                    }
                    // Only devices connected through connectDevice and not yet closed are found
                    // here.
                    BluetoothGatt gatt = peripheralHashMap.get(mac);
                    if (gatt == null) {
                        throw new SjtyException("连接池中没有找到Gatt" + " peripheralHashMap.size==" + peripheralHashMap.size());
                    }
                    // 通过UUID获取可写的Characteristic
                    BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
                    if (service == null) {
                        throw new SjtyException("没有发现服务");
                    }
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(writeUUID));
                    if (characteristic == null) {
                        throw new SjtyException("服务中没有发现写的特性");
                    }

                    characteristic.setValue(data);
                    // Android keeps one pending GATT operation per connection, so a write can be
                    // refused while another is pending; the queued path spaces packets 500 ms
                    // apart.
                    boolean success = gatt.writeCharacteristic(characteristic);
                    LogUtils.debug(TAG,"sjty writeData---"+success+"----"+StringHexUtils.Bytes2HexString(data));
                } catch (SjtyException e) {
                    e.printStackTrace();
                }
            }
        },100);

    }

    /**
     * Enables or disables the Indications on a given characteristic.
     *
     * @param characteristic characteristic to act on.
     * @param enabled        If true, enable Indication. False otherwise.
     */
    public void setCharacteristicNotification(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, boolean enabled) {
        // This variant writes ENABLE_INDICATION_VALUE on enable, while the MAC variant of the same
        // name writes ENABLE_NOTIFICATION_VALUE.
        gatt.setCharacteristicNotification(characteristic, enabled);
        // Only descriptors matching CLIENT_CONFIG are written; a characteristic without one gets
        // the local setCharacteristicNotification call and no descriptor write.
        for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
            if (UUID.fromString(CLIENT_CONFIG).equals(dp.getUuid())) {
                if (enabled) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    dp.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(dp);
            }
        }
    }

    /**
     * 存在可读
     * @param mac
     * @param serviceUUID
     * @param characteristicUUID
     * @param enabled
     */
    public void setCharacteristicNotification(String mac, String serviceUUID, @NonNull String characteristicUUID, boolean enabled) {
        // The checks throw SjtyException straight to the caller, unlike writeData, which checks
        // inside its delayed task.
        BluetoothGatt gatt = peripheralHashMap.get(mac);

            if (gatt == null) {
                throw new SjtyException("连接池中没有找到Gatt" + "==peripheralHashMap.size==" + peripheralHashMap.size());
            }
            BluetoothGattService serv = gatt.getService(UUID.fromString(serviceUUID));
            if (serv == null) {
                throw new SjtyException("没有发现服务");
            }
            BluetoothGattCharacteristic characteristic = serv.getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic == null) {
                throw new SjtyException("服务中没有发现通知的特性");
            }
            // Turns on local delivery of changes; the descriptor write below is what asks the
            // device to send them.
            gatt.setCharacteristicNotification(characteristic, enabled);
        int permisiion = characteristic.getProperties();
        Log.d(TAG,"permisiion="+permisiion);


            for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                if (UUID.fromString(CLIENT_CONFIG).equals(dp.getUuid())) {
                    if (enabled) {
                        dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    } else {
                        dp.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    // The boolean only says whether the write was started; its result arrives
                    // through onDescriptorWrite to listeners.
                    boolean isWriteDesciptor = gatt.writeDescriptor(dp);
                    Log.d(TAG,"success=="+isWriteDesciptor);
                }
            }

    }

    /**
     * 存在可写的
     * @param mac
     * @param serviceUUID
     * @param characteristicUUID
     * @param enabled
     */
    public void setCharacteristicNotificationIndicate(String mac, String serviceUUID, @NonNull String characteristicUUID, boolean enabled) {
        // Same steps as setCharacteristicNotification for a MAC, but enabling writes
        // ENABLE_INDICATION_VALUE.
        BluetoothGatt gatt = peripheralHashMap.get(mac);

        if (gatt == null) {
            throw new SjtyException("连接池中没有找到Gatt" + "==peripheralHashMap.size==" + peripheralHashMap.size());
        }
        BluetoothGattService serv = gatt.getService(UUID.fromString(serviceUUID));
        if (serv == null) {
            throw new SjtyException("没有发现服务");
        }
        BluetoothGattCharacteristic characteristic = serv.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null) {
            throw new SjtyException("服务中没有发现指示的特性");
        }
        gatt.setCharacteristicNotification(characteristic, enabled);
        int permisiion = characteristic.getProperties();
        Log.d(TAG,"permisiion="+permisiion);


        for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
            if (UUID.fromString(CLIENT_CONFIG).equals(dp.getUuid())) {
                if (enabled) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

                } else {
                    dp.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                boolean isWriteDesciptor = gatt.writeDescriptor(dp);
                Log.d(TAG,"success=="+isWriteDesciptor);
            }
        }

    }

    //#utilities 工具类 获取服务 获取特性 断开连接
    public BluetoothGattService getBluetoothGattServer(String mac, String serviceUUID) {
        // Returns null for an unknown MAC or a service the device does not expose.
        BluetoothGatt gatt = peripheralHashMap.get(mac);
        if (gatt != null) {
            return gatt.getService(UUID.fromString(serviceUUID));
        } else {
            return null;
        }

    }

    /**
     * gatt must not be null; there is no check before getService.
     */
    public BluetoothGattService getBluetoothGattServer(BluetoothGatt gatt, String serviceUUID) {
        return gatt.getService(UUID.fromString(serviceUUID));
    }

    /**
     * bluetoothGattService must not be null, e.g. the null returned by getBluetoothGattServer for
     * an unknown MAC.
     */
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(BluetoothGattService bluetoothGattService, String characteristicUUID) {
        return bluetoothGattService.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    public void close(String mac) {
        // For an unknown MAC, gatt is null: refreshDeviceCache returns false, disconnect throws,
        // the exception is printed and the map is left as it was.
        BluetoothGatt gatt = peripheralHashMap.get(mac);
        try {
            refreshDeviceCache(gatt);
            gatt.disconnect();
            gatt.close();
            peripheralHashMap.remove(mac);
            // Empties the whole auto-connect list, whichever device is closed.
            isAutoConnectedGatt.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does not remove the entry from peripheralHashMap, so getBluetoothGatt still returns the
     * closed object; gatt must not be null.
     */
    public void close(BluetoothGatt gatt) {
        refreshDeviceCache(gatt);
        gatt.disconnect();
        gatt.close();

    }

    public void closeAll() {
        // close(mac) removes entries, so iterate over a copy of the keys
        List<String> macs = new ArrayList<>(peripheralHashMap.keySet());
        for (String mac : macs) {
            close(mac);
        }
    }

    /**
     * Calls BluetoothGatt's refresh method by reflection; getMethod throws rather than returning
     * null when it is absent, and that or any failure of the call is logged and gives false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                Log.i(TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }

    //#获取Bluetooth
    public BluetoothGatt getBluetoothGatt(String mac) {
        // Returns null when the MAC was never connected here or was closed with close(mac).
        return peripheralHashMap.get(mac);
    }

    /**
     * Message kind for taking the next command from cmdDataQueue; posted by setData.
     */
    private static final int WRITECMD = 3;
    /**
     * Packets of the command being sent; send takes them from the head, and each WRITECMD replaces
     * the queue.
     */
    private Queue<byte[]> dataqueue = new LinkedList<>();

    //***************发送数据
    private void send(String mac, String serviceUUID, String characteristicUUID) {
        // Writes one packet, then, if any remain, posts the next SEND_COMMAND_WHAT 500 ms later,
        // e.g. a 45-byte command goes out as 20, 20 and 5 bytes about half a second apart, each
        // write 100 ms after its message.
        if (dataqueue != null && !dataqueue.isEmpty()) {
            if (dataqueue.peek() != null) {
                byte[] bytes = dataqueue.poll();
                try {
                    // writeData only posts a delayed task, so failures in the write are printed
                    // inside that task, not caught here.
                    writeData(mac, serviceUUID, characteristicUUID, bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dataqueue.peek() != null) {
                sendMessage(mac, serviceUUID, characteristicUUID, 500);
            }
        }

    }

    /**
     * Adds the command and posts a WRITECMD message, so commands are cut and sent in the order of
     * these calls.
     */
    public void setData(final byte[] data, final String mac, String serviceUUID, String characteristicUUID) {
        cmdDataQueue.add(data);
        Message message = new Message();
        message.what = WRITECMD;
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        bundle.putString("serviceUUID", serviceUUID);
        bundle.putString("characteristicUUID", characteristicUUID);
        message.setData(bundle);
        mHandler.sendMessageDelayed(message, 0);
    }

    /**
     * Builds the SEND_COMMAND_WHAT bundle with the keys the Handler reads back.
     */
    private void sendMessage(String mac, String serviceUUID, String characteristicUUID, long delayMillis) {
        Message message = new Message();
        message.what = SEND_COMMAND_WHAT;
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        bundle.putString("serviceUUID", serviceUUID);
        bundle.putString("characteristicUUID", characteristicUUID);
        message.setData(bundle);
        mHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Returns null when no packets are queued; otherwise sums the lengths, then copies each packet
     * at its offset, e.g. 20 and 5 bytes go to offsets 0 and 20 of a 25-byte array.
     */
    private byte[] remakeByte() {
        byte[] bytes = null;
        if (!reqDataQueue.isEmpty()) {
            int dataLengh = 0;
            for (byte[] b : reqDataQueue) {
                dataLengh += b.length;
            }
            Log.d("sjty", "dataLenght==" + dataLengh);
            bytes = new byte[dataLengh];
            int dataIndex = 0;
            for (byte[] packet : reqDataQueue) {
                Log.d("sjty", "dataIndex==" + dataIndex);
                Log.d("sjty", "b.length==" + packet.length);
                System.arraycopy(packet, 0, bytes, dataIndex, packet.length);
                dataIndex += packet.length;
            }
        }
        reqDataQueue.clear();
        return bytes;
    }

    /**
     * Cuts data into 20-byte pieces, the default LE write payload, with the remainder last: 45
     * bytes give 20, 20 and 5; null gives an empty queue; an empty array gives one empty packet.
     */
    private Queue<byte[]> splitPacketFor20Byte(byte[] data) {
        Queue<byte[]> packets = new LinkedList<byte[]>();
        if (data != null) {

            int i = 0;
            while (true) {
                // remaining holds the bytes from i onward; its length decides whether this is the
                // last packet.
                byte[] remaining = new byte[data.length - i];
                System.arraycopy(data, i, remaining, 0, data.length - i);
                byte[] packet;
                if (remaining.length <= 20) {
                    packet = new byte[remaining.length];
                    System.arraycopy(remaining, 0, packet, 0, remaining.length);
                    i += remaining.length;
                } else {
                    packet = new byte[20];
                    System.arraycopy(data, i, packet, 0, 20);
                    i += 20;
                }
                packets.offer(packet);

                // The loop ends only here, once i has reached the end of data.
                if (i >= data.length) {
                    return packets;
                }
            }
        }
        return packets;
    }

    /**
     * Adds a GATT object once; duplicates are ignored.
     */
    public void addAutoConnectedGatt(BluetoothGatt gatt) {
        if (!isAutoConnectedGatt.contains(gatt)) {
            isAutoConnectedGatt.add(gatt);
        }
    }

    /**
     * Removes the GATT object if present; a missing one is ignored.
     */
    public void remodeAutoConnectedGatt(BluetoothGatt gatt) {
        if (isAutoConnectedGatt.contains(gatt)) {
            isAutoConnectedGatt.remove(gatt);
        }
    }
}
