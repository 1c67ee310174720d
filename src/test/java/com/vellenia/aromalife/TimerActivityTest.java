/*
 * Robolectric tests of the timer screen against a connected simulated diffuser. open() reaches the
 * screen from the main screen, waits for the screen's first poll frame to reach the device and
 * then clears the recorded frames, so each assertion sees only what the test's own actions send.
 * The helpers rebuild list rows from the adapter, render them as text with their on/off states,
 * and drive the hour-wheel dialog with synthetic touch drags. The tests check the exact frames
 * sent, the stored TimerObj rows and the countdown text for presets, for the custom timer and for
 * a device that reports an hour above 24.
 */
package com.vellenia.aromalife;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellenia.aromalife.activity.MainActivity;
import com.vellenia.aromalife.activity.TimerActivity;
import com.vellenia.aromalife.bean.TimerObj;
import com.vellenia.aromalife.host.Diffuser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.vellenia.aromalife.Drive.connect;
import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.idleFor;
import static com.vellenia.aromalife.Drive.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    private final Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
    private MainActivity main;
    private ActivityController<TimerActivity> timer;

    /** Opens the timer screen and lets its first poll of the device come back. */
    private TimerActivity open() throws InterruptedException {
        // The main screen is connected once per test, with the device powered on. Later calls
        // reuse it and destroy the previous timer screen first.
        if (main == null) {
            diffuser.power = 1;
            main = connect(diffuser).get();
        }
        if (timer != null) {
            timer.pause().stop().destroy();
        }
        main.findViewById(R.id.timerView).performClick();
        // Frames left over from earlier steps are dropped, so the wait below sees only this
        // screen's poll.
        diffuser.received.clear();
        timer = next(main, TimerActivity.class);
        // Waits up to 200 × 10 ms, two seconds of real time, for the poll frame. The clear below
        // holds the diffuser's lock because the device records frames outside this loop.
        for (int i = 0; i < 200 && !diffuser.received.contains("73090000007C"); i++) {
            Thread.sleep(10);
        }
        synchronized (diffuser) {
            diffuser.received.clear();
        }
        idle();
        return timer.get();
    }

    @After
    public void stopPolling() {
        if (timer != null) {
            timer.pause().stop().destroy();
        }
    }

    private static String text(TimerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view from the adapter on every call, so the result reflects the adapter's
     * data rather than the view currently on screen.
     */
    private static View row(TimerActivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.timerListView);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static String rows(TimerActivity activity) {
        ListView list = activity.findViewById(R.id.timerListView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Runs of spaces collapse to one, and each row ends in " on|" or " off|" according to
            // its toggle, for example "3小时 on|".
            rows.append(((TextView) row(activity, i, R.id.timerText)).getText().toString().replaceAll(" +", " "))
                    .append(((ToggleButton) row(activity, i, R.id.swichToggle)).isChecked() ? " on|" : " off|");
        }
        return rows.toString();
    }

    private static void drag(View wheel, float rows) {
        // One wheel row is taken as 44 dp, converted to pixels with the screen density. Down, move
        // and up all share one timestamp, and the move and up events sit rows × step pixels from
        // the start.
        float step = 44 * wheel.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 500 + rows * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 500 + rows * step, 0));
    }

    /** Opens the wheel dialog from the view, drags it by that many rows and confirms. */
    private static void chooseOnTheWheel(View from, float rows) {
        from.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        drag(dialog.findViewById(R.id.cycleWheel), rows);
        dialog.findViewById(R.id.sureBt).performClick();
        // Confirming must close the dialog.
        assertFalse(dialog.isShowing());
        idle();
    }

    @Test
    public void switchingAPresetOnSetsTheDeviceAndThePollShowsItsCountdown() throws Exception {
        TimerActivity activity = open();
        assertEquals("1小时 off|3小时 off|6小时 off|", rows(activity));
        assertEquals("00:00", text(activity, R.id.count_down));
        // Switching the 3-hour preset on sends one frame, sets the device to 3 hours, and updates
        // both the countdown and the duration line.
        row(activity, 1, R.id.swichToggle).performClick();
        idle();
        assertEquals("[730203000078]", diffuser.received.toString());
        assertEquals(3, diffuser.timerHours);
        assertEquals("03:00", text(activity, R.id.count_down));
        assertEquals("定时时长:3小时", text(activity, R.id.timerTimeLong));

        // After 15 minutes of looper time, a reopened screen shows 02 : 45 and the 3-hour row
        // switched on, and the three presets are still the only stored rows.
        idleFor(15 * 60 * 1000);
        activity = open();
        assertEquals("02 : 45", text(activity, R.id.count_down));
        assertEquals("1小时 off|3小时 on|6小时 off|", rows(activity));
        assertEquals(3, TimerObj.findAll(TimerObj.class).size());
    }

    @Test
    public void theCustomTimerComesFromTheWheelAndReplacesItsRow() throws Exception {
        TimerActivity activity = open();
        View custom = activity.findViewById(R.id.customView);
        // Dragging by one row and confirming yields a 24-hour custom row that is switched on. It
        // also hides the custom entry and sends one frame.
        chooseOnTheWheel(custom, 1);
        assertEquals("1小时 off|3小时 off|6小时 off|24小时 自定义 on|", rows(activity));
        assertEquals(View.GONE, custom.getVisibility());
        assertEquals("[73021800008D]", diffuser.received.toString());
        assertEquals("24:00", text(activity, R.id.count_down));

        diffuser.received.clear();
        // Editing the custom row through its own view with a drag of −4 rows gives 5 hours. The
        // row is replaced in place, so four TimerObj rows remain and the fourth holds 5.
        chooseOnTheWheel(row(activity, 3, R.id.timerText).getRootView(), -4);
        assertEquals("1小时 off|3小时 off|6小时 off|5小时 自定义 on|", rows(activity));
        assertEquals("[73020500007A]", diffuser.received.toString());
        assertEquals(4, TimerObj.findAll(TimerObj.class).size());
        assertEquals(5, TimerObj.findAll(TimerObj.class).get(3).getTime());

        diffuser.received.clear();
        // Switching the custom row off sends one frame, shows the custom entry again and deletes
        // the custom record, which leaves the three presets.
        row(activity, 3, R.id.swichToggle).performClick();
        idle();
        assertEquals("[7302300000A5]", diffuser.received.toString());
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertEquals(3, TimerObj.findAll(TimerObj.class).size());
    }

    @Test
    public void switchingOffSends48AndAnHourAbove24IsShownAsZero() throws Exception {
        // The device reports 48 hours, and the screen shows that as zero.
        diffuser.timerHours = 48;
        TimerActivity activity = open();
        assertEquals("0:00", text(activity, R.id.count_down));
        assertEquals("定时时长:00小时", text(activity, R.id.timerTimeLong));
        // Two clicks on the 6-hour row send its set frame and then the same switch-off frame seen
        // in the custom test, after which the labels return to zero.
        row(activity, 2, R.id.swichToggle).performClick();
        row(activity, 2, R.id.swichToggle).performClick();
        idle();
        assertEquals("[73020600007B, 7302300000A5]", diffuser.received.toString());
        assertEquals("00:00", text(activity, R.id.count_down));
        assertEquals("定时时长:0小时", text(activity, R.id.timerTimeLong));
    }
}
