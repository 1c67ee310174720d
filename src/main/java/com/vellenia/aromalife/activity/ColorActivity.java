/*
 * Controls the light of a connected device, which it looks up in DeviceConnectedBus by the
 * "address" extra. A colour can come from the colour wheel, where each RGB channel is turned into
 * two hex digits, or from preset buttons bt0 to bt6; bt7 and the switch button use device7Light.
 * The switch chooses between sending "02" and "00" based on the model's ligth7Model. The add and
 * reduce buttons step a level from 0 to 8 through deviceLigth and are hidden for the 31 and 33
 * models. updateColorBt redraws which preset button looks selected, and the device listener's
 * updateUi keeps that view in step with ligth7Model.
 */
package com.vellenia.aromalife.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.vellenia.aromalife.R;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.aromalife.model.XiangXunDevice31;
import com.vellenia.aromalife.model.XiangXunDevice33;
import com.vellenia.aromalife.utils.SharedPreferencesHelper;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.aromalife.widget.ColorPickView;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;

public class ColorActivity extends Activity implements View.OnClickListener, BaseDevice.DeviceOffListener {
    private ColorPickView colorPickView;
    private Button backBt;
    private String address;
    /**
     * Fetched from the bus in onCreate; the same model object is shared with the screen that
     * registered it.
     */
    private XiangXunDevice xiangXunDevice;
    private Button addBt,reduceBt,switchBt,bt0,bt1,bt2,bt3,bt4,bt5,bt6,bt7;
    /**
     * Level sent through deviceLigth. It starts at 0 on each creation and is kept between 0 and 8
     * by the bounds checks in onClick.
     */
    private int currIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        colorPickView=(ColorPickView)findViewById(R.id.colorPickView);
        address=getIntent().getStringExtra("address");
        // The bus hands back a BaseDevice-typed entry, so it is cast to the XiangXunDevice model
        // stored by BleSearchActivity.
        xiangXunDevice=(XiangXunDevice)DeviceConnectedBus.getInstance(this).getDevice(address);
        colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
            @Override
            public void onColorChange(int color) {
                // Any wheel change counts as light on: the switch shows the close label and light
                // status 1 is saved in shared preferences.
                switchBt.setText(getString(R.string.close_led));
                SharedPreferencesHelper.saveDeviceLightStatus(ColorActivity.this.getApplicationContext(),1);
                int redInt = Color.red(color);
                int greenInt = Color.green(color);
                int blueInt = Color.blue(color);
                // Each channel is padded to two hex digits, for example red 5 converts to "5" and
                // becomes "05", while 200 already gives two digits.
                String red = StringHexUtils.ten2Sixteen(redInt);
                if (red.length() == 1) {
                    red = "0" + red;
                }

                String blue = StringHexUtils.ten2Sixteen(blueInt);
                if (blue.length() == 1) {
                    blue = "0" + blue;
                }

                String green = StringHexUtils.ten2Sixteen(greenInt);
                if (green.length() == 1) {
                    green = "0" + green;
                }
                // Sent in red, green, blue order, even though the strings are built red, blue,
                // green.
                xiangXunDevice.deviceSetColor(red,green,blue,null);
                // A wheel colour is not one of the presets, so -1 clears every preset highlight.
                updateColorBt(-1);
            }


        });


        backBt=(Button)findViewById(R.id.backBt);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
        // Set after initView so switchBt and the preset buttons exist before any updateUi callback
        // uses them.
        xiangXunDevice.setListener(this);
    }


    private void initView(){
        addBt=(Button) findViewById(R.id.addBt);
        addBt.setOnClickListener(this);
        reduceBt=(Button) findViewById(R.id.reduceBt);
        reduceBt.setOnClickListener(this);
        // For these two model classes the level buttons are removed from the layout, so their
        // onClick cases cannot be reached.
        if (xiangXunDevice instanceof XiangXunDevice31 || xiangXunDevice instanceof XiangXunDevice33){
            //31、33档不可以调整
            addBt.setVisibility(View.GONE);
            reduceBt.setVisibility(View.GONE);
        }




        switchBt=(Button) findViewById(R.id.switchBt);
        switchBt.setOnClickListener(this);

        bt0=(Button) findViewById(R.id.bt0);
        bt0.setOnClickListener(this);
        bt1=(Button) findViewById(R.id.bt1);
        bt1.setOnClickListener(this);
        bt2=(Button) findViewById(R.id.bt2);
        bt2.setOnClickListener(this);
        bt3=(Button) findViewById(R.id.bt3);
        bt3.setOnClickListener(this);
        bt4=(Button) findViewById(R.id.bt4);
        bt4.setOnClickListener(this);
        bt5=(Button) findViewById(R.id.bt5);
        bt5.setOnClickListener(this);
        bt6=(Button) findViewById(R.id.bt6);
        bt6.setOnClickListener(this);

        bt7=(Button) findViewById(R.id.bt7);
        bt7.setOnClickListener(this);

        // The starting label follows the model's state: ligth7Model 0 shows the open label, and
        // any other value shows the close label.
        if (xiangXunDevice.ligth7Model==0){
            switchBt.setText(getString(R.string.open_led));
        }else{
            switchBt.setText(getString(R.string.close_led));
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addBt:
                // addBt moves the index down toward 0 and reduceBt moves it up toward 8; for
                // example, reduce at 0 sends level 1, and add at 0 sends nothing.
                if (currIndex>0){
                    currIndex--;
                    xiangXunDevice.deviceLigth(currIndex,null);
                }
                break;
            case R.id.reduceBt:
                if (currIndex<8){
                    currIndex++;
                    xiangXunDevice.deviceLigth(currIndex,null);
                }

                break;
            case R.id.switchBt:
                // This class never writes ligth7Model, so the branch taken depends only on the
                // value the device model currently holds.
                if (xiangXunDevice.ligth7Model==0){
                    //当前灭灯，点击亮灯
                    xiangXunDevice.device7Light("02", new AnalyticDataInterface.ReturnDataInterface<String>() {
                        @Override
                        public void receiveComplete() {

                        }

                        @Override
                        public void returnValue(String value) {

                        }
                    });
                    // updateColorBt sets the close label itself; the line below repeats it.
                    updateColorBt(7);
                    switchBt.setText(getString(R.string.close_led));

                }else{
                    //当前亮灯，点击灭灯
                    xiangXunDevice.device7Light("00", new AnalyticDataInterface.ReturnDataInterface<String>() {
                        @Override
                        public void receiveComplete() {

                        }

                        @Override
                        public void returnValue(String value) {

                        }
                    });
                    // The open label has to be set after updateColorBt, because updateColorBt
                    // always sets the close label.
                    updateColorBt(-1);
                    switchBt.setText(getString(R.string.open_led));

                }

                break;
            case R.id.bt0:
                //白色
                xiangXunDevice.deviceSetColor("ff","ff","ff",null);
                updateColorBt(0);
                break;
            case R.id.bt1:
                xiangXunDevice.deviceSetColor("ff","4d","e9",null);
                updateColorBt(1);
                break;
            case R.id.bt2:
                //红色
                xiangXunDevice.deviceSetColor("f0","18","23",null);
                updateColorBt(2);
                break;
            case R.id.bt3:
                //黄色
                xiangXunDevice.deviceSetColor("ff","fd","03",null);
                updateColorBt(3);
                break;
            case R.id.bt4:
                //绿色
                xiangXunDevice.deviceSetColor("00","ff","00",null);
                updateColorBt(4);
                break;
            case R.id.bt5:
                //青色
                xiangXunDevice.deviceSetColor("02","e7","8a",null);
                updateColorBt(5);
                break;
            case R.id.bt6:
                //紫色
                xiangXunDevice.deviceSetColor("64","4a","df",null);
                updateColorBt(6);
                break;
            case R.id.bt7:
                //七彩
                xiangXunDevice.device7Light("02",null);
                updateColorBt(7);
                break;
        }
    }


    /**
     * Always sets the close label first, so a caller that shows the light as off must set the open
     * label after calling this.
     */
    private void updateColorBt(int colorIndex){
        switchBt.setText(getString(R.string.close_led));
        //根据当前的颜色索引更新UI
        switch (colorIndex){
            case 0:
                //白色
                bt0.setBackgroundResource(R.drawable.light_white_selected);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);

                break;
            case 1:
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_selected);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);

                break;
            case 2:
                //红色
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_selected);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);

                break;
            case 3:
                //黄色
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_selected);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);

                break;
            case 4:
                //绿色
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_selected);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);

                break;
            case 5:
                //青色
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_selected);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);
                break;
            case 6:
                //紫色
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_selected);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);
                break;
            case 7:
                //七彩、自动
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_selected);
                break;
            case -1:
                //什么选项都不选中
                bt0.setBackgroundResource(R.drawable.light_white_normal);
                bt1.setBackgroundResource(R.drawable.light_qing_normal);
                bt2.setBackgroundResource(R.drawable.light_red_normal);
                bt3.setBackgroundResource(R.drawable.light_yellow_normal);
                bt4.setBackgroundResource(R.drawable.light_green_normal);
                bt5.setBackgroundResource(R.drawable.light_blue_normal);
                bt6.setBackgroundResource(R.drawable.light_zi_normal);
                bt7.setBackgroundResource(R.drawable.light_auto_normal);
                break;

        }
    }



    @Override
    public void onOff(boolean isConnected) {//设备断开连接

    }

    @Override
    public void updateUi() {
        // ligth7Model 0 clears the highlights and shows the open label, 2 highlights bt7 and shows
        // the close label, and any other value changes nothing.
        if (xiangXunDevice.ligth7Model==0){
            //当前灭灯
            updateColorBt(-1);
            switchBt.setText(getString(R.string.open_led));

        }else if (xiangXunDevice.ligth7Model==2){
            //当前亮灯
            updateColorBt(7);
            switchBt.setText(getString(R.string.close_led));
        }
    }
}
