/*
 * Lets the user choose a light colour from a colour wheel or seven preset swatches, and set
 * brightness with a seek bar. Each choice is sent over the WiFi service: a command buffer is
 * built, wrapped by CMDObject.getCmd with a fixed string when connected to the hard-coded SSID and
 * with the activity otherwise, and written to the service. The chosen colour and brightness are
 * then saved in the LightState singleton. On first use, a full-screen guide overlay steps through
 * six images on taps and records that it has been seen.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.ColorCommand;
import com.welbera.itwinkle.wifi.cmds.Command;
import com.welbera.itwinkle.wifi.cmds.DimmerCommand;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;
import com.welbera.itwinkle.wifi.util.Utils;
import com.welbera.itwinkle.wifi.widget.ColorPicker;

public class MainColor extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ColorPicker.ColorPickerAction {
	private SeekBar  mBrightSet;
	private ImageView mRed ,mBlue,mDarkBlue,mPurple,mYellow,mWhite,mGreen;
	private ColorPicker mColorPicker;
	
	/**
	 * Holds the last chosen colour, which onStopTrackingTouch saves together with the new
	 * brightness.
	 */
	private int mColor = 0xFF0000;
	private int mBright =254;
	private boolean  isSending = false;
	private LightState mLightState;
	private ImageView mSwitch;
	
	/**
	 * The six guide images are shown in order, indexed by guideCount.
	 */
	private final static int guideImages[] = {R.drawable.user_guide_myclolor_1,R.drawable.user_guide_myclolor_2,R.drawable.user_guide_myclolor_3,R.drawable.user_guide_myclolor_4,R.drawable.user_guide_myclolor_5,R.drawable.user_guide_myclolor_6};
	private int guideCount;
	private ImageView mGuideView;


	 @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		 view = inflater.inflate(R.layout.fm_main_color, container, false);
		 findViews();
		 // The guide is shown only until the preference flag is set when its last image is
		 // dismissed.
		 if(!SharePreferenceUtil.MyColorGuideSeen(mActivity)){
			 showGuideViews();
		 }
		return view;
	}
	 private void findViews() {
			// The reset view lives in the activity's top bar, and this fragment makes it visible.
			mSwitch = (ImageView)mActivity.findViewById(R.id.include_top_reset);
			mSwitch.setVisibility(View.VISIBLE);
			mBrightSet = (SeekBar)view.findViewById(R.id.main_bright_set);
			mColorPicker = (ColorPicker) view.findViewById(R.id.colorPicker);
			mRed = (ImageView) view.findViewById(R.id.main_color_red);
			mBlue = (ImageView) view.findViewById(R.id.main_color_blue);
			mDarkBlue = (ImageView) view.findViewById(R.id.main_color_darkblue);
			mPurple = (ImageView) view.findViewById(R.id.main_color_purple);
			mYellow = (ImageView) view.findViewById(R.id.main_color_yellow);
			mWhite = (ImageView) view.findViewById(R.id.main_color_white);
			mGreen = (ImageView) view.findViewById(R.id.main_color_green);
			
			
			mColorPicker.setPickerAction(this);
			mColorPicker.setCenterRadius(Utils.dip2px(mActivity, 30));
			// The seek bar range is 0..254. Presets and wheel presses move it to the maximum, 254.
			mBrightSet.setMax(255-1);
			mBrightSet.setProgress(127);
			
			mBrightSet.setOnSeekBarChangeListener(this);
			mRed.setOnClickListener(this);
			mBlue.setOnClickListener(this);
			mDarkBlue.setOnClickListener(this);
			mPurple.setOnClickListener(this);
			mYellow.setOnClickListener(this);
			mWhite.setOnClickListener(this);
			mGreen.setOnClickListener(this);
		}

		private void showGuideViews(){
			// The overlay is added to the activity's content root, so it covers the whole screen
			// rather than just this fragment.
			View parent =  mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			if(parent instanceof ViewGroup){
				mGuideView = new ImageView(mActivity);
				mGuideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    		mGuideView.setOnClickListener(this);
	    		mGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
	    		mGuideView.setImageResource(guideImages[0]);
	    		((ViewGroup)parent).addView(mGuideView);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		/**
		 * Brightness is sent only when the finger lifts, because onProgressChanged does nothing.
		 * Changing progress from code does not reach this method.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mBright= seekBar.getProgress();
			
			if(!isSending){
				// The brightness command is wrapped the same way as colour commands in send.
				DimmerCommand command= new DimmerCommand(mBright,true);
				WiFiService service = mApplication.getService();
				if (service != null)
				{
					String data = "";
					if(service.getConnectSSID().equals("iTwinkle WiFi")){
						data = CMDObject.getCmd(command.getBuffer(Command.Type.LIGHT_NO_AUDIO),"2015");
					}else{
		        		data = CMDObject.getCmd(mActivity, command.getBuffer(Command.Type.LIGHT_NO_AUDIO));
		        	}
					service.write(data);
				}
			}
			saveLightState(mColor, mBright);
		}
		
		/**
		 * Fetches the singleton on first use, then records the colour and brightness as the
		 * current lit state.
		 */
		private void saveLightState(int color,int bright){
			if(mLightState == null){
				mLightState = LightState.getInstance();
			}
			// If the light was off, the stored state is cleared first. The light is then marked on
			// with type COLOR.
			if(!mLightState.isOn()){
				SharePreferenceUtil.removeLightState(mActivity);
			}
			mLightState.setOn(true);
			mLightState.setType(LightState.COLOR);
			mLightState.setColor(color);
			mLightState.setValue(bright);
		}

		@Override
		public void onClick(View v) {
			// Each preset sets the colour, recentres the wheel and moves brightness to the maximum
			// before sending. Only a colour command goes out, but send saves brightness as 254
			// because it reads the seek bar progress.
			if(v == mRed ){
				mColor = Color.RED;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				if(!isSending){
					send(mColor);
				}
			}else if(v == mBlue ){
				mColor =Color.CYAN;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				if(!isSending){
					send(mColor);
				}
			}else if(v == mDarkBlue ){
				mColor = Color.BLUE;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				
				if(!isSending){
					send(mColor);
				}
			}else if(v == mYellow ){
				mColor = Color.YELLOW;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				
				if(!isSending){
					send(mColor);
				}
			}else if(v == mGreen ){
				mColor = Color.GREEN;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				
				if(!isSending){
					send(mColor);
				}
			}else if(v == mPurple ){
				mColor = 0xffcc00ff;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				
				if(!isSending){
					send(mColor);
				}
			}else if(v == mWhite ){
				mColor = Color.WHITE;
				mColorPicker.setCenterColor(mColor);
				mColorPicker.refresh();
				mBrightSet.setProgress(mBrightSet.getMax());
				
				if(!isSending){
					send(mColor);
				}
			}else if(v == mGuideView){
				 // Taps one to five show images 1 to 5. The sixth tap makes the count 6, which
				 // removes the overlay and stores the seen flag.
				 guideCount ++;
	        		if(guideCount > 5){
	        			ViewGroup parent =  (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
	        			parent.removeView(mGuideView);
	        			SharePreferenceUtil.setMyColorGuide(mActivity, true);
	        		}else{
	        			mGuideView.setImageResource(guideImages[guideCount]);
	        		}
			}
		}

		/**
		 * Pressing the wheel sends the colour at once and raises the seek bar to its maximum.
		 */
		@Override
		public void onDown(int color) {
			 mColor = color;
			 mBrightSet.setProgress(mBrightSet.getMax());
			 mColorPicker.setCenterColor(color);
			 mColorPicker.refresh();
			send(mColor);
			Log.d("syscolor", "mycolor = "+ Integer.toHexString(color));
		}

		/**
		 * Every move event writes a new colour command to the service.
		 */
		@Override
		public void onMove(int color) {
			mColor = color;
			mColorPicker.setCenterColor(color);
			mColorPicker.refresh();
			send(mColor);
		}

		/**
		 * Releasing the wheel only redraws its centre; the last move has already sent the colour.
		 */
		@Override
		public void onUp(int color) {
			mColorPicker.setCenterColor(color);
			mColorPicker.refresh();
		}
		private void send(int color){
			if(!isSending){
					WiFiService service = mApplication.getService();
					if (service != null)
					{
						ColorCommand command = new ColorCommand(color);
						String data = "";
						if(service.getConnectSSID().equals("iTwinkle WiFi")){
							data = CMDObject.getCmd(command.getBuffer(Command.Type.LIGHT_NO_AUDIO),"2015");
						}else{
			        		data = CMDObject.getCmd(mActivity, command.getBuffer(Command.Type.LIGHT_NO_AUDIO));
			        	}
						service.write(data);
					}
					
					
			}
			
			// The saved brightness is read from the seek bar, not from mBright.
			saveLightState(color, mBrightSet.getProgress());
		}
}
