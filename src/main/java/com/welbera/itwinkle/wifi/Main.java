/*
 * Hosts the main control screen: a side menu swaps reused fragments into one container, and a top
 * switch turns the lights off or back on through the WiFiService held by the application. Turning
 * off tells a running custom-pattern thread to stop, sends a single off command and saves the
 * LightState as JSON; turning on replays the saved state by its type through reLoadLightState.
 * Command strings come from CMDObject, with a fixed literal key when the connected SSID equals one
 * fixed name and the context overload otherwise. Fragments call back through onFragmentClick,
 * fragmentEdit, backToPatternList and the loading-dialog methods.
 */
package com.welbera.itwinkle.wifi;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.ColorCommand;
import com.welbera.itwinkle.wifi.cmds.Command;
import com.welbera.itwinkle.wifi.cmds.DimmerCommand;
import com.welbera.itwinkle.wifi.cmds.PatternCommand;
import com.welbera.itwinkle.wifi.fragments.MainColor;
import com.welbera.itwinkle.wifi.fragments.MainCustomPattern;
import com.welbera.itwinkle.wifi.fragments.MainITwinkleMusic;
import com.welbera.itwinkle.wifi.fragments.MainListPattern;
import com.welbera.itwinkle.wifi.fragments.MainLocalMusic;
import com.welbera.itwinkle.wifi.fragments.MainPassWordSetting;
import com.welbera.itwinkle.wifi.fragments.MainSystemPattern;
import com.welbera.itwinkle.wifi.interfaces.IOnFragmentClickListener;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.CustomPatternCMDThread;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class Main extends BaseActivity implements View.OnClickListener, IOnFragmentClickListener {

	private View mTitleBar;
	private ImageView mTopBarMenu, mTopBarSwitch;
	private ImageView mSlideColor, mSlidePattern, mSlidePassword, mSlideCustomPattern;
	private Fragment mColorFragment, mPatternFragment, mCustomPatternFragment, mListPatternFragment;
	private MainPassWordSetting mPassWordSetting;
	private Fragment mITwinkleMusicFragment, mLocalMusicFragment;
	/**
	 * Mirrors LightState.isOn() as read at the latest switch tap; the initial true is overwritten
	 * before it is ever read.
	 */
	private boolean isOpen = true;
	private LightState mLightState;
	private Dialog mProgress;
	private FragmentManager fm;
	private FragmentTransaction mTransaction;
	private int mTitleBarHeight;
	private CustomPatternCMDThread mCustomPatternCMDThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViews();
		init();
	}

	private void findViews() {
		mTitleBar = findViewById(R.id.top_title_bar);
		mTopBarMenu = (ImageView) findViewById(R.id.include_top_back);
		mTopBarSwitch = (ImageView) findViewById(R.id.include_top_reset);
		mSlideColor = (ImageView) findViewById(R.id.main_slide_menu_color);
		mSlidePassword = (ImageView) findViewById(R.id.main_slide_menu_password);
		mSlidePattern = (ImageView) findViewById(R.id.main_slide_menu_pattern);
		mSlideCustomPattern = (ImageView) findViewById(R.id.main_slide_menu_custom_pattern);

		mTopBarSwitch.setImageResource(R.drawable.top_bar_switch_selector);

		mSlideColor.setOnClickListener(this);
		mSlidePattern.setOnClickListener(this);
		mSlidePassword.setOnClickListener(this);
		mTopBarMenu.setOnClickListener(this);
		mTopBarSwitch.setOnClickListener(this);
		mSlideCustomPattern.setOnClickListener(this);

		mTopBarMenu.setImageResource(R.drawable.icon_btn_wifi_slide);
	}

	/**
	 * Each fragment is created once and kept, so every later swap reuses the same instance
	 * together with whatever arguments it holds.
	 */
	private void init() {
		if (mColorFragment == null) {
			mColorFragment = new MainColor();
		}
		if (mPatternFragment == null) {
			mPatternFragment = new MainSystemPattern();
		}
		if (mCustomPatternFragment == null) {
			mCustomPatternFragment = new MainCustomPattern();
		}
		if (mListPatternFragment == null) {
			mListPatternFragment = new MainListPattern();
		}
		if (mPassWordSetting == null) {
			mPassWordSetting = new MainPassWordSetting();
		}
		if (mITwinkleMusicFragment == null) {
			mITwinkleMusicFragment = new MainITwinkleMusic();
		}
		if (mLocalMusicFragment == null) {
			mLocalMusicFragment = new MainLocalMusic();
		}

		fm = getFragmentManager();

		mSlideColor.setActivated(true);
		replace(mColorFragment);
	}

	@Override
	public void onClick(View v) {
		if (v == mTopBarMenu) {
			finish();
		} else if (v == mTopBarSwitch) {
			if (mLightState == null) {
				mLightState = LightState.getInstance();
			}

			// The switch is marked with the state read before toggling; the branch below then
			// flips the stored state.
			isOpen = mLightState.isOn();
			WiFiService service = mApplication.getService();
			mTopBarSwitch.setActivated(isOpen);

			if (isOpen) {

				// The custom-pattern thread is interrupted before the off command is written, and
				// only while it is alive and not reported ended.
				if (mCustomPatternCMDThread != null && mCustomPatternCMDThread.isAlive()
						&& !mCustomPatternCMDThread.isEnd()) {
					mCustomPatternCMDThread.interrupt();
				}

				if (service != null) {
					// With no bound service nothing is written, but the state is still marked off
					// and saved below.
					short[] buffer = new short[] { 0x18, 0, 0, 0, 0 };
					String data;
					if (service.getConnectSSID().equals("iTwinkle WiFi")) {
						data = CMDObject.getCmd(buffer, "2015");
					}else{
						data = CMDObject.getCmd(this, buffer);
					}
					service.write(data);
				}
				mLightState.setOn(false);
				SharePreferenceUtil.saveLightState(this, mLightState.toJson());
			} else {
				mLightState.setOn(true);
				// The on state is set before the replay and, unlike the off path, is not saved to
				// preferences here.
				reLoadLightState();
			}
		} else if (v == mSlideColor) {
			onTap(0);
		} else if (v == mSlidePattern) {
			onTap(1);
		} else if (v == mSlidePassword) {
			onTap(2);
		} else if (v == mSlideCustomPattern) {
			onTap(3);
		}
	}

	/**
	 * Resends the saved light by type: 1 is a color and then a brightness, 2 is a pattern and
	 * then, for some modes, its color, 3 is a custom pattern; any other type sends nothing. With
	 * no service it returns at once, with the on flag already set by the caller.
	 */
	private void reLoadLightState() {
		final Handler handler = new Handler();
		int type = mLightState.getType();
		final WiFiService service = mApplication.getService();
		if (service == null) {
			return;
		}
		switch (type) {
		case 1:
			int color = mLightState.getColor();
			ColorCommand colorCommand = new ColorCommand(color);
			String data;
			if(service.getConnectSSID().equals("iTwinkle WiFi")){
				data = CMDObject.getCmd(colorCommand.getBuffer(Command.Type.LIGHT_NO_AUDIO), "2015");
			} else {
				data = CMDObject.getCmd(this, colorCommand.getBuffer(Command.Type.LIGHT_NO_AUDIO));
			}
			sendCmd(data);
			// The brightness follows 1200 ms later as a separate command; the delayed task checks
			// the SSID on the captured service, while sendCmd looks the service up again when it
			// runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int bright = mLightState.getValue();
					DimmerCommand dimmerCommand = new DimmerCommand(bright, true);
					String data;
					if(service.getConnectSSID().equals("iTwinkle WiFi")){
						data = CMDObject.getCmd(dimmerCommand.getBuffer(Command.Type.LIGHT_NO_AUDIO), "2015");
					}else{
						data = CMDObject.getCmd(Main.this, dimmerCommand.getBuffer(Command.Type.LIGHT_NO_AUDIO));
					}
					sendCmd(data);
				}
			}, 1200);
			break;
		case 2:
			final int mode = mLightState.getMode();
			int speed = mLightState.getValue();
			PatternCommand command = new PatternCommand(true, mode, 0, speed);
			String patternData;
			if(service.getConnectSSID().equals("iTwinkle WiFi")){
				patternData = CMDObject.getCmd(command.getBuffer(null), "2015");
			}else{
				patternData = CMDObject.getCmd(this, command.getBuffer(null));
			}
			sendCmd(patternData);
			// Only modes 0, 1 and 4 get a follow-up color, and only for colors 0 to 7. Example:
			// mode 4 with color 3 sends PatternCommand(true, 4, 0, speed) now and
			// PatternCommand(false, 4, 3, 0) 1200 ms later; color 8 sends only the first.
			if (mode == 0 || mode == 1 || mode == 4) {
				final int patternColor = mLightState.getColor();
				if (patternColor >= 0 && patternColor <=7) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							PatternCommand command = new PatternCommand(false, mode, patternColor, 0);
							String data;
							if(service.getConnectSSID().equals("iTwinkle WiFi")){
								data = CMDObject.getCmd(command.getBuffer(null), "2015");
							}else{
								data = CMDObject.getCmd(Main.this, command.getBuffer(null));
							}
							sendCmd(data);
						}
					}, 1200);
				}
			}
			break;
		case 3:
			String json = mLightState.getCustomJson();
			int num = mLightState.getLightNum();
			CustomPattern pattern = CustomPattern.CustomPatternFromJson(json);
			String password;
			if(service.getConnectSSID().equals("iTwinkle WiFi")){
				password = "2015";
			}else{
				password = SharePreferenceUtil.getPwd(this);
			}
			// start is guarded because a Java Thread can be started only once; it runs only when
			// the returned thread is neither alive nor reported ended.
			mCustomPatternCMDThread = CustomPatternCMDThread.getInstance(null,service, pattern, password, num, false);
			if (!mCustomPatternCMDThread.isAlive() && !mCustomPatternCMDThread.isEnd()) {
				mCustomPatternCMDThread.start();
			}
			break;
		}
	}

	/**
	 * Writes only when both the application and its service are present; otherwise the command is
	 * dropped without notice.
	 */
	private void sendCmd(String data) {
		if (mApplication != null) {
			WiFiService service = mApplication.getService();
			if (service != null) {
				service.write(data);
			}
		}
	}

	/**
	 * Flags 0 to 3 select color, pattern, password and the custom-pattern list, leaving exactly
	 * one menu icon activated. Every case except the password clears the whole back stack before
	 * swapping, so opening the password page keeps earlier back-stack entries.
	 */
	private void onTap(int flag) {
		switch (flag) {
		case 0:
			mSlideColor.setActivated(true);
			mSlideCustomPattern.setActivated(false);
			mSlidePassword.setActivated(false);
			mSlidePattern.setActivated(false);

			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			replace(mColorFragment);

			break;

		case 1:
			mSlideColor.setActivated(false);
			mSlideCustomPattern.setActivated(false);
			mSlidePassword.setActivated(false);
			mSlidePattern.setActivated(true);

			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			replace(mPatternFragment);
			break;

		case 2:
			mSlideColor.setActivated(false);
			mSlideCustomPattern.setActivated(false);
			mSlidePassword.setActivated(true);
			mSlidePattern.setActivated(false);
			replace(mPassWordSetting);
			break;

		case 3:
			mSlideColor.setActivated(false);
			mSlideCustomPattern.setActivated(true);
			mSlidePassword.setActivated(false);
			mSlidePattern.setActivated(false);

			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			replace(mListPatternFragment);
			break;

		}

	}

	/**
	 * Commits without adding to the back stack, so pressing Back does not bring the replaced
	 * fragment back.
	 */
	private void replace(Fragment f) {
		fm.beginTransaction().replace(R.id.fragment_content, f).commit();
	}

	@Override
	public void onFragmentClick(View v) {
		switch (v.getId()) {
		// A new pattern clears the arguments first, because fragmentEdit stores the edited pattern
		// on this same reused fragment instance.
		case R.id.main_list_pattern_new:
			clearFragmentArgs();
			replace(mCustomPatternFragment);
			break;
		case R.id.main_music_itwinkle_music:
			replace(mITwinkleMusicFragment);
			break;
		case R.id.main_music_my_music:
			replace(mLocalMusicFragment);
			break;
		}
	}

	/**
	 * Passes the pattern as a Serializable under "data" on the shared custom-pattern fragment;
	 * those arguments stay until clearFragmentArgs runs.
	 */
	public void fragmentEdit(CustomPattern pattern) {
		mTransaction = fm.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", pattern);
		mCustomPatternFragment.setArguments(bundle);
		mTransaction.replace(R.id.fragment_content, mCustomPatternFragment);
		mTransaction.commit();
	}

	public void clearFragmentArgs() {
		mCustomPatternFragment.setArguments(null);
	}

	public void backToPatternList() {
		replace(mListPatternFragment);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The height is known only after layout, so it is cached here; getTitleBarHeight returns 0
		// until the first focus change.
		mTitleBarHeight = mTitleBar.getHeight();
	}

	public int getTitleBarHeight() {
		return mTitleBarHeight;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * The dialog is built once and reused, with the gravity applied again on each call. It cannot
	 * be cancelled with Back, so it stays up until cancelDialog dismisses it.
	 */
	public void showDialog(Object object, int gravity) {
		if (mProgress == null) {
			View progress = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
			mProgress = new Dialog(this, R.style.dialog);
			mProgress.setCancelable(false);
			mProgress.setContentView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setDialogSize(mProgress, gravity);
		mProgress.show();
	}

	private void setDialogSize(Dialog dg, int gravity) {
		Window dialogWindow = dg.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Removes the dimming behind the dialog; the fetched attributes are written back
		// unchanged.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogWindow.setGravity(gravity);
		dialogWindow.setAttributes(lp);
	}

	public void cancelDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

}
