/*
 * Runs the music player screen for a song list read through MusicUtils, driving a MediaPlayer
 * shared through APPContext, which also holds the current song and list index. List taps and the
 * previous/next buttons pick a song, store it in APPContext and broadcast it to other components,
 * while the play CheckBox starts or pauses the player. A Timer fires once a second and sends an
 * UP_TIME message to MainHandler, which moves the seek bar and the remaining-time text on the main
 * thread. MainReceiver reacts to playback broadcasts sent elsewhere by refreshing the views, the
 * checkbox and the timer.
 */
package com.vellenia.aromalife.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.R;
import com.vellenia.aromalife.adapter.MusicListViewAdapter;
import com.vellenia.aromalife.bean.Song;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.aromalife.utils.Constants;
import com.vellenia.aromalife.utils.MusicUtils;
import com.vellenia.aromalife.utils.SharedPreferencesHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, MusicListViewAdapter.OnMusicItemListener {

    private ImageView mMainIconIv;
    private TextView mMusicName, mMusicAuthor;
    private SeekBar mSeekBar;
    private TextView mTimeTv;
    private CheckBox mStateCb;
    private ImageView mLastIv, mNextIv;
    private List<Song> mSongs;
    private Timer mTimer;
    private TimerTask mTimerTask;

    private MainHandler mHandler;
    private MainReceiver mMainReceiver;

    private Animation animation;
    private MediaPlayer mPlayer;

    private ListView musicListView;
    private MusicListViewAdapter mAdapter;
    private Button backBt, playModeBt;
    private boolean isRefresh= false;
    private final int NEXT_SONG = 1;
    private final int UP_TIME = 2;

    /**
     * Play mode kept in shared preferences: 1, 2 and 3 each select a button drawable; 0 is only
     * the starting value and shows the same drawable as 3.
     */
    private int playMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        // Restores the saved mode before the views are built, so updatePlayModeUI at the end of
        // onCreate shows it.
        playMode = SharedPreferencesHelper.getCurrMusicMode(getApplicationContext());

        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        findView();
        // initView runs before initListener, so setting the checkbox from the player state there
        // does not fire onCheckedChanged and start or pause playback.
        initView();
        initData();
        initListener();

        updatePlayModeUI();
    }

    public void findView() {
        mMainIconIv = (ImageView) findViewById(R.id.activity_main_iv);
        mMusicName = (TextView) findViewById(R.id.activity_main_music_name);
        mMusicAuthor = (TextView) findViewById(R.id.activity_main_music_author);
        mSeekBar = (SeekBar) findViewById(R.id.activity_main_music_seek);
        mTimeTv = (TextView) findViewById(R.id.activity_main_music_time);
        mLastIv = (ImageView) findViewById(R.id.activity_main_last_iv);
        mNextIv = (ImageView) findViewById(R.id.activity_main_next_iv);
        mStateCb = (CheckBox) findViewById(R.id.activity_main_state_iv);
        musicListView = (ListView) findViewById(R.id.musicListView);
        backBt = (Button) findViewById(R.id.backBt);
        backBt.setOnClickListener(this);
        playModeBt = (Button) findViewById(R.id.playModeBt);
        playModeBt.setOnClickListener(this);
    }

    public void initView() {
        // The player instance is shared across the app, so a song started on an earlier visit
        // keeps playing and is picked up here.
        mPlayer = APPContext.getPlager();
        if (mPlayer.isPlaying()) {
            mMainIconIv.startAnimation(animation);
        } else
            animation.cancel();
        mStateCb.setChecked(mPlayer.isPlaying());
    }

    /**
     * 首页显示的歌曲
     *
     * @param current
     */
    private void setSongView(Song current) {
        if (current != null) {
            mMusicName.setText(current.song);
            mMusicAuthor.setText(current.singer);
            mTimeTv.setText(MusicUtils.formatTime(current.duration));
        }
    }

    public void initData() {
        mMainReceiver = new MainReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.CHANGE_MUSIC_UP_MUSIC_DATA);
        filter.addAction(Constants.CHANGE_PLAYED);
        filter.addAction(Constants.STOP_MUSIC_PLAY);
        filter.addAction(Constants.REFRESH_LIST);
        registerReceiver(mMainReceiver, filter);
        mHandler = new MainHandler();

        mSongs = MusicUtils.getMusicData(this);

        mAdapter = new MusicListViewAdapter(this, mSongs, this);
        // An index of -1 in APPContext means no song has been picked yet, so no row is
        // highlighted.
        if(APPContext.getInstance().getIndex() != -1){
            mAdapter.setCurrIndex(APPContext.getInstance().getIndex());
        }
        musicListView.setAdapter(mAdapter);

        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // onMusicClick only broadcasts when the tapped song's path differs from the
                // current one; the stored index and the highlight are updated either way.
                onMusicClick(position, mSongs.get(position));
                APPContext.getInstance().setIndex(position);
                mAdapter.setCurrIndex(position);
            }
        });

        Song current = APPContext.getInstance().getSong();
        setSongView(current);

        // When a song is already playing, the seek bar is matched to its duration and position and
        // the one-second timer is restarted.
        if (mPlayer.isPlaying()) {
            mSeekBar.setMax(current.duration);
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
            recordProgress();
        }
    }

    public void initListener() {
        mLastIv.setOnClickListener(this);
        mNextIv.setOnClickListener(this);
        mStateCb.setOnCheckedChangeListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        backBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_main_last_iv:
                lastSong();
                // lastSong and nextSong store the new index in APPContext first, so the highlight
                // read back here is already the new song.
                mAdapter.setCurrIndex(APPContext.getInstance().getIndex());
                break;
            case R.id.activity_main_next_iv:
                nextSong();
                mAdapter.setCurrIndex(APPContext.getInstance().getIndex());
                break;
            case R.id.backBt:
                finish();
                break;
            case R.id.playModeBt:
                // Cycles the mode 1 → 2 → 3 → 1, and from the initial 0 the first tap gives 1. The
                // new value is saved at once so the next visit restores it.
                if(playMode == 3){
                    playMode = 1;
                }else {
                    playMode++;
                }
                SharedPreferencesHelper.saveCurrMusicMode(getApplicationContext(),playMode);
                updatePlayModeUI();
                break;
        }
    }

    public void updatePlayModeUI(){
        if(playMode == 1){
            playModeBt.setBackgroundResource(R.drawable.singe_loop_play);
        }else if(playMode == 2){
            playModeBt.setBackgroundResource(R.drawable.loop_play);
        }else {
            playModeBt.setBackgroundResource(R.drawable.random_play);
        }
    }

    /**
     * 上一首
     */
    private void lastSong() {
        // Finds the current song by path, then steps back one with wrap-around: with 5 songs,
        // index 3 gives 2 and index 0 gives 4. If the current song is not found, position stays 0
        // and so also wraps to the last song; with no current song the first song is used.
        if (mSongs.size() > 0) {
            Song current = APPContext.getInstance().getSong();
            int position = 0;
            if (current != null) {
                int ii = 0;
                for (Song song : mSongs) {
                    if (song.path.equals(current.path)) {
                        position = ii;
                        break;
                    }
                    ii++;
                }
                if (position == 0) {
                    position = mSongs.size() - 1;
                } else {
                    position--;
                }
            }
            APPContext.getInstance().setIndex(position);
            sendBroadcastSong(mSongs.get(position));
        }
    }

    /**
     * 下一首
     */
    private void nextSong() {
        // Counts ii up to the match, then steps forward one with wrap-around: with 5 songs, index
        // 2 gives 3 and index 4 gives 0. With no current song the first song is used.
        if (mSongs.size() > 0) {
            Song current = APPContext.getInstance().getSong();
            int position = 0;
            if (current != null) {
                // stays on the last index when the current song is not in the list
                int ii = -1;
                for (Song song : mSongs) {
                    ii++;
                    if (song.path.equals(current.path)) {
                        if(ii == mSongs.size() - 1) {
                            ii = 0;
                        }else {
                            ii++;
                        }
                        break;
                    }
                }
                position = ii;
            }
            APPContext.getInstance().setIndex(position);
            sendBroadcastSong(mSongs.get(position));
        }
    }

    /**
     * Broadcasts CHANGE_ALL_LIST first, then CHANGE_MUSIC_SONG carrying the Song as the "song"
     * extra. The song is stored in APPContext before the checkbox is checked, so if that check
     * fires onCheckedChanged it takes the branch that starts the player instead of picking the
     * first song again.
     */
    private void sendBroadcastSong(Song song) {
        sendBroadcast(new Intent(Constants.CHANGE_ALL_LIST));
        Intent intent = new Intent(Constants.CHANGE_MUSIC_SONG);
        intent.putExtra("song", song);
        sendBroadcast(intent);
        APPContext.getInstance().setSong(song);
        setSongView(song);
        // The seek bar uses the units of Song.duration, the same values later passed to
        // MediaPlayer.seekTo and compared with getCurrentPosition.
        mSeekBar.setMax(song.duration);
        mSeekBar.setProgress(0);
        mAdapter.notifyDataSetChanged();
        mStateCb.setChecked(true);
        recordProgress();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Fires only when the checked state actually changes. Checking resumes the current song,
        // or starts the first song if none has been chosen; with an empty list nothing plays but
        // the icon still spins. Unchecking stops the timer before pausing so no more progress
        // ticks arrive.
        if (b) {
            if (mSongs.size() > 0) {
                if (APPContext.getInstance().getSong() != null) {
                    mPlayer.start();
                    recordProgress();
                } else {
                    Song song = mSongs.get(0);
                    mAdapter.setCurrIndex(0);
                    sendBroadcastSong(song);
                }
            }
            mMainIconIv.startAnimation(animation);
        } else {
            animation.cancel();
            cancelTimer();
            mPlayer.pause();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once the user lets go rather than on every onProgressChanged, then refreshes the
        // time text at once instead of waiting up to a second for the next tick.
        mPlayer.seekTo(seekBar.getProgress());
        mHandler.sendEmptyMessage(UP_TIME);
    }

    @Override
    public void onMusicClick(int position, Song song) {
        Song current = APPContext.getInstance().getSong();
        if (current == null || !current.path.equals(song.path)) {
            sendBroadcastSong(song);
        }
    }

    @Override
    public void onCollectClick(int position, Song song, boolean isCollect) {
        // Collecting writes the song with saveOrUpdate and uncollecting deletes it, so the stored
        // records follow the toggle.
        if (isCollect) {
            song.saveOrUpdate();
        } else {
            song.delete();
        }
    }

    /**
     * Created in initData on the main thread, so messages are handled there and the timer thread
     * never touches views itself.
     */
    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UP_TIME && APPContext.getInstance().getSong() != null) {
                Song current = APPContext.getInstance().getSong();
                mSeekBar.setProgress(mPlayer.getCurrentPosition());
                // Shows the time left, not the time played: a duration of 200000 at position 50000
                // shows formatTime(150000).
                mTimeTv.setText(MusicUtils.formatTime(current.duration - mPlayer.getCurrentPosition()));
            }
        }
    }

    private class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LogUtils.debug("", "dlr MainReceiver----" + intent.getAction());
            // A song was changed elsewhere: redraw from APPContext and restart the timer. Checking
            // the box fires onCheckedChanged only if it was unchecked, and that also starts the
            // player.
            if (Constants.CHANGE_MUSIC_UP_MUSIC_DATA.equals(intent.getAction())) {
                Song current = APPContext.getInstance().getSong();
                setSongView(current);
                mStateCb.setChecked(true);
                mAdapter.notifyDataSetChanged();
                recordProgress();
            } else if (Constants.CHANGE_PLAYED.equals(intent.getAction())) {
                // Unchecking goes through onCheckedChanged, which pauses the player and cancels
                // the timer.
                mStateCb.setChecked(false);
            } else if (Constants.STOP_MUSIC_PLAY.equals(intent.getAction())) {
                // Pauses directly, then syncs the checkbox to the stopped player; if that unchecks
                // it, onCheckedChanged repeats the pause and cancel.
                cancelTimer();
                mPlayer.pause();
                animation.cancel();
                mStateCb.setChecked(mPlayer.isPlaying());
            } else if (Constants.REFRESH_LIST.equals(intent.getAction())) {
                mAdapter.setCurrIndex(APPContext.getInstance().getIndex());
            }
        }
    }

    /**
     * 记录进度
     */
    private void recordProgress() {
        // Cancels any running timer first so only one ticks at a time; a cancelled Timer cannot be
        // scheduled again, hence a new Timer and TimerTask on each call. The first tick is
        // immediate, then one every 1000 ms.
        cancelTimer();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(UP_TIME);
            }
        };
        mTimer.schedule(mTimerTask, 0, 1 * 1000);
    }

    private void cancelTimer() {
        // The fields stay set after cancelling; cancelling an already cancelled Timer or TimerTask
        // has no effect, so repeated calls are harmless.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the screen on return from another activity, where the song may have changed;
        // here the seek bar maximum comes from the player rather than from Song.duration.
        Song current = APPContext.getInstance().getSong();
        setSongView(current);
        if (mPlayer.isPlaying()) {
            mStateCb.setChecked(true);
            mSeekBar.setMax(mPlayer.getDuration());
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
            recordProgress();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and stops the progress timer, so that nothing updates the
        // views after the activity is gone.
        unregisterReceiver(mMainReceiver);
        cancelTimer();
        super.onDestroy();
    }
}
