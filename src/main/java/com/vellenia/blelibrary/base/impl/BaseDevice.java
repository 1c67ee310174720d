/*
 * Base for one connected BLE device identified by its MAC. Subclasses name the service, write and
 * notify characteristic UUIDs, and this class enables notifications, writes hex commands and
 * parses the replies. The constructor registers a BleCallbackHelper with BleManager, and this
 * class filters that helper's connect, disconnect and notify events down to its own MAC and notify
 * UUID. sendCommand stores one parser and one receiver, then writes the command; each matching
 * reply is parsed and returned. 200 ms after the last matching reply, receiveComplete fires and
 * both are cleared. A Timer can call realTimeSynchronization periodically, and cleanObject
 * unregisters the helper and stops that timer.
 */
package com.vellenia.blelibrary.base.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.DeviceInterface;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.exception.SjtyException;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.blelibrary.server.BleCallbackInterface;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class BaseDevice implements DeviceInterface {
    public BluetoothDevice mBluetoothDevice;
    /**
     * Starts false even though a gatt is supplied. Only this device's connect callback sets it
     * true, and its disconnect callback sets it false.
     */
    private boolean isConnection=false;
    public String mMac;//设备的mac地址
    public BleManager bleManager;
    public Context mContext;
    /**
     * Non-null exactly while real-time polling is scheduled, which isTimerRunning relies on.
     */
    private Timer timer;//定时 定时解析数据
    private BluetoothGatt bluetoothGatt;//BlueGatt对象
    private NotificationFilsh notificationFilsh;//打开通知事件的完成的接口
    private static final String TAG = "BaseDevice";
    private BleCallbackInterface bleCallbackInterface;
    /**
     * Quiet period in ms after the last matching reply before the exchange counts as complete.
     */
    private static final int COMPLETE_DELAY = 200;
    private static final int WHAT_RECEIVE_COMPLETE = 16;
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
     * peripheral to start or stop sending notifications or indications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private AnalyticDataInterface.ReturnDataInterface mReturnDataInterface;
    private AnalyticDataInterface.RealTimeDataInterface mRealTimeDataInterface;
    private AnalyticDataInterface mAnalyticDataInterface;
    public DeviceOffListener listener;
    /**
     * Bound to the Looper of the thread that constructs this object, so that thread needs one, and
     * completion is delivered there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // receiveComplete runs once per exchange. Clearing both fields means later packets
            // with the same header are no longer parsed until sendCommand runs again.
            if (msg.what == WHAT_RECEIVE_COMPLETE) {
                if (mReturnDataInterface != null) {
                    mReturnDataInterface.receiveComplete();
                    mReturnDataInterface = null;
                }
                if (mAnalyticDataInterface != null) {
                    mAnalyticDataInterface = null;
                }
            }

        }
    };

    private BleCallbackHelper bleCallbackHelper = new BleCallbackHelper() {
        @Override
        public void nofifyValueCallBack(String uuid, BluetoothGatt bluetoothGatt, byte[] value) {
            super.nofifyValueCallBack(uuid, bluetoothGatt, value);
            // Only the notify characteristic is handled. The MAC check happens inside
            // analysisData, so bleCallbackInterface is also called for another device's link when
            // the UUID matches.
            if (uuid.equalsIgnoreCase(getNotifyUUID())) {
                analysisData(uuid, bluetoothGatt, value);
                if (bleCallbackInterface != null) {
                    bleCallbackInterface.nofifyValueCallBack(uuid, bluetoothGatt, value);
                }
            }

        }

        @Override
        public void disConnectedCallBack(BluetoothGatt gatt) {
            super.disConnectedCallBack(gatt);
            // Every device hears every link; only this device's own link counts.
            if (!mMac.equals(gatt.getDevice().getAddress())) {
                return;
            }
            if (bleCallbackInterface != null) {
                bleCallbackInterface.disConnectedCallBack(gatt);

            }
            // bleCallbackInterface hears the disconnect before isConnection is cleared; the
            // listener and the disConnected hook hear it after.
            isConnection=false;
            if (listener!=null){
                listener.onOff(isConnection);
            }
            disConnected();
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt bluetoothGatt) {
            if (!mMac.equals(bluetoothGatt.getDevice().getAddress())) {
                return;
            }
            if (bleCallbackInterface != null) {
                bleCallbackInterface.connectedSuccessCallBack(bluetoothGatt);

            }
            isConnection=true;
            // Notifications are enabled again on every connection of this MAC, after the delays in
            // setNotification.
            setNotification(true);
        }
    };

    public abstract String getServiceUUID();//服务的uuid

    public abstract String getWriteUUID();//写数据的uuid

    public abstract String getNotifyUUID();//打开通知的uuid

    /**
     * Hook for subclasses that runs last in the disconnect callback; it does nothing here.
     */
    public void disConnected() {}

    public void setListener(DeviceOffListener listener) {
        this.listener = listener;
    }
    /**
     * The gatt must be non-null with a device attached, because its address becomes mMac. The
     * helper is registered here, so events may reach this object before the subclass constructor
     * finishes.
     */
    public BaseDevice(Context context, BluetoothGatt bluetoothGatt) {
        mContext = context;
        mMac = bluetoothGatt.getDevice().getAddress();
        bleManager = BleManager.getInstance(mContext);
        this.bluetoothGatt = bluetoothGatt;
        mBluetoothDevice = bluetoothGatt.getDevice();
        setNotification(true);
        bleManager.registerCallback(bleCallbackHelper);
    }

    public void setBleCallbackInterface(BleCallbackInterface bleCallbackInterface) {
        this.bleCallbackInterface = bleCallbackInterface;
    }

    public boolean isConnection() {
        return isConnection;
    }

    public void setConnection(boolean connection) {
        isConnection = connection;
    }

    /**
     * Both delays use a new Handler on the calling thread's Looper. The descriptor write runs
     * after 500 ms, and NotificationFilsh is told 200 ms later without any check that the write
     * succeeded.
     */
    public void setNotification(final boolean isEnable) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Throws SjtyException from inside the posted Runnable if the Gatt, the service or
                // the characteristic is missing.
                setCharacteristicNotification(getNotifyUUID(), isEnable);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (notificationFilsh != null) {
                            notificationFilsh.notificationFilsh(getNotifyUUID());
                        }
                    }
                }, 200);
            }
        }, 500);
    }

    public void setNotificationFilsh(NotificationFilsh notificationFilsh) {
        this.notificationFilsh = notificationFilsh;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * 设置指示通知
     *
     * @param name    特性的uuid
     * @param enabled 设置为true 打开指示，false 关闭通知
     */
    private void setCharacteristicNotificationIndicate(String name, boolean enabled) {
        BluetoothGattService bluetoothGattService;

        if (null == bluetoothGatt) {
            throw new SjtyException("连接池中没有找到Gatt==bluetoothGatte==" + bluetoothGatt);
        }
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));

        if (bluetoothGattService == null) {
            throw new SjtyException("没有发现服务");
        }
        BluetoothGattCharacteristic mBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(name));
        if (mBluetoothGattCharacteristic == null) {
            throw new SjtyException("服务中没有发现指示的特性");
        }
        // The local setting only routes incoming values to the app; the descriptor write below is
        // what makes the peripheral start or stop sending.
        bluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, enabled);
        Log.d(TAG, "permisiion=" + mBluetoothGattCharacteristic.getProperties());
        List<BluetoothGattDescriptor> descriptors = mBluetoothGattCharacteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
                if (enabled) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    // This zero value clears both the notification and the indication bits, so it
                    // also turns indications off.
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // Only the client configuration descriptor is written; Android allows one
                // outstanding GATT operation.
                boolean success = bluetoothGatt.writeDescriptor(descriptor);
                Log.d(TAG, "success==" + success);
            }

        }

    }

    /**
     * 设置读通知
     *
     * @param name    特性的uuid
     * @param enabled 设置为true 打开通知，false 关闭通知
     */
    private void setCharacteristicNotification(String name, boolean enabled) {
        BluetoothGattService bluetoothGattService;

        // Checks run in the order gatt, service, characteristic; the first missing one throws
        // SjtyException, and nothing is written.
        if (null == bluetoothGatt) {
            throw new SjtyException("连接池中没有找到Gatt==bluetoothGatt==" + bluetoothGatt);
        }
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));

        if (bluetoothGattService == null) {
            throw new SjtyException("没有发现服务");
        }
        BluetoothGattCharacteristic mBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(name));
        if (mBluetoothGattCharacteristic == null) {
            throw new SjtyException("服务中没有发现通知的特性");
        }
        bluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, enabled);
        List<BluetoothGattDescriptor> descriptors = mBluetoothGattCharacteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
                if (enabled ) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // Only the client configuration descriptor gets the enable or disable value.
                boolean success = bluetoothGatt.writeDescriptor(descriptor);
                LogUtils.debug("BaeDevice","success=" +success);
            }

        }

    }

    @Override
    public boolean isTimerRunning() {
        if (timer != null) {
            return true;
        }
        return false;
    }

    @Override
    public void stopRealTime() {
        if (timer != null) {
            // Cancelling stops future ticks, but a realTimeSynchronization run already in progress
            // on the Timer thread still finishes.
            timer.cancel();
            mRealTimeDataInterface = null;
            timer = null;
        }
    }

    @Override
    public void startRealTime(long time, AnalyticDataInterface.RealTimeDataInterface realTimeDataInterface) {
        // The receiver is always replaced, but when the timer already runs, its period stays and
        // the time argument is ignored.
        mRealTimeDataInterface = realTimeDataInterface;
        if (timer == null) {
            // time must be positive, because Timer.schedule rejects a zero or negative period.
            timer = new Timer();
            // First tick at once, then every `time` ms on the Timer thread, not the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    realTimeSynchronization();

                }
            }, 0, time);
        }
    }

    /**
     * Hook that runs on every timer tick, on the Timer thread rather than the main thread; it is
     * empty here.
     */
    public void realTimeSynchronization() {

    }

    @Override
    public <T> void analysisData(String uuid, BluetoothGatt bluetoothGatt, byte[] value) {
        // Packets from another MAC are dropped entirely, including the subclass hook at the end.
        String macAddress = bluetoothGatt.getDevice().getAddress();

        if (mMac.equals(macAddress)) {
            String hexData = StringHexUtils.Bytes2HexString(value);
            LogUtils.debug(TAG, "接收数据==" + hexData);
            // The real-time receiver gets every packet from this device as hex text, whether or
            // not a command is pending.
            if (mRealTimeDataInterface != null) {
                mRealTimeDataInterface.returnValue(hexData);
            }
            if (mAnalyticDataInterface != null) {


                int topStringLenth = mAnalyticDataInterface.getTopString().length();
                // A header is hex text, two characters per byte. Example: a header "A55A" takes
                // the first 4 characters. Shorter data gives a shorter string, which never matches.
                String topString = hexData.substring(0, Math.min(topStringLenth, hexData.length()));
                String notifyUuid = mAnalyticDataInterface.notifiUuId();


                // The header must match case-sensitively through String.equals, and the notify
                // UUID case-insensitively, before the parser runs.
                if (topString.equals(mAnalyticDataInterface.getTopString()) && uuid.equalsIgnoreCase(notifyUuid)) {
                    // The cast is unchecked; sendCommand always stores the parser and receiver of
                    // one T together, and the cast relies on that.
                    T returnData = (T) mAnalyticDataInterface.analyticData(hexData);
                    if (mReturnDataInterface != null) {
                        mReturnDataInterface.returnValue(returnData);
                    }
                    // Restarting the message each time makes completion fire 200 ms after the last
                    // matching packet. Example: replies at 0, 100 and 250 ms complete at 450 ms.
                    mHandler.removeMessages(WHAT_RECEIVE_COMPLETE);
                    mHandler.sendEmptyMessageDelayed(WHAT_RECEIVE_COMPLETE, COMPLETE_DELAY);


                }
            }




            // Subclass hook, called for every packet from this MAC after the parser step, whether
            // the header matched or not.
            analysisData(uuid, value);
        }

    }

    /**
     * The stored parser and receiver replace any earlier pair, so only the latest command's
     * replies are parsed.
     */
    protected <T> void sendCommand(String hexCommand, @NonNull AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface, @NonNull AnalyticDataInterface<T> analyticDataInterface) {
        this.mReturnDataInterface = returnDataInterface;
        this.mAnalyticDataInterface = analyticDataInterface;
        bleManager.setiSpiltData(false);
        // hexCommand is a hex string that is converted to bytes and written.
        byte[] data = StringHexUtils.hexStr2Bytes(hexCommand);
        writeData(data);
    }

    /**
     * Throws SjtyException when the gatt, service or write characteristic is missing. The result
     * of writeCharacteristic is only logged, so a rejected write is not reported to the caller.
     */
    private void writeData(byte[] data) {

        BluetoothGattService bluetoothGattService;
        if (null == bluetoothGatt) {
            throw new SjtyException("连接池中没有找到Gatt bluetoothGatt==" + bluetoothGatt);
        }
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));
        if (bluetoothGattService == null) {
            throw new SjtyException("没有发现服务");
        }

        BluetoothGattCharacteristic mBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(getWriteUUID()));
        if (mBluetoothGattCharacteristic == null) {
            throw new SjtyException("服务中没有发现写的特性");
        }
        mBluetoothGattCharacteristic.setValue(data);


        boolean written = bluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);

        LogUtils.debug(TAG, "sjty APP发送数据-- " + StringHexUtils.Bytes2HexString(data) + "---" + written);

    }

    public void analysisData(String uuid, byte[] value) {

    }

    public <T> void sendCommand(String hexCommand, @NonNull AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface, @NonNull AnalyticDataInterface<T> analyticDataInterface, String size) {
        this.mReturnDataInterface = returnDataInterface;
        this.mAnalyticDataInterface = analyticDataInterface;
        bleManager.setiSpiltData(false);
        byte[] data = StringHexUtils.hexStr2Bytes(hexCommand);
        writeData(data);

    }

    /**
     * 指令发送 是否为大包
     *
     * @param hexCommand             数据包
     * @param splitData              是否为大包 true:大包 false: 短包
     * @param returnDataInterface    解析完成数据回调
     * @param analyticDataInterface  异步数据解析
     * @param <T>                    考虑到解析出来的数据不同 把类型交由回调方处理
     */
    public <T> void sendCommand(String hexCommand, boolean splitData, @NonNull AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface, @NonNull AnalyticDataInterface<T> analyticDataInterface) {
        this.mReturnDataInterface = returnDataInterface;
        this.mAnalyticDataInterface = analyticDataInterface;
        // splitData is passed to BleManager as the split-data flag; the other overloads pass
        // false.
        bleManager.setiSpiltData(splitData);
        byte[] data = StringHexUtils.hexStr2Bytes(hexCommand);
        writeData(data);
    }

    public void cleanObject() {
        // After unregistering, this object gets no more connect, disconnect or notify events from
        // BleManager; the gatt itself is not closed here.
        bleManager.unRegisterCallback(bleCallbackHelper);
        stopRealTime();
    }
    /**
     * onOff receives false from this device's disconnect callback.
     */
    public interface DeviceOffListener {
        void onOff(boolean isConnected);
        void updateUi();
    }

}
