/*
 * Controls a Bluetooth LE device through short hex command frames and keeps the state the device
 * reports in public fields. Each command method builds a hex string of 0x73, a command byte and
 * three payload bytes, appends a one-byte sum checksum with sumCheck, and passes it to
 * sendCommand. Along with the frame, it passes an AnalyticDataInterface that gives the notify
 * UUID, the reply prefix and the parser for the reply. Notifications arrive in analysisData, which
 * reports the on/off state. It then routes the frame through analyticWithData to update the cached
 * fields and tells the listener to refresh the UI.
 */
package com.vellenia.aromalife.model;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface.ReturnDataInterface;
import com.vellenia.blelibrary.utils.LogUtils;

import static com.vellenia.blelibrary.utils.StringHexUtils.Bytes2HexString;
import static com.vellenia.blelibrary.utils.StringHexUtils.getdoubleString;
import static com.vellenia.blelibrary.utils.StringHexUtils.hexStr2Bytes;
import static com.vellenia.blelibrary.utils.StringHexUtils.sixteenStr2Ten;
import static com.vellenia.blelibrary.utils.StringHexUtils.ten2Sixteen;
import static com.vellenia.blelibrary.utils.StringHexUtils.ten2SixteenOfOneByte;

public class XiangXunDevice extends BaseDevice {

    /**
     * Set before a switch command is sent, updated from 7301 replies, and cleared on disconnect
     * when a listener is attached.
     */
    public boolean swithcStatus;
    public boolean ligthStatus;
    /**
     * Set to 1 by deviceSetColor, to 2 or 0 by 7301 replies, and to the reported mode by
     * device7Light and 7308 replies.
     */
    public int ligth7Model;
    public int setTime;
    public String color;
    public boolean workModelStatus;
    /**
     * Starts true and is forced back to true when the device is switched off.
     */
    public boolean fogModelStatus = true;
    public int brightness;

    public XiangXunDevice(Context context, BluetoothGatt gatt) {
        super(context, gatt);
    }


    /**
     * 设置开关
     *
     * @param staus 状态 true - 打开  false - 关闭
     * @param <T>
     */
    public <T> void deviceOnOff(boolean staus, ReturnDataInterface<T> returnInterface) {
        // State is recorded before the device answers, so it reflects the request even if no reply
        // arrives.
        swithcStatus = staus;
        String mesgParmater;
        String s;
        if (staus) {
            // Frame 73 01 01 00 00; the checksum is 0x73+0x01+0x01 = 0x75, so the bytes sent are
            // 73 01 01 00 00 75.
            mesgParmater = "7301".concat("01").concat("0000");
            s = Bytes2HexString(sumCheck(hexStr2Bytes(mesgParmater)));
        }else {
            mesgParmater = "7301".concat("00").concat("0000");
            s = Bytes2HexString(sumCheck(hexStr2Bytes(mesgParmater)));
            // Switching off also resets both mode flags to true locally.
            fogModelStatus = true;
            workModelStatus = true;
        }
        sendCommand(s, returnInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7301";
            }

            @Override
            public T analyticData(String data) {
                // Characters 4–5 of the reply hex are its third byte; "01" means on.
                String topCode = data.substring(4, 6);
                if ("01".equals(topCode)) {
                    return (T) Boolean.valueOf(true);
                }else {
                    return (T)Boolean.valueOf(false);
                }
            }
        });

    }

    /**
     * 校验和.
     * @param mesgByte mesgByte
     * @return byte[]
     */
    private byte[] sumCheck(byte[] mesgByte){
        // Bytes are summed as signed Java values, but the cast keeps only the low 8 bits, which
        // equal the unsigned sum modulo 256.
        int sum = 0;
        byte[] resByte = new byte[mesgByte.length + 1];
        for (int i = 0; i < mesgByte.length ; i++) {
            sum = sum + mesgByte[i];
            resByte[i] = mesgByte[i];
        }
        // The checksum goes in one extra byte after the message, so the result is always one byte
        // longer than the input.
        resByte[resByte.length - 1] = (byte) sum;
        return resByte;
    }

    /**
     * 设置定时
     * @param time 定时时间
     * @param returnInterface 结果回调
     * @param <T>
     */
    public <T> void deviceSetTime(int time, ReturnDataInterface<T> returnInterface){
        // The time is converted to a hex string and then passed through getdoubleString before it
        // goes into the frame after 7302.
        String timeStr = getdoubleString(ten2Sixteen(time));
        String mesgParmaterTime = "7302".concat(timeStr).concat("0000");
        byte[] reslultHex = hexStr2Bytes(mesgParmaterTime);
        String s = Bytes2HexString(sumCheck(reslultHex));
        sendCommand(s, returnInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7302";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    /**
     * 设置颜色.
     * @param redStr redStr
     * @param greenStr greenStr
     * @param blueStr blueStr
     * @param returnDataInterface returnDataInterface
     * @param <T> T
     */
    public <T> void deviceSetColor(String redStr, String greenStr, String blueStr,ReturnDataInterface<T> returnDataInterface) {

        // A fixed colour marks the light mode as 1 before the command is sent.
        ligth7Model = 1;
        // The three strings are joined as-is, so each must be two hex characters for the frame to
        // keep its 73 03 R G B layout.
        String mesgParmater = "7303".concat(redStr).concat(greenStr).concat(blueStr);
        byte[] reslultHex = hexStr2Bytes(mesgParmater);
        String s = Bytes2HexString(sumCheck(reslultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7303";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    /**
     * 设置工作模式（间隔常亮）.
     * @param checked
     * @param returnDataInterface
     * @param <T>
     */
    public <T> void deviceWorkModel(boolean checked, ReturnDataInterface<T> returnDataInterface) {
        StringBuilder stringBuilder = new StringBuilder();
        workModelStatus = checked;
        // Command 04 with 01 for on or 00 for off, then two zero bytes.
        stringBuilder.append("73").append("04");
        if (checked) {
            stringBuilder.append("01");
        }else {
            stringBuilder.append("00");
        }
        stringBuilder.append("00").append("00");
        String mesgParmater = stringBuilder.toString();
        byte[] resultHex = hexStr2Bytes(mesgParmater);
        String s = Bytes2HexString(sumCheck(resultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7304";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    /**
     * 设置喷雾模式(间隔喷雾).
     * @param checked
     * @param returnDataInterface
     * @param <T>
     */
    public <T> void deviceFogModel(boolean checked, ReturnDataInterface<T> returnDataInterface) {

        StringBuilder stringBuilder = new StringBuilder();
        fogModelStatus = checked;
        // Same layout as deviceWorkModel with command 05: 01 or 00, then two zero bytes.
        stringBuilder.append("73").append("05");
        if (checked) {
            stringBuilder.append("01");
        }else {
            stringBuilder.append("00");
        }
        stringBuilder.append("00").append("00");
        String mesgParmater = stringBuilder.toString();
        byte[] resultHex = hexStr2Bytes(mesgParmater);
        String s = Bytes2HexString(sumCheck(resultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7305";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    public <T> void deviceLigth(int progressCount, ReturnDataInterface<T> returnDataInterface) {
        // The brightness value is written as one hex byte after 7306.
        String progressStr = ten2SixteenOfOneByte(progressCount);
        String mesgParmater = "7306".concat(progressStr).concat("0000");
        byte[] resultHex = hexStr2Bytes(mesgParmater);
        String s = Bytes2HexString(sumCheck(resultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7306";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    /**
     * 设置七彩灯模式
     * @param modelStr 模式(十六进制)
     * @param returnDataInterface
     * @param <T>
     */
    public <T> void device7Light(String modelStr, ReturnDataInterface<T> returnDataInterface) {
        // The hex mode string is stored as a number and also sent unchanged after 7308.
        ligth7Model = sixteenStr2Ten(modelStr);
        String mesgParmater = "7308".concat(modelStr).concat("0000");
        byte[] resultHex = hexStr2Bytes(mesgParmater);
        String s = Bytes2HexString(sumCheck(resultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7308";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    /**
     * 查询设备状态
     * @param returnDataInterface
     * @param <T>
     */
    public <T> void queryStatusBlock(ReturnDataInterface<T> returnDataInterface) {
        StringBuilder stringBuilder = new StringBuilder();
        // Command 07 with three zero bytes asks for the device status.
        stringBuilder.append("73").append("07").append("00").append("00").append("00");
        String mesgParmater = stringBuilder.toString();
        byte[] resultHex = hexStr2Bytes(mesgParmater);
        String s = Bytes2HexString(sumCheck(resultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                // Unlike the other commands, the reply prefix is empty here, and each reply is
                // routed through analyticWithData.
                return "";
            }

            @Override
            public T analyticData(String data) {
                // Fields are updated from the status reply before the raw hex is handed back.
                analyticWithData(data);
                return (T) data;
            }
        });
    }

    /**
     * Uses the first two bytes of the hex frame to pick which cached field to update. The third
     * byte is the flag or value for most commands.
     */
    private void analyticWithData(String data) {

        try {
            // A frame shorter than the needed substring throws; the catch below only logs it, so
            // the fields keep their old values.
            String top = data.substring(0, 4);
            if ("730b".equals(top)) {
                return;
            }
            String flagStr = data.substring(4, 6);
            if ("7301".equals(top)) {
                if ("01".equals(flagStr)) {
                    swithcStatus = true;
                    // Switching on sets the light mode to 2, and switching off sets it to 0.
                    ligth7Model = 2;
                }else {
                    swithcStatus = false;
                    ligth7Model = 0;
                }
            }
            if("7302".equals(top)){
                setTime = sixteenStr2Ten(flagStr);
            }

            if("7303".equals(top)){
                // The colour is characters 4–9, the three bytes after the prefix; for example,
                // 7303ff8000… gives "ff8000".
                color = data.substring(4,10);
            }

            if ("7304".equals(top)) {
                if ("01".equals(flagStr)) {
                    workModelStatus = true;
                }else {
                    workModelStatus = false;
                }
            }

            if ("7305".equals(top)) {
                if ("01".equals(flagStr)) {
                    fogModelStatus = true;
                }else {
                    fogModelStatus = false;
                }
            }

            if ("7306".equals(top)) {
                brightness = sixteenStr2Ten(flagStr);
            }

            if("7308".equals(top)){
                ligth7Model = sixteenStr2Ten(flagStr);
            }

        } catch (Exception e) {
            LogUtils.error("", e.toString(), e);
        }
    }

    /**
     * 查询定时时间.
     * @param returnDataInterface
     * @param <T>
     */
    public <T> void querySetTime(ReturnDataInterface<T> returnDataInterface) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("73").append("09").append("00").append("00").append("00");
        String mesgParmaterTime = stringBuilder.toString();
        byte[] resultHex = hexStr2Bytes(mesgParmaterTime);
        String s = Bytes2HexString(sumCheck(resultHex));
        sendCommand(s, returnDataInterface, new AnalyticDataInterface<T>() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "7309";
            }

            @Override
            public T analyticData(String data) {
                return (T) data;
            }
        });
    }

    /**
     * 解析设备返回数据
     *
     * @param uuid  特性的uuid
     * @param bytes 数据
     */
    @Override
    public void analysisData(String uuid, byte[] bytes) {
        // Every notification is converted to hex first. Exceptions, including those from frames
        // shorter than 6 characters, are dropped without any logging.
        try {
            String data = Bytes2HexString(bytes);
            //开关指令
            if ("7301".equals(data.substring(0, 4))) {
                if ("01".equals(data.substring(4, 6))) {
                    swithcStatus = true;
                } else {
                    swithcStatus = false;
                }
                if (listener != null)
                listener.onOff(swithcStatus);
            }
            // Every frame, switch or not, goes through the shared parser before the UI refresh.
            analyticWithData(data);
            if (listener != null) {
                listener.updateUi();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 连接断开.
     */
    @Override
    public void disConnected() {
        if (listener != null) {
            // The switch state is cleared only when a listener is attached.
            swithcStatus = false;
            listener.onOff(false);
        }
    }

    @Override
    public void cleanObject() {
        super.cleanObject();
    }

    @Override
    public String getNotifyUUID() {
        // Each of the three UUIDs is a 16-bit short UUID expanded with the standard Bluetooth base
        // UUID. This notify UUID is the one every command above passes for its reply.
        return "0000ae02-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getServiceUUID() {
        return "0000ae00-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getWriteUUID() {
        return "0000ae01-0000-1000-8000-00805f9b34fb";
    }
}
