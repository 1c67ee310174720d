/*
 * Robolectric tests of the music screen and its playback. Each test builds MusicActivity, presses
 * the play-state toggle and checks the shared MediaPlayer through its shadow, comparing the
 * player's data source with the two known song paths. The tests cover next and previous, seeking,
 * the play-mode button, and which song follows a finished one for each saved mode. They also cover
 * what happens after the screen is destroyed, the stop broadcast and phone calls. Setup and
 * teardown drive the activity through its lifecycle with an ActivityController, and playing()
 * calls idle() before it reads the player.
 */
package com.vellenia.aromalife;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellenia.aromalife.activity.MusicActivity;
import com.vellenia.aromalife.utils.Constants;
import com.vellenia.aromalife.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.vellenia.aromalife.Drive.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private static final String SEA = "/sdcard/Music/Sea Breeze-Morning Tide.mp3";
    private static final String FOREST = "/sdcard/Music/Forest Rain.mp3";
    private ActivityController<MusicActivity> controller;
    private MusicActivity music;
    private CheckBox state;
    /**
     * The assertions read this player, not one taken from the activity, so the screen and the
     * music service are expected to drive this same instance.
     */
    private final MediaPlayer player = APPContext.getPlager();

    @Before
    public void open() {
        idle();
        controller = Robolectric.buildActivity(MusicActivity.class).setup();
        music = controller.get();
        state = music.findViewById(R.id.activity_main_state_iv);
    }

    @After
    public void close() {
        // The closed-screen test destroys the activity itself, and this check keeps teardown from
        // driving a destroyed controller again. In every other test the toggle is unchecked first,
        // then the activity goes through pause, stop and destroy.
        if (!music.isDestroyed()) {
            state.setChecked(false);
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns "paused" when nothing plays. Otherwise it returns SEA when the shadow's data source
     * equals SEA's and FOREST for any other source, so only these two songs can be told apart.
     */
    private String playing() {
        idle();
        if (!player.isPlaying()) {
            return "paused";
        }
        return DataSource.toDataSource(SEA).equals(shadowOf(player).getDataSource()) ? SEA : FOREST;
    }

    private static String text(MusicActivity music, int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheFirstSongThenNextPreviousSeekAndThePlayMode() {
        // Two entries, matching the two songs that the music scan returns in UtilsTest.
        assertEquals(2, ((ListView) music.findViewById(R.id.musicListView)).getCount());
        // a seek before any song is chosen: the idle player goes to its error state, as a phone's does
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SeekBar seek = music.findViewById(R.id.activity_main_music_seek);
        ((SeekBar.OnSeekBarChangeListener) music).onStopTrackingTouch(seek);
        // The toggle then starts the first song even though the earlier seek left the player in
        // its error state.
        idle();
        state.performClick();
        assertEquals(SEA, playing());
        assertEquals("Morning Tide.mp3", text(music, R.id.activity_main_music_name));
        assertEquals("Sea Breeze", text(music, R.id.activity_main_music_author));
        music.findViewById(R.id.activity_main_next_iv).performClick();
        assertEquals(FOREST, playing());
        assertEquals("Nature Sounds", text(music, R.id.activity_main_music_author));
        music.findViewById(R.id.activity_main_last_iv).performClick();
        assertEquals(SEA, playing());
        // Next and then previous lands back on the first song, and the app-wide index follows it
        // back to 0.
        assertEquals(0, APPContext.getInstance().getIndex());

        seek.setProgress(60000);
        ((SeekBar.OnSeekBarChangeListener) music).onStopTrackingTouch(seek);
        idle();
        // After the bar is set to 60000 and the touch ends, the player sits within 100 ms of 60000
        // ms.
        assertEquals(60000, player.getCurrentPosition(), 100);
        state.performClick();
        assertEquals("paused", playing());

        // The saved mode starts at 2, as UtilsTest shows, so three clicks step through 3, 1 and 2
        // and wrap back. The parallel arrays tie 3 to the random picture, 1 to single loop and 2
        // to loop.
        int[] modes = {3, 1, 2};
        int[] pictures = {R.drawable.random_play, R.drawable.singe_loop_play, R.drawable.loop_play};
        for (int i = 0; i < 3; i++) {
            music.findViewById(R.id.playModeBt).performClick();
            assertEquals(modes[i], SharedPreferencesHelper.getCurrMusicMode(music));
            assertEquals(pictures[i], shadowOf(music.findViewById(R.id.playModeBt).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aFinishedSongIsFollowedByTheSavedMode() {
        state.performClick();
        assertEquals(SEA, playing());
        // With the default mode 2, a finished song moves on to the next one and wraps: SEA at 0,
        // then FOREST at 1, then SEA at 0 again.
        shadowOf(player).invokeCompletionListener();
        assertEquals(FOREST, playing());
        assertEquals(1, APPContext.getInstance().getIndex());
        shadowOf(player).invokeCompletionListener();
        assertEquals(SEA, playing());
        assertEquals(0, APPContext.getInstance().getIndex());

        // Mode 1 repeats the song that just finished.
        SharedPreferencesHelper.saveCurrMusicMode(music, 1);
        shadowOf(player).invokeCompletionListener();
        assertEquals(SEA, playing());

        // Mode 3 may pick either song, and whichever it picks must match the path stored at the
        // current index.
        SharedPreferencesHelper.saveCurrMusicMode(music, 3);
        shadowOf(player).invokeCompletionListener();
        String song = playing();
        assertTrue(song, song.equals(SEA) || song.equals(FOREST));
        assertEquals(song, APPContext.getInstance().getSongs().get(APPContext.getInstance().getIndex()).path);

        // With the song list emptied, a completion must not throw; reaching the end of the test is
        // the check.
        APPContext.getInstance().getSongs().clear();
        shadowOf(player).invokeCompletionListener();
        idle();
    }

    @Test
    public void aClosedScreenNoLongerUpdatesAndTheStopBroadcastPausesTheService() throws InterruptedException {
        state.performClick();
        assertEquals(SEA, playing());
        SeekBar seek = music.findViewById(R.id.activity_main_music_seek);
        // The activity is destroyed while the song plays. The seek and over a second of real time
        // give any progress update a chance to reach the bar, which must stay at 0.
        controller.pause().stop().destroy();
        idle();
        player.seekTo(30000);
        Thread.sleep(1100);
        idle();
        assertEquals(0, seek.getProgress());

        // The stop broadcast pauses playback even with no screen open.
        music.sendBroadcast(new Intent(Constants.STOP_MUSIC_PLAY));
        assertEquals("paused", playing());
    }

    @Test
    public void aCallPausesOnlyWhatPlaysAndResumesIt() {
        // The manager comes from the music service's context, so its shadow is the one that
        // service sees.
        TelephonyManager phone = (TelephonyManager) APPContext.getInstance().getMusicServer()
                .getSystemService(Context.TELEPHONY_SERVICE);
        state.performClick();
        assertEquals(SEA, playing());
        // Ringing pauses the song, off-hook keeps it paused, and idle resumes the same song.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals("paused", playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertEquals("paused", playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(SEA, playing());

        // A song the user paused before the call stays paused after the call ends.
        state.performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("paused", playing());
        assertFalse(player.isPlaying());
    }
}
