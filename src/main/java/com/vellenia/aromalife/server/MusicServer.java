/*
 * Plays songs in the background on the application-wide MediaPlayer from APPContext and chooses
 * what plays when a song ends. A song change travels as a CHANGE_MUSIC_SONG broadcast:
 * onCompletion and nextSong send one, and this service's own PlayerReceiver receives it and starts
 * the song. The receiver also swaps the song list or pauses playback, and a call-state listener
 * pauses playback during phone calls and resumes it afterwards. onCreate registers the call
 * listener and the receiver, and onUnbind stops the player and undoes both registrations.
 */
package com.vellenia.aromalife.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.bean.Song;
import com.vellenia.aromalife.utils.Constants;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.aromalife.utils.MusicUtils;
import com.vellenia.aromalife.utils.SharedPreferencesHelper;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public class MusicServer extends Service implements MediaPlayer.OnCompletionListener {

    private MediaPlayer mPlayer;
    private List<Song> mSongs;
    private PlayerReceiver mReceiver;
    private Context mContext;
    private final IBinder mBinder = new MyBinder();
    /**
     * Set when a call interrupts playback so the song continues after hang-up; it is cleared only
     * once playback has resumed.
     */
    private boolean mResumeAfterCall = false;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LogUtils.debug("", "dlr state---" + state);
            switch (state) {
                // The OR keeps an earlier true: ringing pauses the player, so isPlaying is false
                // at off-hook, yet the flag stays true and playback resumes at idle.
                case TelephonyManager.CALL_STATE_RINGING:
                    //电话等待接听
                    mResumeAfterCall = mPlayer.isPlaying() || mResumeAfterCall;
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //电话接听
                    mResumeAfterCall = mPlayer.isPlaying() || mResumeAfterCall;
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //电话挂机
                    if (mResumeAfterCall) {
                        // start continues from the paused position without preparing again.
                        mPlayer.start();
                        mResumeAfterCall = false;
                    }
                    break;
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;

    }

    /**
     * Gives a client in the same process that binds direct access to this service object through
     * getService.
     */
    public class MyBinder extends Binder {

        public MusicServer getService() {
            return MusicServer.this;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = MusicServer.this;
        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // Undone with LISTEN_NONE in onUnbind.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        initData();
    }

    private void initData() {
        // Takes the application-wide player; the completion listener must be set on this
        // instance.
        mPlayer = APPContext.getPlager();
        mSongs = APPContext.getInstance().getSongs();
        mReceiver = new PlayerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.CHANGE_MUSIC_SONG);
        intentFilter.addAction(Constants.CHANGE_ALL_LIST);
        intentFilter.addAction(Constants.CHANGE_COLLECT_LIST);
        intentFilter.addAction(Constants.STOP_MUSIC_PLAY);
        // Playback starts only through this receiver, so it must be registered before any song
        // change is broadcast; onUnbind unregisters it.
        registerReceiver(mReceiver, intentFilter);
        mPlayer.setOnCompletionListener(this);
    }

    private class PlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.CHANGE_MUSIC_SONG.equals(intent.getAction())) {//下一首 上一首
                // A missing or null "song" extra is ignored and the current song keeps playing.
                Song song = (Song) intent.getSerializableExtra("song");
                if (song != null) {
                    startNewSong(song);
                }
            } else if (Constants.CHANGE_ALL_LIST.equals(intent.getAction())) {//转换数据为所有歌曲
                // Refills the list obtained in initData in place, so any holder of the same
                // reference sees the new songs; the playing song is not touched.
                mSongs.clear();
                mSongs.addAll(MusicUtils.getMusicData(mContext));
            } else if (Constants.CHANGE_COLLECT_LIST.equals(intent.getAction())) {//转换数据为收藏的歌曲
                mSongs.clear();
                List<Song> list = Song.findAll(Song.class);
                mSongs.addAll(list);
            }else if (Constants.STOP_MUSIC_PLAY.equals(intent.getAction())){
                // Pauses rather than stops, so a later start continues from the same position.
                if (APPContext.getPlager()!=null&&APPContext.getPlager().isPlaying()){
                    APPContext.getPlager().pause();
                }
            }
        }
    }

    /**
     * 播放下一首
     */
    private void nextSong() {
        // Finds the current song by path and broadcasts the next one, wrapping from the last index
        // to 0: with songs A, B and B current, A is sent. With an empty list, no current song, or
        // a path not in the list, nothing is sent and playback stays stopped.
        if (mSongs.size() > 0) {
            Song song = APPContext.getInstance().getSong();
            if (song != null) {
                int index = -1;
                for (Song bean : mSongs) {
                    index++;
                    if (bean.path.equals(song.path)) {
                        if (index != (mSongs.size() - 1)) {
                            Song song1 = mSongs.get(index + 1);
                            APPContext.getInstance().setIndex(index + 1);
                            APPContext.getInstance().setSong(song1);
                            sendBroadcastSong(song1);
                            return;
                        } else {
                            Song song1 = mSongs.get(0);
                            APPContext.getInstance().setIndex(0);
                            APPContext.getInstance().setSong(song);
                            sendBroadcastSong(song1);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * 播放新的歌曲
     *
     * @param song
     */
    private void sendBroadcastSong(Song song) {
        // Sending this broadcast is what starts the song, because PlayerReceiver hands it to
        // startNewSong.
        Intent intent = new Intent(Constants.CHANGE_MUSIC_SONG);
        intent.putExtra("song", song);
        sendBroadcast(intent);
        APPContext.getInstance().setSong(song);
        //更新数据状态
        sendBroadcast(new Intent(Constants.CHANGE_MUSIC_UP_MUSIC_DATA));
    }

    private void startNewSong(Song song) {
        try {
            // reset returns the player to the idle state that setDataSource needs, and prepare is
            // synchronous, so start runs only on a ready file. An IOException is printed and
            // playback does not start.
            mPlayer.reset();
            mPlayer.setDataSource(song.path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放完毕
     *
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // CHANGE_PLAYED goes out before the next song is chosen and REFRESH_LIST after it.
        sendBroadcast(new Intent(Constants.CHANGE_PLAYED));
        LogUtils.debug("", "dlr nextSong------");
        // Mode 1 repeats the same song, mode 2 (the default) plays the next song, and any other
        // value picks a random song, if there is one.
        int musicMode = SharedPreferencesHelper.getCurrMusicMode(mContext);
        if (musicMode == 1) {//单曲循环
            // Sending the current song again makes the receiver reset the player and replay it
            // from the start; a null current song is ignored by the receiver.
            sendBroadcastSong(APPContext.getInstance().getSong());
        } else if (musicMode == 2) {//播放下一首
            nextSong();
        } else if (mSongs.size() > 0) {//随机播放
            // With an empty list, random mode sends nothing.
            Random random = new Random();
            // The random pick may choose the song that just finished.
            int currIndex = random.nextInt(mSongs.size());
            Song searchSong = mSongs.get(currIndex);
            APPContext.getInstance().setIndex(currIndex);
            APPContext.getInstance().setSong(searchSong);
            sendBroadcastSong(searchSong);
        }
        sendBroadcast(new Intent(Constants.REFRESH_LIST));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public boolean onUnbind(Intent intent) {
        // stop then reset clear the data source and leave the shared player idle.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        unregisterReceiver(mReceiver);
        // The default result is false, so later binds don't get onRebind.
        return super.onUnbind(intent);
    }

}
