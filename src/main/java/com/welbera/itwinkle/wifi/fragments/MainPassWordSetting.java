/*
 * Lets the user view and change a four-character password. The stored value is shown on screen. A
 * valid new entry is sent to the device through the WiFi service, saved to preferences and shown
 * again. A change is refused while the phone is joined to the network whose SSID, with quotes
 * stripped, equals the hard-coded name. The fragment also uses the activity's shared top bar: it
 * shows the help icon, which opens a one-page help dialog, and hides the reset icon; the help icon
 * is hidden again when the view is destroyed.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.Main;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class MainPassWordSetting extends BaseFragment implements View.OnClickListener{
	private ImageView mOk;
	private ImageView mHelp;
	private ImageView mSwitch;
	private EditText mInput;
	private TextView mCurrentPwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_password_setting, container, false);
		findViews();
		return view;
	}

	private void findViews() {
		//show help icon
		mHelp= (ImageView) mActivity.findViewById(R.id.include_top_help);
		mHelp.setVisibility(View.VISIBLE);
		mHelp.setOnClickListener(this);
		//hide switch icon
		mSwitch= (ImageView) mActivity.findViewById(R.id.include_top_reset);
		mSwitch.setVisibility(View.INVISIBLE);

		mOk = (ImageView) view.findViewById(R.id.set_password_ok);
		mInput = (EditText) view.findViewById(R.id.input);
		mOk.setOnClickListener(this);

		mCurrentPwd = (TextView) view.findViewById(R.id.currentPwd);
		updateView();
	}

	private void updateView() {
		// Shows whatever password the preferences hold. It runs on creation and again after a
		// save, so the label always matches the stored value.
		mCurrentPwd.setText(SharePreferenceUtil.getPwd(mActivity));
	}

	@Override
	public void onClick(View v) {
		if (v == mOk) {
			WiFiService service = mApplication.getService();
			if (service != null) {
				// getSSID returns the name wrapped in double quotes, so they are stripped before
				// the comparison; on a match nothing is validated, sent or saved.
				if (service.getCurrentWifiInfo().getSSID()
						.replace("\"", "").equals("iTwinkle WiFi")) {
					Toast.makeText(mActivity,
							R.string.error_change_password,
							Toast.LENGTH_LONG).show();
				return;
				}
			}

			String pwd = mInput.getText().toString();
			// Only exactly four characters pass: "123" and "12345" both show the length error and
			// stop here.
			if (TextUtils.isEmpty(pwd) || pwd.length() != 4) {
				Toast.makeText(mActivity, R.string.error_password_length,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// With no service the command is built but not written, yet the password is still
			// saved locally and the success toast is shown.
			String cmd = CMDObject.getCmd(mActivity, pwd, "");
			if (service != null) {
				service.write(cmd);
			}
			SharePreferenceUtil.savePwd(mActivity, pwd);
			updateView();
			// Hides the soft keyboard and empties the field, so the entered password does not stay
			// on screen.
			InputMethodManager imm = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
			mInput.setText("");

			Toast.makeText(mActivity, R.string.change_password_success,
					Toast.LENGTH_SHORT).show();
		}
		if(v==mHelp){
			showHelpDialog();
		}
		
	}
	private void showHelpDialog(){
		Dialog dialog=new Dialog(mActivity,R.style.dialog);
		View contentView = LayoutInflater.from(mActivity).inflate(
				R.layout.dialog_help, null, false);
		dialog.setContentView(contentView);
		// Half the usable height and 70% of the screen width; see setDialogSize.
		setDialogSize(dialog,0.5f,0.7f);//设置弹出框的尺寸
		ViewPager viewPager= (ViewPager) contentView.findViewById(R.id.dialog_help_viewpage);
		RadioGroup radioGroup= (RadioGroup) contentView.findViewById(R.id.dialog_help_rg);//信息提示页，不需要使用,隐藏
		radioGroup.setVisibility(View.GONE);
		HelpViewPagerAdapter adapter= new HelpViewPagerAdapter();
		viewPager.setAdapter(adapter);
		dialog.show();
	}
	/**
	 * 设置弹出框的尺寸
	 * @param dialog
	 * @param heightRadio
	 * @param widthRadio
	 */
	private void setDialogSize(Dialog dialog,float heightRadio,float widthRadio){
		Window dialogWindow= dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Height leaves out the activity's title bar. For a 1920-pixel screen with a 60-pixel bar
		// and a ratio of 0.5 it is (1920-60)*0.5 = 930 pixels, while width uses the full screen
		// width. The cast requires the host activity to be Main.
		lp.height=(int) ((mInfo.getHeightPixels()-((Main)mActivity).getTitleBarHeight())*heightRadio);//设置弹出框的高度
		lp.width=(int) (mInfo.getWidthPixels()*widthRadio);//设置弹出框的宽度
		// With the dim flag cleared, the screen behind the dialog stays undimmed.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogWindow.setGravity(Gravity.CENTER);//设置停靠显示的位置
		dialogWindow.setAttributes(lp);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHelp.setVisibility(View.GONE);
	}
	
	/**
	 * Supplies a single help page whose text comes from a fixed string resource.
	 */
	private class HelpViewPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return 1;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View guideView= LayoutInflater.from(mActivity).inflate(R.layout.pager_help_dialog, container, false);
			TextView guideText=(TextView) guideView.findViewById(R.id.pager_help_dialog_tv);
			guideText.setText(R.string.dialog_check_password_tips_tv);
			container.addView(guideText);
			return guideView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			return;
		}
	}
}
