/*
 * Screen for the device's timer: it lists three preset durations (1, 3 and 6 hours) and at most
 * one custom entry of 1–24 hours, lets the user switch one on or off, and sends the hours to the
 * connected device. onCreate finds the device by the "address" extra, loads or seeds the TimerObj
 * rows from the database and binds them to the adapter. It then polls the device every 10 seconds
 * and mirrors the remaining time and set hours into the labels and switches. timerList is shared
 * by the adapter and every handler, so each change is followed by notifyDataSetChanged.
 */
package com.vellenia.aromalife.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellenia.aromalife.R;
import com.vellenia.aromalife.adapter.TimerListViewAdapter;
import com.vellenia.aromalife.bean.TimerObj;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.aromalife.widget.CycleWheelView;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.callback.UpdateOrDeleteCallback;

/**
 * 功    能：计时定时
 */

public class TimerActivity extends BaseActiviy implements TimerListViewAdapter.ItemClickListener {

    private static final String TAG = "TimerActivity";
    private XiangXunDevice xiangXunDevice;
    private Button backBt;
    private TimerObj currentTimerObj;
    private List<TimerObj> timerList = null;
    private ListView timerListView;
    private TextView count_down, timerTimeLong;//倒计时，定时总时长
    private int timerCount;
    /**
     * Polling timer; it is non-null while polling runs, and onDestroy cancels it.
     */
    private Timer timer;

    private int currSelected = -1;
    private LinearLayout customView;
    private TimerListViewAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        String address = getIntent().getStringExtra("address");
        xiangXunDevice = (XiangXunDevice) DeviceConnectedBus.getInstance(this).getDevice(address);
        backBt = findViewById(R.id.backBt);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        timerCount = getIntent().getIntExtra("timerCount",0);
        timerList = TimerObj.findAll(TimerObj.class);
        // An empty table is seeded with the three preset rows, in the order the toggle handler
        // expects at positions 0–2.
        if (timerList == null || timerList.size() == 0) {
            TimerObj t1 = new TimerObj();
            t1.setSwitchStatus("false");
            t1.setTime(1);
            t1.save();
            timerList.add(t1);

            TimerObj t2 = new TimerObj();
            t2.setSwitchStatus("true");
            t2.setTime(3);
            t2.save();
            timerList.add(t2);
            TimerObj t3 = new TimerObj();
            t3.setSwitchStatus("false");
            t3.setTime(6);
            t3.save();
            timerList.add(t3);
        }

        count_down = findViewById(R.id.count_down);//倒计时
        timerTimeLong = findViewById(R.id.timerTimeLong);//定时总时长
        timerListView = findViewById(R.id.timerListView);
        adapter = new TimerListViewAdapter(this, timerList);
        adapter.setClickListener(this);
        timerListView.setAdapter(adapter);
        addTimer();
        startTime();
    }


    /**
     * Asks the device for its timer state and redraws the labels and switch states from the reply
     * string.
     */
    private void querySetTime() {
        xiangXunDevice.querySetTime(new AnalyticDataInterface.ReturnDataInterface<String>() {
            @Override
            public void returnValue(String result) {
                // Characters 8–9 of the reply are treated as the set hours and characters 4–7 as
                // the remaining minutes, each converted by sixteenStr2Ten.
                String timerTime = result.substring(8, 10);
                String minuteStr = result.substring(4, 8);
                int timerInt = StringHexUtils.sixteenStr2Ten(timerTime);
                int minute = StringHexUtils.sixteenStr2Ten(minuteStr);//换成分
                Log.d(TAG, "minute====" + minute);
                //定时结束总时长
                timerTimeLong.setText(getString(R.string.timer_time_long) + ":" + timerInt + getString(R.string.hour));
                if (timerInt == 0) {
                    count_down.setText("00:00");
                } else {
                    //倒计时
                    String s = getTimeStr(minute);
                    count_down.setText(s);
                }
                //0 表示结束了
                if (minute <= 0) {
                    reloadTableView();
                    adapter.notifyDataSetChanged();
                } else if (timerInt == 1 || timerInt == 3 || timerInt == 6) {
                    reloadTableView();
                    setTimer(timerInt);
                    adapter.notifyDataSetChanged();
                }
                // The wheel only offers 1–24 hours, so a larger value is shown as zero,
                // overwriting the texts set above.
                if(timerInt > 24){
                    count_down.setText("0:00");
                    timerTimeLong.setText(getString(R.string.timer_time_long) + ":00" + getString(R.string.hour));
                }
            }

            @Override
            public void receiveComplete() {
            }
        });
    }

    /**
     * Runs the first query at once and then every 10 seconds. The null check keeps repeat calls
     * from scheduling a second poll.
     */
    private void startTime() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    querySetTime();
                }
            }, 0, 10 * 1000);
        }
    }

    /**
     * Switches on only the first entry whose hours match. The change is kept in memory and is not
     * written to the database.
     */
    private void setTimer(int timerInt) {
        for (TimerObj timerObj : timerList) {
            if (timerObj.getTime() == timerInt) {
                timerObj.setSwitchStatus("true");
                break;
            }
        }
    }

    /**
     * Turns every entry off and writes each row back by id, so the caller can then switch on
     * exactly one.
     */
    private void reloadTableView() {
        for (TimerObj timerObj : timerList) {
            timerObj.setSwitchStatus("false");
            timerObj.update(timerObj.getId());
        }
    }

    private void addTimer() {
        customView = findViewById(R.id.customView);
        // Four entries means the custom one exists, so the "add" row is hidden; only one custom
        // entry is allowed.
        if (timerList.size() == 4) {
            customView.setVisibility(View.GONE);
        } else {
            customView.setVisibility(View.VISIBLE);
        }
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAddOrEditTimerDialog(-1);
            }
        });
    }

    //添加倒计时或者编辑倒计时弹窗
    public void createAddOrEditTimerDialog(int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_timer_dialog, null);
        LinearLayout dialogView = view.findViewById(R.id.dialog_view);
        //圆盘滚轮
        CycleWheelView cycleWheelView = view.findViewById(R.id.cycleWheel);
        initWheelData(cycleWheelView);
        Button cancelBt = view.findViewById(R.id.cancelBt);
        Button sureBt = view.findViewById(R.id.sureBt);
        final Dialog loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(dialogView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
            }
        });

        sureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wheel positions are 0-based and labels start at 1 hour, so selection 4 means 5
                // hours.
                int selection = cycleWheelView.getSelection();
                Log.d(TAG, "selection==" + selection);
                // With fewer than four entries this adds the custom entry; otherwise it edits the
                // existing one, which is the last in the list.
                if (timerList.size() < 4) {
                    // All switches are cleared first so that the new entry is the only one on.
                    reloadTableView();
                    TimerObj lastTimerObj = new TimerObj();
                    lastTimerObj.setId(4);
                    lastTimerObj.setSwitchStatus("true");
                    lastTimerObj.setTime(selection + 1);
                    lastTimerObj.save();
                    timerList.add(lastTimerObj);
                    customView.setVisibility(View.GONE);
                    String timerStr = StringHexUtils.getdoubleString(lastTimerObj.getTime() + "");
                    count_down.setText(timerStr + ":00");
                    timerTimeLong.setText(getString(R.string.timer_time_long) + ":" + timerStr + getString(R.string.hour));
                    xiangXunDevice.deviceSetTime(lastTimerObj.getTime(), null);
                } else {
                    TimerObj timerObj = getCustomTimer();
                    // The new hours are set before reloadTableView, so its per-row update already
                    // stores them; the later async update stores the "true" switch state.
                    timerObj.setTime(selection + 1);
                    reloadTableView();
                    timerObj.setSwitchStatus("true");
                    String timerStr = StringHexUtils.getdoubleString(timerObj.getTime() + "");
                    count_down.setText(timerStr + ":00");
                    timerTimeLong.setText(getString(R.string.timer_time_long) + ":" + timerStr + getString(R.string.hour));
                    timerObj.updateAsync(timerObj.getId()).listen(new UpdateOrDeleteCallback() {
                        @Override
                        public void onFinish(int rowsAffected) {
                            // The device is only told the new hours once the database update has
                            // finished.
                            xiangXunDevice.deviceSetTime(timerObj.getTime(), null);
                        }
                    });
                }
                adapter.notifyDataSetChanged();
                loadingDialog.dismiss();
            }
        });
        loadingDialog.show();
    }

    /**
     * Relies on the custom entry being the fourth and last element, which holds while the list has
     * four entries.
     */
    private TimerObj getCustomTimer() {
        return timerList.get(timerList.size() - 1);
    }

    /**
     * 初始化圆盘滚轮内容
     * total为1-24
     *
     * @param wheelView
     */
    public void initWheelData(CycleWheelView wheelView) {

        List<String> labels = new ArrayList<>();
        // Labels run from "1" to "24" plus the hour suffix, so wheel position i stands for i + 1
        // hours.
        for (int i = 1; i < 25; i++) {
            labels.add(i + getString(R.string.hour));
        }

        wheelView.setLabels(labels);
        wheelView.setLabelSelectColor(Color.parseColor("#4EA4F6"));
        wheelView.setCycleEnable(true);
        wheelView.setSelection(0);
        try {
            // The visible wheel size is set inside a try because setWheelSize declares a checked
            // exception; on failure the trace is printed and the wheel keeps its default.
            wheelView.setWheelSize(3);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        wheelView.setAlphaGradual(0.6f);
        wheelView.setDivider(Color.parseColor("#4EA4F6"), 1);
        wheelView.setSolid(Color.WHITE, Color.WHITE);

        wheelView.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
            }
        });
    }


    /**
     * Splits a minute count into hours and minutes for display: 135 gives "02 : 15". Zero writes
     * and returns "00 : 00".
     */
    private String getTimeStr(int minuteInt) {
        String hourStr = "";
        String minuteStr = "";
        if (minuteInt != 0) {
            int hours = minuteInt / 60;
            // The subtraction already leaves a remainder below 60, so the % 60 changes nothing for
            // non-negative input; 600 minutes gives hours 10 and minutes 0, shown as "10 : 00".
            int minutes = (minuteInt - hours * 60) % 60;
            if (hours < 10) {
                hourStr = "0" + hours;
            } else {
                hourStr = hours + "";
            }
            if (minutes < 10) {
                minuteStr = "0" + minutes;
            } else {
                minuteStr = minutes + "";
            }
        } else {
            // The zero case also writes the countdown label itself, not just the returned string.
            count_down.setText("00 : 00");
            return "00 : 00";
        }
        return hourStr + " : " + minuteStr;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles a switch flip in row position; positions 0–2 are the presets and 3 is the custom
     * entry.
     */
    @Override
    public void onItemToggleClick(int position, ToggleButton toggleButton) {
        if (toggleButton.isChecked()) {
            // Switching a preset on turns every other entry off, shows its hours as the countdown,
            // sends them to the device and stores the new state.
            if (position == 0 || position == 1 || position == 2) {
                //开启的定时器
                reloadTableView();
                TimerObj advancedTimerObj = (TimerObj) adapter.getItem(position);
                advancedTimerObj.setSwitchStatus("true");
                int time = advancedTimerObj.getTime();

                String timerStr = StringHexUtils.getdoubleString(time + "");
                count_down.setText(timerStr + ":00");
                xiangXunDevice.deviceSetTime(advancedTimerObj.getTime(), null);
                timerTimeLong.setText(getString(R.string.timer_time_long) + ":" + time + getString(R.string.hour));

                advancedTimerObj.updateAsync(advancedTimerObj.getId()).listen(new UpdateOrDeleteCallback() {
                    @Override
                    public void onFinish(int rowsAffected) {
                    }
                });
                //找到自定义添加的定时器
                if (timerList.size() == 4) {
                    TimerObj temp = (TimerObj) adapter.getItem(3);
                    temp.setSwitchStatus("false");
                    temp.delete();
                    timerList.remove(temp);
                    customView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Switching the custom entry off deletes it rather than just clearing it, then sends
            // 48 to the device.
            if (position == 3) {
                TimerObj overTime = (TimerObj) adapter.getItem(position);
                overTime.setSwitchStatus("false");
                overTime.delete();
                timerList.remove(overTime);
                xiangXunDevice.deviceSetTime(48, null);
                customView.setVisibility(View.VISIBLE);
            } else {
                // Switching a preset off clears all switches, shows zero hours and sends the same
                // 48 command to the device.
                reloadTableView();
                TimerObj advancedTimerObj = (TimerObj) adapter.getItem(position);
                advancedTimerObj.setSwitchStatus("false");
                String timerStr = StringHexUtils.getdoubleString(0 + "");
                count_down.setText(timerStr + ":00");
                //关闭
                xiangXunDevice.deviceSetTime(48, null);
                timerTimeLong.setText(getString(R.string.timer_time_long) + ":" + 0 + getString(R.string.hour));
                advancedTimerObj.updateAsync(advancedTimerObj.getId()).listen(new UpdateOrDeleteCallback() {
                    @Override
                    public void onFinish(int rowsAffected) {
                    }
                });
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        // Only the custom row opens the editor. It always exists at that position, so the dialog's
        // confirm button takes the edit branch.
        if (position == 3) {
            createAddOrEditTimerDialog(4);
        }
    }
}
