/*
 * Robolectric tests of the main control screen. Each one connects through Drive.connect to a
 * simulated diffuser whose received frames and state fields show what the app sent. They cover the
 * power toggle and the lamp frame that follows it, and the status query a freshly opened screen
 * sends after a delay. They also cover mist and work-mode toggles that send only while the power
 * is on, the off state and toasts after the link drops, and the intents for the colour, timer,
 * music and more screens.
 */
package com.vellenia.aromalife;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.vellenia.aromalife.activity.ColorActivity;
import com.vellenia.aromalife.activity.MainActivity;
import com.vellenia.aromalife.activity.MoreActivity;
import com.vellenia.aromalife.activity.MusicActivity;
import com.vellenia.aromalife.activity.TimerActivity;
import com.vellenia.aromalife.host.Diffuser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.vellenia.aromalife.Drive.connect;
import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.idleFor;
import static com.vellenia.aromalife.Drive.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Colour of mainView's background, which flips between the on and off main colours.
     */
    private static int background(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.mainView).getBackground()).getColor();
    }

    /**
     * Resource id the main icon's drawable came from, which tells the off pictures and the fog
     * animations apart.
     */
    private static int picture(MainActivity main) {
        ImageView icon = main.findViewById(R.id.mainIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void powerOnSendsTheFrameSwitchesTheLampAndRedrawsAsOn() {
        Diffuser diffuser = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        MainActivity main = connect(diffuser).get();
        assertEquals(main.getColor(R.color.on_close_main_color), background(main));
        // Frames from connecting are cleared so that the lists below hold only what the taps
        // cause.
        diffuser.received.clear();
        ToggleButton power = main.findViewById(R.id.switchToggle);
        power.performClick();
        // 400 ms lets the power frame and the lamp frame after it both go out, in that order, so
        // switching the power also switches the lamp.
        idleFor(400);
        assertEquals("730101000075", diffuser.received.get(0));
        assertEquals("73080200007D", diffuser.received.get(1));
        // The device now reports power 1 and lamp mode 2, and the screen shows the on state with
        // the mist toggle enabled.
        assertEquals(1, diffuser.power);
        assertEquals(2, diffuser.lampMode);
        assertTrue(power.isChecked());
        assertEquals(main.getColor(R.color.on_open_main_color), background(main));
        assertTrue(main.findViewById(R.id.fogToggle).isEnabled());

        diffuser.received.clear();
        power.performClick();
        idleFor(400);
        // Turning off sends the matching off pair and brings back the off colour and, for this
        // device type, the close_main_31_icon picture.
        assertEquals("730100000074", diffuser.received.get(0));
        assertEquals("73080000007B", diffuser.received.get(1));
        assertEquals(main.getColor(R.color.on_close_main_color), background(main));
        assertEquals(R.drawable.close_main_31_icon, picture(main));
    }

    @Test
    public void theStatusQueryAfterOpeningRedrawsFromTheReply() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        MainActivity main = connect(diffuser).get();
        // The device state is changed without the app's knowledge, then a second MainActivity is
        // built from the same intent to see what opening it does.
        diffuser.power = 1;
        diffuser.mistMode = 0;
        diffuser.workMode = 1;
        diffuser.received.clear();
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        // Nothing is sent in the first 500 ms, but by 800 ms the status query has gone out; the
        // reply checks power and work mode, leaves mist unchecked and starts the small-fog
        // animation.
        idleFor(500);
        assertTrue(diffuser.received.isEmpty());
        idleFor(300);
        assertEquals("[73070000007A]", diffuser.received.toString());
        assertEquals(main.getColor(R.color.on_open_main_color), background(main));
        assertTrue(((ToggleButton) main.findViewById(R.id.switchToggle)).isChecked());
        assertFalse(((ToggleButton) main.findViewById(R.id.fogToggle)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.modeToggle)).isChecked());
        assertEquals(R.drawable.small_fog_anim_list, picture(main));
        assertTrue(((AnimationDrawable) ((ImageView) main.findViewById(R.id.mainIcon)).getDrawable()).isRunning());
    }

    @Test
    public void mistAndWorkModeSendTheirFramesOnlyWhileOn() {
        Diffuser diffuser = new Diffuser("Aroma33", "C4:7C:8D:60:33:03");
        MainActivity main = connect(diffuser).get();
        diffuser.received.clear();
        // While the power is off, a mist tap leaves received empty.
        main.findViewById(R.id.fogToggle).performClick();
        assertTrue(diffuser.received.isEmpty());
        main.findViewById(R.id.switchToggle).performClick();
        idleFor(400);
        diffuser.received.clear();
        // Once the power is on, a mist tap and a mode tap send one frame each, in that order; mist
        // mode 0 shows this type's small-fog animation, and another mist tap sets 1 with the
        // big-fog one.
        main.findViewById(R.id.fogToggle).performClick();
        main.findViewById(R.id.modeToggle).performClick();
        idle();
        assertEquals("[730500000078, 730401000078]", diffuser.received.toString());
        assertEquals(0, diffuser.mistMode);
        assertEquals(R.drawable.small_fog_33_anim_list, picture(main));
        main.findViewById(R.id.fogToggle).performClick();
        idle();
        assertEquals(1, diffuser.mistMode);
        assertEquals(R.drawable.big_fog_33_anim_list, picture(main));
    }

    @Test
    public void aDroppedLinkRedrawsAsOffAndControlsOnlyToast() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        diffuser.power = 1;
        MainActivity main = connect(diffuser).get();
        assertEquals(main.getColor(R.color.on_open_main_color), background(main));
        // The device drops the link; once the looper runs, the screen shows the off state,
        // disables mist and unchecks power.
        diffuser.dropLink();
        idle();
        assertEquals(main.getColor(R.color.on_close_main_color), background(main));
        assertFalse(main.findViewById(R.id.fogToggle).isEnabled());
        assertFalse(((ToggleButton) main.findViewById(R.id.switchToggle)).isChecked());
        diffuser.received.clear();
        // Each control, the colour and timer entries included, now only toasts 设备未连接 (device not
        // connected). Resetting before each tap makes every check see that control's own toast,
        // and in the end no frame is sent and no screen is started.
        for (int id : new int[]{R.id.switchToggle, R.id.fogToggle, R.id.modeToggle, R.id.colorLedView, R.id.timerView}) {
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals("设备未连接", ShadowToast.getTextOfLatestToast());
        }
        idle();
        assertTrue(diffuser.received.isEmpty());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void waysToTheColourTimerMusicAndMoreScreens() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        diffuser.power = 1;
        MainActivity main = connect(diffuser).get();
        int[] ways = {R.id.colorLedView, R.id.timerView, R.id.moreBt};
        Class<?>[] screens = {ColorActivity.class, TimerActivity.class, MoreActivity.class};
        for (int i = 0; i < ways.length; i++) {
            main.findViewById(ways[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The loop checks the address extra only for the colour and timer screens.
            if (i < 2) {
                assertEquals("C4:7C:8D:60:11:01", intent.getStringExtra("address"));
            }
        }
        View music = main.findViewById(R.id.musicView);
        // Without the check, Robolectric records any started intent, so this tap is seen with the
        // MUSIC_PLAYER action.
        music.performClick();
        assertEquals("android.intent.action.MUSIC_PLAYER", shadowOf(main).getNextStartedActivity().getAction());
        // a phone with neither the system player nor Meizu's falls back to the app's own
        shadowOf(APPContext.getInstance()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing handles fails, so this tap
        // ends in the app's MusicActivity.
        music.performClick();
        assertEquals(MusicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMoreScreenOpensAndCloses() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        // The more screen opens from the main screen with the device's power left at its default,
        // and its back label finishes it.
        MainActivity main = connect(diffuser).get();
        main.findViewById(R.id.moreBt).performClick();
        MoreActivity more = next(main, MoreActivity.class).get();
        more.findViewById(R.id.backTv).performClick();
        assertTrue(more.isFinishing());
    }
}
