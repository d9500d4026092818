/*
 * Screen for choosing one of eight built-in light patterns and tuning it. Tapping a grid item
 * (onTap) records the pattern index and sends a pattern command with that pattern's saved speed.
 * It then shows the controls that apply: colour swatches only for patterns 0, 1 and 4, and the
 * speed controls for every pattern but 7. Colour taps and speed changes send further commands for
 * the pattern last tapped, which stays -1 until the first tap. The wrapping of each command
 * depends on whether the service is connected to the hard-coded SSID, and each change is copied
 * into the shared LightState singleton.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.MainSystemPatternListAdapter;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.PatternCommand;
import com.welbera.itwinkle.wifi.cmds.SpeedCommand;
import com.welbera.itwinkle.wifi.interfaces.IOnTap;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.PerferenceUtil;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class MainSystemPattern extends BaseFragment implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, IOnTap {

	/**
	 * Colour index sent with pattern commands. onClick fixes the mapping: red 0, yellow 2, green
	 * 3, blue 4, dark blue 5, purple 6, white 7.
	 */
	private int mPopIndex = -1;// 光源的颜色
	private ImageView mDown;
	private ImageView mUp;

	/**
	 * Position of the last tapped grid item, copied from onTap; -1 until the first tap.
	 */
	private int mPatternIndex = -1;// 内置效果

	private int mSpeed;// 闪烁的速度
	private SeekBar mSpeedSet;

	private GridView mPatternList;//效果列表

	private ImageView mYellow;
	private ImageView mRed;
	private ImageView mGreen;
	private ImageView mWhite;
	private ImageView mPurple;
	private ImageView mBlue;
	private ImageView mDarkBlue;
	private ImageView mSwitch;
	private LinearLayout mSettingLayout;//亮度等设置主界面
	private LinearLayout mPopLayout;//颜色设置选择面板

	private BaseAdapter mAdapter;
	/**
	 * One row per grid item, holding a drawable and a label string. The table goes to the list
	 * adapter, which reports taps back through onTap with a position that becomes the pattern
	 * index.
	 */
	private int[][] mRes = new int[][] { { R.drawable.tap_btn_01, R.string.pattern_light_1 },
			{ R.drawable.tap_btn_02, R.string.pattern_light_2 },
			{ R.drawable.tap_btn_03, R.string.pattern_light_3 },
			{ R.drawable.tap_btn_04, R.string.pattern_light_4 },
			{ R.drawable.tap_btn_05, R.string.pattern_light_5 },
			{ R.drawable.tap_btn_06, R.string.pattern_light_6 },
			{ R.drawable.tap_btn_07, R.string.pattern_light_7 },
			{ R.drawable.tap_btn_08, R.string.pattern_light_8 } };
	private LightState mLightState;
	private LinearLayout speedLayout;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_main_system_pattern, container,
				false);
		findViews();
		return view;
	}

	private void findViews() {
		// MainPassWordSetting hides this shared top-bar icon, so this screen makes it visible
		// again.
		mSwitch= (ImageView) mActivity.findViewById(R.id.include_top_reset);
		mSwitch.setVisibility(View.VISIBLE);
		
		mSpeedSet = (SeekBar) view
				.findViewById(R.id.main_system_pattern_speed_set);
		mSettingLayout = (LinearLayout) view.findViewById(R.id.fm_main_system_pattern_setting_layout);
		speedLayout= (LinearLayout) view.findViewById(R.id.speedLayout);
		mPatternList = (GridView) view
				.findViewById(R.id.main_system_pattern_list);
		mRed = (ImageView) view.findViewById(R.id.main_system_pattern_red);
		mYellow = (ImageView) view.findViewById(R.id.main_system_pattern_yellow);
		mBlue = (ImageView) view.findViewById(R.id.main_system_pattern_blue);
		mDarkBlue = (ImageView) view.findViewById(R.id.main_system_pattern_darkblue);
		mPurple = (ImageView) view.findViewById(R.id.main_system_pattern_purple);
		mWhite = (ImageView) view.findViewById(R.id.main_system_pattern_white);
		mGreen = (ImageView) view.findViewById(R.id.main_system_pattern_green);
		// Speed runs from 0 to 254 and starts at the midpoint 127. The bar, swatches and up/down
		// buttons stay hidden until a pattern is tapped.
		mSpeedSet.setMax(254);
		mSpeedSet.setProgress(127);
		mSpeedSet.setOnSeekBarChangeListener(this);
		mSpeedSet.setVisibility(View.GONE);
	
		mRed.setOnClickListener(this);
		mBlue.setOnClickListener(this);
		mDarkBlue.setOnClickListener(this);
		mYellow.setOnClickListener(this);
		mPurple.setOnClickListener(this);
		mGreen.setOnClickListener(this);
		mWhite.setOnClickListener(this);
		
	
		mAdapter = new MainSystemPatternListAdapter(mActivity, mRes, this);
		mPatternList.setAdapter(mAdapter);
		
		mPopLayout = (LinearLayout) view.findViewById(R.id.main_system_pattern_lights);
		mPopLayout.setVisibility(View.GONE);
		
		mUp = (ImageView) view.findViewById(R.id.up);
		mUp.setOnClickListener(this);
		mUp.setVisibility(View.GONE);
		mDown = (ImageView) view.findViewById(R.id.down);
		mDown.setOnClickListener(this);
		mDown.setVisibility(View.GONE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Acts only when a drag ends, so one drag sends one speed command. The speed is saved under
	 * the current pattern index, so each pattern keeps its own value for the next tap.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mSpeed = seekBar.getProgress();
		PerferenceUtil.saveSpeed(mPatternIndex, mSpeed, mActivity);
		sendSpeed();
		saveLightState();
		
	}

	private void sendSpeed() {
		WiFiService service = mApplication.getService();
		SpeedCommand command = new SpeedCommand(mSpeed);
		String data = "";
		// The connected SSID decides the wrapping. On the hard-coded network the buffer goes with
		// the fixed string argument; otherwise the activity-based overload is used.
		if (service.getConnectSSID().equals("iTwinkle WiFi")) {
			data = CMDObject.getCmd(command.getBuffer(null), "2015");
		} else {
			data = CMDObject.getCmd(mActivity, command.getBuffer(null));
		}
		service.write(data);
	}

	@Override
	public void onClick(View v) {
		if (v == mRed) {
			mPopIndex = 0;
			send();
		} else if (v == mYellow) {
			mPopIndex = 2;
			send();
		} else if (v == mPurple) {
			mPopIndex = 6;
			send();
		} else if (v == mBlue) {
			mPopIndex = 4;
			send();
		}  else if (v == mDarkBlue) {
			mPopIndex = 5;
			send();
		} else if (v == mGreen) {
			mPopIndex = 3;
			send();
		} else if (v == mWhite) {
			mPopIndex = 7;
			send();
		} else if(v == mUp) {
			// Up and down move the bar by one within 0..max, then send and save the speed as the
			// end of a drag does.
			if(mSpeedSet.getProgress() != mSpeedSet.getMax()) {
				mSpeedSet.setProgress(mSpeedSet.getProgress() + 1);
				onStopTrackingTouch(mSpeedSet);
			}
		} else if(v == mDown) {
			if(mSpeedSet.getProgress() != 0) {
				mSpeedSet.setProgress(mSpeedSet.getProgress() - 1);
				onStopTrackingTouch(mSpeedSet);
			}
		}
	}
	private void send() {

		if (mApplication != null) {
			String data = "";
			PatternCommand command = null;
			WiFiService service = mApplication.getService();
			// Built with false, the current pattern and colour and a zero last argument.
			// handPattern instead passes true, the tapped position, colour 0 and the saved speed.
			command = new PatternCommand(false, mPatternIndex, mPopIndex, 0);

			if (service.getConnectSSID().equals("iTwinkle WiFi")) {
				data = CMDObject.getCmd(command.getBuffer(null), "2015");
			} else {
				data = CMDObject.getCmd(mActivity, command.getBuffer(null));
			}
			service.write(data);
		}
		// LightState is updated even when mApplication is null and nothing was sent.
		saveLightState();
	}
	/**
	 * 发布指令
	 * @param position 位置为在该列表中的第几个效果值
	 * @param speed 内置效果播放的速度0-254
	 */
	private void handPattern(int position, int speed) {
		if (mApplication != null) {
			WiFiService service = mApplication.getService();
			String data = "";
			PatternCommand command = new PatternCommand(true, position, 0,
					speed);
			if (service.getConnectSSID().equals("iTwinkle WiFi")) {
				data = CMDObject.getCmd(command.getBuffer(null), "2015");
			} else {
				data = CMDObject.getCmd(mActivity, command.getBuffer(null));
			}
			if (service != null) {
				service.write(data);
			}
		}
	}
	
	/**
	 * 保存LightState单例中的数据
	 */
	private void saveLightState(){
		// The singleton is fetched on the first save and reused afterwards.
		if(mLightState==null){
			mLightState=LightState.getInstance();
		}
		
		// If the state was off, the stored copy in preferences is removed before the fields are
		// overwritten. Mode then holds the pattern index, color the colour index and value the
		// current bar progress.
		if(mLightState.isOn()==false){
			SharePreferenceUtil.removeLightState(mActivity);//删除掉原来的LightState数据
		}
		mLightState.setOn(true);//灯光是开的
		mLightState.setType(LightState.SYSTEM_PATTERN);//为内置效果
		mLightState.setMode(mPatternIndex);
		mLightState.setColor(mPopIndex);//为效果时，该参数为保留参数
		mLightState.setValue(mSpeedSet.getProgress());
	}

	@Override
	public void onTap(int position) {
		// For pattern 7 this layout is hidden again below, so that pattern shows neither colour
		// nor speed settings.
		mSettingLayout.setVisibility(View.VISIBLE);
		mSpeedSet.setVisibility(View.VISIBLE);
		mUp.setVisibility(View.VISIBLE);
		mDown.setVisibility(View.VISIBLE);
		// The speed is read from preferences for this position and sent before the bar moves. For
		// example, tapping position 2 with a saved speed of 80 sends pattern 2 at speed 80, then
		// sets the bar to 80.
		int speed = PerferenceUtil.getSpeed(position, mActivity);
		mPatternIndex = position;
		handPattern(position, speed);
		// Colour swatches apply only to patterns 0, 1 and 4.
		if (position == 0 || position == 1 || position == 4) {
			mPopLayout.setVisibility(View.VISIBLE);
		} else {
			mPopLayout.setVisibility(View.GONE);
		}
		//如果是休闲模式，不需要显示设置的view
		if (position != 7) {
			speedLayout.setVisibility(View.VISIBLE);
			// Setting progress from code does not call onStopTrackingTouch, so no second speed
			// command is sent.
			mSpeedSet.setProgress(speed);
		}else{
			mSettingLayout.setVisibility(View.GONE);
		}
		saveLightState();
	}
}
