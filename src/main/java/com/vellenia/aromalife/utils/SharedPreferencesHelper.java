/*
 * Keeps settings in two SharedPreferences files. Static methods take a context on each call and
 * read or write the music mode, device status and light status in "bridgeConfig". Instance methods
 * go through one shared object built by getInstance and work on "spfname": device name and MAC,
 * countdown minutes and seconds, and generic values by key. Every write uses commit, which saves
 * synchronously, and its boolean result is ignored.
 */
package com.vellenia.aromalife.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellenia.blelibrary.utils.LogUtils;

public class SharedPreferencesHelper {
    public static final int EMPLOYEE = 0x01;
    public static final int USER = 0x02;
    private static final String SPFNAME = "spfname";
    private static final String BRIDGECONFIG = "bridgeConfig";
    private static final String DEVICENAME = "devicename";
    private static final String DEVICEMAC = "devicemac";
    private static final String TAG = "SharedPreferencesHelper";
    private static SharedPreferencesHelper spm;
    private Context mContext;
    private SharedPreferences sp;

    /**
     * Lazy singleton: the context from the first call is kept, and later calls return the same
     * object whatever context they pass.
     */
    public static SharedPreferencesHelper getInstance(Context context) {
        if (spm == null) {
            spm = new SharedPreferencesHelper(context);
        }
        return spm;
    }

    private SharedPreferencesHelper(Context context) {
        mContext = context;
        sp = mContext.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
    }

    /**
     * 音乐模式
     * @param context
     * @param musicMode
     */
    public static void saveCurrMusicMode(Context context, int musicMode) {
        // "bridgeConfig" is a different file from the instance's "spfname", so values written here
        // can't be read through getIntValue and the other instance getters.
        SharedPreferences sp = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("MusicMode", musicMode);
        editor.commit();
        editor.clear();

    }

    public static void saveDeviceStatus(Context context, int deviceStatus) {
        LogUtils.debug(TAG, "dlr data111ww122qq  333333333---" + deviceStatus);
        SharedPreferences sp = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("DeviceStatus", deviceStatus);
        editor.commit();
        editor.clear();

    }

    public static void saveDeviceLightStatus(Context context, int lightStatus) {
        SharedPreferences sp = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("LightStatus", lightStatus);
        editor.commit();
        editor.clear();
    }


    public static int getCurrMusicMode(Context context){
        SharedPreferences sp=context.getSharedPreferences(BRIDGECONFIG,Context.MODE_PRIVATE);
        // Defaults to 2, so until a mode is saved MusicServer plays the next song in list order.
        int musicmode=sp.getInt("MusicMode",2);
        return musicmode;
    }

    /**
     * Both status getters return 0 when nothing has been saved.
     */
    public static int getDeviceStatus(Context context){
        SharedPreferences sp=context.getSharedPreferences(BRIDGECONFIG,Context.MODE_PRIVATE);
        return sp.getInt("DeviceStatus",0);
    }

    public static int getDeviceLightStatus(Context context){
        SharedPreferences sp=context.getSharedPreferences(BRIDGECONFIG,Context.MODE_PRIVATE);
        return sp.getInt("LightStatus",0);
    }

    public String getDeviceName() {
        // Empty string when no name has been stored; getDeviceMac behaves the same.
        return sp.getString(DEVICENAME, "");
    }

    public String getDeviceMac() {
        return sp.getString(DEVICEMAC, "");
    }

    /**
     * Saves name and MAC in a single commit instead of the two commits that putDevicename and
     * putDevicemac would need.
     */
    public void putNameAndMac(String currDevicename, String currDevicemac) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DEVICENAME, currDevicename);
        edit.putString(DEVICEMAC, currDevicemac);
        edit.commit();
    }

    public void putDevicename(String devicename) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DEVICENAME, devicename);
        edit.commit();
    }

    public void putDevicemac(String devicemac) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DEVICEMAC, devicemac);
        edit.commit();
    }


    public void clean() {
        // Every instance accessor reads sp, so none may be called after this, and getInstance
        // still returns this same object.
        sp = null;
    }

    /**
     * 倒计时计时器 minutes
     *
     * @param minutes
     */
    public void putTimeOfMintes(String minutes) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("minites", minutes);
        edit.commit();
    }

    public String gettTimeOfMintes() {
        // Unsaved values read as "00" here and "05" from gettTimeOfSec; both are stored as text,
        // so callers parse them.
        return sp.getString("minites", "00");
    }

    /**
     * 倒计时计时器 sec
     *
     * @param seconds
     */
    public void putTimeOfSec(String seconds) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("sec", seconds);
        edit.commit();
    }

    public String gettTimeOfSec() {
        return sp.getString("sec", "05");
    }


    public void putIntValue(String name, int value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(name, value);
        edit.commit();
    }

    public String getStringValue(String name, String def) {
        return sp.getString(name, def);
    }

    public void putBooleanValue(String name, boolean value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(name, value);
        edit.commit();
    }

    public boolean getBooleanValue(String name, boolean defBol) {
        return sp.getBoolean(name, defBol);
    }

    public void putStringValue(String name, String value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(name, value);
        edit.commit();
    }

    public int getIntValue(String name) {
        // Defaults to 1, not 0; the two-argument overload takes another default.
        return sp.getInt(name, 1);
    }

    public int getIntValue(String name, int def) {
        return sp.getInt(name, def);
    }
}
