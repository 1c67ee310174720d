/*
 * Robolectric tests of the lamp colour screen, each reached through Drive.connect and the main
 * screen's colour button. The tests tap the preset buttons, drag on the colour wheel and use the
 * lamp switch, the colour-cycle button and the brightness steps. They then compare the frames the
 * simulated diffuser received, its state fields and the buttons' drawables. The last test shows
 * one device type without brightness buttons and the screen redrawing when a status reply arrives.
 */
package com.vellenia.aromalife;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.vellenia.aromalife.activity.ColorActivity;
import com.vellenia.aromalife.activity.MainActivity;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.blelibrary.DeviceConnectedBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.vellenia.aromalife.Drive.connect;
import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorActivityTest {

    /**
     * Clearing received after the screen opens leaves only the frames that each test causes.
     */
    private static ColorActivity open(Diffuser diffuser) {
        MainActivity main = connect(diffuser).get();
        main.findViewById(R.id.colorLedView).performClick();
        ColorActivity color = next(main, ColorActivity.class).get();
        diffuser.received.clear();
        return color;
    }

    /**
     * Resource id the view's background was inflated from, which tells selected buttons apart from
     * normal ones.
     */
    private static int background(ColorActivity color, int id) {
        return shadowOf(color.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String label(ColorActivity color) {
        return ((Button) color.findViewById(R.id.switchBt)).getText().toString();
    }

    @Test
    public void aPresetColourSendsItsRgbFrameAndIsMarked() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        ColorActivity color = open(diffuser);
        // Preset bt2 sends one frame, after which the diffuser holds the asserted red, green and
        // blue values; the switch now offers 关灯 (lights off), so choosing a preset also turns the
        // lamp on.
        color.findViewById(R.id.bt2).performClick();
        idle();
        assertEquals("[7303F01823A1]", diffuser.received.toString());
        assertEquals(0xF0, diffuser.red);
        assertEquals(0x18, diffuser.green);
        assertEquals(0x23, diffuser.blue);
        assertEquals(R.drawable.light_red_selected, background(color, R.id.bt2));
        assertEquals(R.drawable.light_white_normal, background(color, R.id.bt0));
        assertEquals("关灯", label(color));
    }

    @Test
    public void theWheelSendsTheColourUnderTheFinger() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        ColorActivity color = open(diffuser);
        // A preset is chosen first and its frame cleared, so only the wheel's frames are compared;
        // bt3 is then drawn as normal, since a wheel colour replaces the preset selection.
        color.findViewById(R.id.bt3).performClick();
        diffuser.received.clear();
        View wheel = color.findViewById(R.id.colorPickView);
        // The layout runs onSizeChanged, giving centre (100,100) and radius 100; without it the
        // radius is 0 and the wheel ignores touches.
        wheel.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        // right edge: hue 0 at full saturation, then the centre: white
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
        idle();
        // One frame per touch event, in the order of the events.
        assertEquals("[7303FF000075, 7303FFFFFF73]", diffuser.received.toString());
        assertEquals(R.drawable.light_yellow_normal, background(color, R.id.bt3));
    }

    @Test
    public void colourCycleLampSwitchAndBrightnessSteps() {
        Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
        ColorActivity color = open(diffuser);
        // The switch starts at 开灯 (lights on), so the lamp is off. Two switch taps send on and
        // then off, and bt7 then starts the colour cycle with the same frame the switch sent to
        // turn on, leaving bt7 selected.
        assertEquals("开灯", label(color));
        color.findViewById(R.id.switchBt).performClick();
        color.findViewById(R.id.switchBt).performClick();
        color.findViewById(R.id.bt7).performClick();
        idle();
        assertEquals("[73080200007D, 73080000007B, 73080200007D]", diffuser.received.toString());
        assertEquals(R.drawable.light_auto_selected, background(color, R.id.bt7));

        diffuser.received.clear();
        // Four brightness taps give only three frames, so one tap sends nothing, and the diffuser
        // ends at brightness 1.
        color.findViewById(R.id.addBt).performClick();
        color.findViewById(R.id.reduceBt).performClick();
        color.findViewById(R.id.reduceBt).performClick();
        color.findViewById(R.id.addBt).performClick();
        idle();
        assertEquals("[73060100007A, 73060200007B, 73060100007A]", diffuser.received.toString());
        assertEquals(1, diffuser.brightness);
    }

    @Test
    public void brightnessStepsAreHiddenFor31AndTheScreenRedrawsFromTheDevice() {
        Diffuser diffuser = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        ColorActivity color = open(diffuser);
        // This device type has no brightness steps, so both buttons are removed from the layout.
        assertEquals(View.GONE, color.findViewById(R.id.addBt).getVisibility());
        assertEquals(View.GONE, color.findViewById(R.id.reduceBt).getVisibility());
        XiangXunDevice device = (XiangXunDevice) DeviceConnectedBus.getInstance(color).getDevice("C4:7C:8D:60:31:02");
        // The lamp mode is changed on the device side and a status query is run with a null
        // argument; the reply alone redraws the screen, and mode 2 shows 关灯 with bt7 selected.
        diffuser.lampMode = 2;
        device.queryStatusBlock(null);
        idle();
        assertEquals("关灯", label(color));
        assertEquals(R.drawable.light_auto_selected, background(color, R.id.bt7));
        // Lamp mode 0 turns the screen back to 开灯 with bt7 normal.
        diffuser.lampMode = 0;
        device.queryStatusBlock(null);
        idle();
        assertEquals("开灯", label(color));
        assertEquals(R.drawable.light_auto_normal, background(color, R.id.bt7));
    }
}
