/*
 * Main control screen for one connected aroma device, found through the "address" extra in
 * DeviceConnectedBus. The activity registers itself as that device's listener and mirrors the
 * device's public swithcStatus, fogModelStatus and workModelStatus flags on toggles, colors and an
 * animated icon. Toggle clicks send commands through callbacks, and most of those callbacks are
 * empty, so the screen is redrawn by updateUI reading the device fields. About 600 ms after the
 * views are built, a handler message starts a status query, and its completion redraws the screen.
 * The device subtype (50, 31 or 33) picks the icons and animations.
 */
package com.vellenia.aromalife.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.R;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.aromalife.model.XiangXunDevice31;
import com.vellenia.aromalife.model.XiangXunDevice33;
import com.vellenia.aromalife.model.XiangXunDevice50;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;

/**
 * 主界面
 */
public class MainActivity extends BaseActiviy implements
		View.OnClickListener, BaseDevice.DeviceOffListener {

	/**
	 * What-code posted at the end of initView; handleMessage never checks msg.what, so any message
	 * sent to the handler triggers a query.
	 */
	private static final int QUERY_MODEL = 1;
	private Button moreBt;
	private ToggleButton switchToggle;
	private ToggleButton fogToggle;
	private ToggleButton modeToggle;
	private RelativeLayout mainView;
	private ImageView mainIcon;
	private ImageView colorLedIcon;
	private ImageView timerIcon;
	private ImageView musicIcon;
	private LinearLayout colorLedView;
	private LinearLayout timerView;
	private LinearLayout musicView;
	private TextView switchText;
	private TextView fogText;
	private TextView modeText;
	private TextView colorLedText;
	private TextView timerText;
	private TextView musicText;
	/**
	 * Key into DeviceConnectedBus; it is also forwarded unchanged to ColorActivity and
	 * TimerActivity so they look up the same device object.
	 */
	private String address;
	/**
	 * Last fog animation started by updateAnim, kept so updateUI can stop it; it stays null until
	 * updateAnim first runs.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * Shared device object whose public status fields are the only state updateUI reads; the
	 * toggles' own checked values are overwritten from it.
	 */
	private XiangXunDevice xiangXunDevice;
	private static final String TAG = "MainActivity";

	// 收到消息后查询外设当前状态
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			queryModel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 获取传过来的外设实体类地址
		address = getIntent().getStringExtra("address");
		// The cast and the setListener call below expect the bus to hold a XiangXunDevice for this
		// address.
		xiangXunDevice = (XiangXunDevice) DeviceConnectedBus.getInstance(this).getDevice(address);
		// Registers this activity for the onOff and updateUi callbacks implemented at the end of
		// the class.
		xiangXunDevice.setListener(this);
		// Must run after setContentView and the device lookup, because it finds views, picks icons
		// by device type and calls updateUI.
		initView();
	}

	/**
	 * 界面重新加载的时候会用将该实体类赋值，所以，当界面重新加载的时候，需要重新设置监听
	 */
	@Override
	protected void onResume() {
		super.onResume();
		xiangXunDevice.setListener(this);
	}

	/**
	 * Only subtypes 31 and 33 get the colored-light command; for a 50 device this does nothing.
	 */
	private void close7Device(boolean status) {
		// 判断当前外设类型
		if (xiangXunDevice instanceof XiangXunDevice31
				|| xiangXunDevice instanceof XiangXunDevice33) {
			// 当外设的类型是31或33时 需要设置七彩灯
			closeDevice7Light(status);
		}
	}

	private void initView() {
		mainView = (RelativeLayout) findViewById(R.id.mainView);
		mainIcon = (ImageView) findViewById(R.id.mainIcon);

		// 根据外设的类型赋值图标
		if (xiangXunDevice instanceof XiangXunDevice50) {
			mainIcon.setImageResource(R.drawable.close_main_icon);
		} else if (xiangXunDevice instanceof XiangXunDevice31) {
			mainIcon.setImageResource(R.drawable.close_main_31_icon);
		} else if (xiangXunDevice instanceof XiangXunDevice33) {
			mainIcon.setImageResource(R.drawable.close_main_31_icon);
		}
		moreBt = (Button) findViewById(R.id.moreBt);
		moreBt.setOnClickListener(this);
		switchToggle = (ToggleButton) findViewById(R.id.switchToggle);

		// 开关按钮事件
		switchToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 查询外设当前的连接状态
				if (!xiangXunDevice.isConnection()) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.ble_is_unconnect),
							Toast.LENGTH_LONG).show();
					// The ToggleButton has already flipped its checked state before onClick runs,
					// so flipping it again restores what was shown before the click.
					switchToggle.setChecked(!switchToggle.isChecked());
					return;
				}
				// The state after the click, captured as final for the reply callback and the
				// delayed runnable below.
				final boolean isOn = switchToggle.isChecked();
				// 如果关闭按钮关闭的话，需要将音乐暂停
				if (!isOn) {
					// Turning the device off also pauses the app-wide player, but only if it is
					// currently playing.
					MediaPlayer plager = APPContext.getInstance().getPlager();
					if (plager.isPlaying()) {
						plager.pause();
					}
				}
				// The colored light is set only once the on/off reply arrives through returnValue.
				xiangXunDevice.deviceOnOff(isOn, new AnalyticDataInterface.ReturnDataInterface<Boolean>() {

					@Override
					public void receiveComplete() {

					}

					@Override
					public void returnValue(Boolean status) {
						// 收到开关结果后设置七彩灯
						close7Device(isOn);
					}
				});
				// 延时再次设置七彩灯
				Handler handler = new Handler();
				// Posted after 400 ms whether or not a reply comes, so when returnValue also fires
				// the colored-light command is sent twice.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						close7Device(isOn);
					}
				}, 200 * 2);
				// Redraws at once from swithcStatus as the device object holds it right now, which
				// can still be the state before this command.
				updateUI();
			}
		});
		fogToggle = (ToggleButton) findViewById(R.id.fogToggle);
		// 雾化按钮事件
		fogToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 查询外设当前的连接状态
				if (!xiangXunDevice.isConnection()) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.ble_is_unconnect),
							Toast.LENGTH_LONG).show();
					return;
				}
				// 当外设开关按钮处于关闭状态时
				if (!xiangXunDevice.swithcStatus) {
					return;
				}
				final boolean checked = fogToggle.isChecked();
				xiangXunDevice.deviceFogModel(checked,new AnalyticDataInterface.ReturnDataInterface<String>() {
					@Override
					public void returnValue(String model) {

					}
					@Override
					public void receiveComplete() {
						
					}
				});
				// Plays the animation for fogModelStatus as it stands now; the empty callback
				// above does not change that field.
				updateAnim();
			}
		});
		
		modeToggle = (ToggleButton) findViewById(R.id.modeToggle);
		// 工作模式按钮事件
		modeToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 查询外设当前的连接状态
				if (!xiangXunDevice.isConnection()) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.ble_is_unconnect),
							Toast.LENGTH_LONG).show();
					return;
				}
				// 当外设开关按钮处于关闭状态时
				if (!xiangXunDevice.swithcStatus) {
					return;
				}
				final boolean checked = modeToggle.isChecked();
				// Unlike the fog handler, no redraw follows; the toggle shows its clicked state
				// until the next updateUI.
				xiangXunDevice.deviceWorkModel(checked,new AnalyticDataInterface.ReturnDataInterface<String>() {
					@Override
					public void returnValue(String model) {

					}
					@Override
					public void receiveComplete() {
						
					}
				});
			}
		});
		colorLedIcon = (ImageView) findViewById(R.id.colorLedIcon);
		timerIcon = (ImageView) findViewById(R.id.timerIcon);
		musicIcon = (ImageView) findViewById(R.id.musicIcon);
		colorLedView = (LinearLayout) findViewById(R.id.colorLedView);
		colorLedView.setOnClickListener(this);
		timerView = (LinearLayout) findViewById(R.id.timerView);
		timerView.setOnClickListener(this);
		musicView = (LinearLayout) findViewById(R.id.musicView);
		musicView.setOnClickListener(this);
		switchText = (TextView) findViewById(R.id.switchText);
		fogText = (TextView) findViewById(R.id.fogText);
		modeText = (TextView) findViewById(R.id.modeText);
		colorLedText = (TextView) findViewById(R.id.colorLedText);
		timerText = (TextView) findViewById(R.id.timerText);
		musicText = (TextView) findViewById(R.id.musicText);

		// 界面加载时先刷新一次
		updateUI();

		// Starts the delayed status query that refreshes the screen once the device has reported
		// its state.
		handler.sendEmptyMessageDelayed(QUERY_MODEL, 600L);
	}

	/**
	 * The returned model string is ignored; the redraw in receiveComplete relies on the device
	 * object having updated its own status fields.
	 */
	private void queryModel() {
		// 查询外设当前的开关模式状态
		xiangXunDevice.queryStatusBlock(new AnalyticDataInterface.ReturnDataInterface<String>() {
			@Override
			public void returnValue(String model) {
			}

			@Override
			public void receiveComplete() {
				updateUI();
			}
		});
	}

	/**
	 * 用以设置七彩灯的开关状态
	 */
	private void closeDevice7Light(boolean status) {
		LogUtils.debug(TAG,"isOpen ===" + status);
		// Example: status true sends "02" and status false sends "00" to device7Light.
		String model = "00";
		if (status) {
			model = "02";
		}
		xiangXunDevice.device7Light(model,new AnalyticDataInterface.ReturnDataInterface<String>() {

			@Override
			public void returnValue(String values) {
			}

			@Override
			public void receiveComplete() {
				
			}
		});
		// Redraws straight after sending, not after the device replies.
		updateUI();
		
	}

	/**
	 * 根据智能设备返回的状态值，更新UI界面，使得页面显示不同
	 */
	private void updateUI() {
		// Three looks: disconnected, connected and on, connected and off. The disconnected and off
		// branches set the same colors, disabled controls and closed icon.
		if (!xiangXunDevice.isConnection()) {
			mainView.setBackgroundResource(R.color.on_close_main_color);
			timerIcon.setImageResource(R.drawable.timer_off_icon);
			switchText.setTextColor(getResources().getColor(
					R.color.on_close_main_color));
			fogText.setTextColor(getResources().getColor(
					R.color.on_close_main_color));
			modeText.setTextColor(getResources().getColor(
					R.color.on_close_main_color));
			timerText.setTextColor(getResources().getColor(
					R.color.on_close_main_color));
			// Only fog, mode and timer are disabled; the colored-light and music views stay
			// clickable, and the colored-light click checks the connection itself.
			fogToggle.setEnabled(false);
			modeToggle.setEnabled(false);
			timerView.setEnabled(false);
			// Null before the first updateAnim call, hence the check.
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
			// The final else covers 31 and any other subtype.
			if (xiangXunDevice instanceof XiangXunDevice50) {
				mainIcon.setImageResource(R.drawable.close_main_icon);
			} else if (xiangXunDevice instanceof XiangXunDevice33) {
				mainIcon.setImageResource(R.drawable.close_main_33_icon);
			} else {
				mainIcon.setImageResource(R.drawable.close_main_31_icon);
			}
		} else {
			if (xiangXunDevice.swithcStatus) {// 开灯状态

				mainView.setBackgroundResource(R.color.on_open_main_color);
				timerIcon.setImageResource(R.drawable.timer_on_icon);
				switchText.setTextColor(getResources().getColor(
						R.color.main_color));
				fogText.setTextColor(getResources().getColor(R.color.main_color));
				modeText.setTextColor(getResources().getColor(
						R.color.main_color));
				timerText.setTextColor(getResources()
						.getColor(R.color.main_color));
				// Restores the selector backgrounds so the toggles show their checked state.
				fogToggle.setBackgroundResource(R.drawable.fog_toggle_selector);
				modeToggle
						.setBackgroundResource(R.drawable.mode_toggle_selector);
				timerView.setEnabled(true);
				LogUtils.debug(TAG," fogModelStatus=== " + xiangXunDevice.fogModelStatus + " workModelStatus= "
						+ xiangXunDevice.workModelStatus + " swithcStatus= "
						+ xiangXunDevice.swithcStatus);

				fogToggle.setEnabled(true);
				modeToggle.setEnabled(true);

				// setChecked does not fire the OnClickListener, so syncing the toggles here sends
				// no command back to the device.
				fogToggle.setChecked(xiangXunDevice.fogModelStatus);
				modeToggle.setChecked(xiangXunDevice.workModelStatus);
				switchToggle.setChecked(xiangXunDevice.swithcStatus);
				// Replaces the static mainIcon with the fog animation for the current fog flag.
				updateAnim();
			} else {// 关灯状态

				mainView.setBackgroundResource(R.color.on_close_main_color);
				timerIcon.setImageResource(R.drawable.timer_off_icon);
				switchText.setTextColor(getResources().getColor(
						R.color.on_close_main_color));
				fogText.setTextColor(getResources().getColor(
						R.color.on_close_main_color));
				modeText.setTextColor(getResources().getColor(
						R.color.on_close_main_color));
				timerText.setTextColor(getResources().getColor(
						R.color.on_close_main_color));
				fogToggle.setEnabled(false);
				modeToggle.setEnabled(false);
				timerView.setEnabled(false);

				if (animationDrawable != null) {
					animationDrawable.stop();
				}
				if (xiangXunDevice instanceof XiangXunDevice50) {
					mainIcon.setImageResource(R.drawable.close_main_icon);
				} else if (xiangXunDevice instanceof XiangXunDevice33) {
					mainIcon.setImageResource(R.drawable.close_main_33_icon);
				} else {
					mainIcon.setImageResource(R.drawable.close_main_31_icon);
				}
			}
		}
	}

	/**
	 * 雾化量进行动画展示，有小、大两种，根据当前雾量模式播放对应动画
	 */
	private void updateAnim() {
		// Picks one of six animation lists from subtype and fog flag (false gives the small
		// animation, true the big one). The cast of getDrawable to AnimationDrawable holds only
		// while each resource is an animation list.
		if (xiangXunDevice instanceof XiangXunDevice50) {
			if (!xiangXunDevice.fogModelStatus) {// 当前雾量模式为小雾量
				mainIcon.setImageResource(R.drawable.small_fog_anim_list);
				animationDrawable = (AnimationDrawable) mainIcon.getDrawable();
				animationDrawable.start();
			} else {// 当前雾量模式为大雾量
				mainIcon.setImageResource(R.drawable.big_fog_anim_list);
				animationDrawable = (AnimationDrawable) mainIcon.getDrawable();
				animationDrawable.start();
			}
		} else if (xiangXunDevice instanceof XiangXunDevice33) {
			if (!xiangXunDevice.fogModelStatus) {// 当前雾量模式为小雾量
				mainIcon.setImageResource(R.drawable.small_fog_33_anim_list);
				animationDrawable = (AnimationDrawable) mainIcon.getDrawable();
				animationDrawable.start();
			} else {// 当前雾量模式为大雾量
				mainIcon.setImageResource(R.drawable.big_fog_33_anim_list);
				animationDrawable = (AnimationDrawable) mainIcon.getDrawable();
				animationDrawable.start();
			}
		} else {
			if (!xiangXunDevice.fogModelStatus) {// 当前雾量模式为小雾量
				mainIcon.setImageResource(R.drawable.small_fog_31_anim_list);
				animationDrawable = (AnimationDrawable) mainIcon.getDrawable();
				animationDrawable.start();
			} else {// 当前雾量模式为大雾量
				mainIcon.setImageResource(R.drawable.big_fog_31_anim_list);
				animationDrawable = (AnimationDrawable) mainIcon.getDrawable();
				animationDrawable.start();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// 点击事件
		Intent intent;
		switch (v.getId()) {
		// This is the only destination opened without a connection check, and no address is passed
		// to it.
		case R.id.moreBt:
			intent = new Intent();
			// 跳转到更多页面
			intent.setClass(MainActivity.this, MoreActivity.class);
			startActivity(intent);
			break;
		case R.id.colorLedView:
			// 查询外设当前的连接状态
			if (!xiangXunDevice.isConnection()) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.ble_is_unconnect),
						Toast.LENGTH_LONG).show();
				return;
			}
			intent = new Intent();
			// 跳转到七彩灯页面，需要将外设的实体类地址传递过去
			intent.setClass(MainActivity.this, ColorActivity.class);
			// Passes the address so the next screen can fetch the same device from
			// DeviceConnectedBus.
			intent.putExtra("address", address);
			startActivity(intent);
			break;
		case R.id.timerView:
			// 查询外设当前的连接状态
			if (!xiangXunDevice.isConnection()) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.ble_is_unconnect),
						Toast.LENGTH_LONG).show();
				return;
			}
			intent = new Intent();
			// 跳转到定时页面，需要将外设的实体类地址传递过去
			intent.setClass(MainActivity.this, TimerActivity.class);
			intent.putExtra("address", address);
			startActivity(intent);
			break;
		// Three-step fallback: startActivity throws ActivityNotFoundException when nothing
		// matches, which the catch blocks take. Example: if no app handles MUSIC_PLAYER, the named
		// component is tried, and if that also fails the in-app MusicActivity opens.
		case R.id.musicView:
			try {
				// 调用系统播放界面
				intent = new Intent("android.intent.action.MUSIC_PLAYER");
				// The music player is started as a new task, apart from this app's screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				// 调用系统播放界面异常，调用魅族的播放
				try {
					intent = new Intent();
					ComponentName component = new ComponentName("com.meizu.media.music", "com.meizu.media.music.MusicActivity");
					// 设置组件名
					intent.setComponent(component);
					// 设置动作
					intent.setAction("android.intent.action.VIEW");
					// 发送意图
					startActivity(intent);
				} catch (Exception e2) {
					// 调用魅族播放界面异常，调用自定义播放
					intent = new Intent();
					intent.setClass(MainActivity.this, MusicActivity.class);
					startActivity(intent);
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 外设开关状态变化，进行动态界面更新
	 */
	@Override
	public void onOff(boolean status) {
		// The toggle is unchecked first whatever status says; only the on branch of updateUI
		// checks it again from swithcStatus. Example: status true with swithcStatus true ends
		// checked, while swithcStatus false leaves it unchecked.
		switchToggle.setChecked(false);
		// An off report pauses the app-wide player, just as a manual switch-off does.
		if (!status) {
			MediaPlayer player = APPContext.getInstance().getPlager();
			if (player.isPlaying()) {
				player.pause();
			}
		}
		updateUI();

	}

	/**
	 * Device callback that redraws the whole screen from the current device fields.
	 */
	@Override
	public void updateUi() {
		updateUI();

	}

}
