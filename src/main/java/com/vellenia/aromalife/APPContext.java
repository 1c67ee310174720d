/*
 * Application object that starts shared app state when the process starts. onCreate stores itself
 * in the static instance, sets up LitePal, loads the song list through MusicUtils, creates one
 * shared MediaPlayer, and binds to MusicServer. Binding is asynchronous, so getMusicServer returns
 * null until onServiceConnected has run. It also keeps a list of registered activities, which exit
 * finishes before it ends the process. It holds the current song and index, and static BLE and
 * device connection flags.
 */
package com.vellenia.aromalife;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;

import com.vellenia.aromalife.bean.Song;
import com.vellenia.aromalife.server.MusicServer;
import com.vellenia.aromalife.utils.MusicUtils;

import java.util.LinkedList;
import java.util.List;

import org.litepal.LitePal;

public class APPContext extends MultiDexApplication {
    /**
     * Values stored in bleStatus and deviceStatus; both flags start at UNCONNECT.
     */
    public static final int CONNECTED =1;
    public static final int UNCONNECT =0;
    /**
     * 蓝牙连接状态，0未连接，1是已连接
     */
    public static int bleStatus=UNCONNECT;
    /**
     * 设备连接状态，默认没有连接
     */
    public static int deviceStatus=UNCONNECT;

    /**
     * Assigned in onCreate, so getInstance returns null before the application's onCreate has run.
     */
    public static APPContext instance;
    /**
     * Only activities passed to addActivity are here, and exit finishes exactly these.
     */
    private List<Activity> activityList = new LinkedList<Activity>();
    private List<Song> mSongs;
    private MusicServer musicServer;
    /**
     * One static player created in onCreate and handed out by getPlager.
     */
    public static MediaPlayer mPlayer;
    /**
     * Starts at -1 and changes only through setIndex or direct writes to this public field.
     */
    public int index=-1;
    public Song mSong;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before bindService, because bindService builds its Intent from instance.
        instance = this;
        LitePal.initialize(this);
        // Read once at startup; getSongs returns this same list object on every call.
        mSongs= MusicUtils.getMusicData(this);
        mPlayer=new MediaPlayer();
        bindService();
    }


    public List<Song> getSongs(){
        return mSongs;
    }


    public void setSong(Song song){
        this.mSong=song;
    }

    public Song getSong(){
        return mSong;
    }

    public static MediaPlayer getPlager(){
        return mPlayer;
    }

    /**
     * Null until the asynchronous bind delivers the binder to onServiceConnected.
     */
    public MusicServer getMusicServer(){
        return musicServer;
    }

    private void bindService(){
        Intent intent=new Intent(instance,MusicServer.class);
        // BIND_AUTO_CREATE makes the system create MusicServer if it is not already running.
        bindService(intent,mServiceConnection,Context.BIND_AUTO_CREATE);
    }

    ServiceConnection mServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder that MusicServer returns to be its MyBinder.
            MusicServer.MyBinder myBinder= (MusicServer.MyBinder) service;
            musicServer=myBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Binds again, so a later onServiceConnected call replaces musicServer with the new
            // binder's service.
            bindService();
        }
    };

    public void unbindMusicService(){
        unbindService(mServiceConnection);
    }

    /**
     * 单例模式中获取唯一的APPContext实例
     */
    public static APPContext getInstance() {
        return instance;
    }

    /**
     * 添加Activity到容器中
     */
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 移除activity
     * @param activity
     */
    public void removeActivity(Activity activity){
        // remove(Object) drops only the first matching entry, so an activity added twice keeps one
        // copy.
        if(activityList.contains(activity)){
            activityList.remove(activity);
        }
    }


    /**
     * 遍历所有Activity并finish
     */
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        // finish only asks each activity to close, and the process is then stopped with status 0.
        System.exit(0);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
