/*
 * Fragment that lists saved custom light patterns and lets the user edit, delete or send the
 * selected one to the lights. Sending first asks for a light count, then passes the pattern, the
 * connection and a password to a command thread, records the pattern in LightState, and has Main
 * show a dialog that the handler closes when a SEND_THREAD_END message arrives. A three-page help
 * dialog and a full-screen guide overlay appear on first use. Shared preferences record which of
 * them the user has seen, and isGuideMode2Shown tells a tap on the overlay which flag to save.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.Main;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.MainListPatternListAdapter;
import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.CustomPatternCMDThread;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainListPattern extends BaseFragment implements View.OnClickListener {

	/**
	 * Message code that MainListPatternHandler answers by closing the dialog Main shows when a
	 * send starts; it ignores any other code.
	 */
	public static final int SEND_THREAD_END = 0x00;
	
	private ImageView mSwitch;

	private ImageView mHelp;

	private ImageView mListPatternNew;

	private ImageView mListPatternEdit;

	private ImageView mListPatternDelete;

	private ImageView mListPatternSend;

	private ListView mList;

	private MainListPatternListAdapter mAdapter;

	/**
	 * Obtained from CustomPatternCMDThread.getInstance and held so onDestroyView can call
	 * setEnd(true) on it.
	 */
	private CustomPatternCMDThread sendThread;

	private Handler mHandler;

	/**
	 * Built on the first help tap together with mDialogView, then reused on later taps, so the
	 * pager and its listeners are set up only once.
	 */
	private Dialog mTipDialog;

	

	private View mDialogView;

	private ImageView mGuideView;
	/**
	 * Indexed by guide mode minus one: mode 1 shows the first image and mode 2 the second.
	 */
	private static final int[] guideImages = new int[]{
		R.drawable.custom_user_guide_01,
		R.drawable.custom_user_guide_06,
	};
	
	/**
	 * True while the overlay shows guide 2, so tapping it saves the new-pattern flag instead of
	 * the pre-seen flag.
	 */
	private boolean isGuideMode2Shown;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_main_list_pattern, container, false);
		findViews();
		init();
		//检查是否需要显示帮助和引导界面
		if(SharePreferenceUtil.isAutoShowHelpDialog(mActivity)){
			// Goes through onClick to showTipDialog.
			mHelp.performClick();
		}
		// Guide 2 appears only if it hasn't been seen, the help dialog isn't set to open by
		// itself, and the database holds at least one custom pattern.
		if(!SharePreferenceUtil.isNewCustomPatternGuideSeen(mActivity)){
			if(!SharePreferenceUtil.isAutoShowHelpDialog(mActivity)){
				List<CustomPattern> customPatternList = DBAdapter.getInstance(mActivity).getCMD();
				if(customPatternList.size() != 0) {
					initGuideMode(2);
					isGuideMode2Shown = true;
				}
			}
		}
		return view;
	}

	/**
	 * The help and reset icons come from the activity's layout, not this fragment's view, so their
	 * visibility outlasts the fragment; onDestroyView hides help again.
	 */
	private void findViews() {
		//帮助按钮
		mHelp = (ImageView) mActivity.findViewById(R.id.include_top_help);
		mHelp.setOnClickListener(this);
		mHelp.setVisibility(View.VISIBLE);
		//切换按钮
		mSwitch = (ImageView) mActivity.findViewById(R.id.include_top_reset);
		mSwitch.setVisibility(View.INVISIBLE);
		//编辑
		mListPatternEdit = (ImageView) view.findViewById(R.id.main_list_pattern_edit);
		mListPatternEdit.setOnClickListener(this);
		//删除
		mListPatternDelete = ((ImageView) view.findViewById(R.id.main_list_pattern_delete));
		mListPatternDelete.setOnClickListener(this);
		//发送
		mListPatternSend = (ImageView) view.findViewById(R.id.main_list_pattern_send);
		mListPatternSend.setOnClickListener(this);
		//添加
		mListPatternNew = (ImageView) view.findViewById(R.id.main_list_pattern_new);
		// The new-pattern button goes to BaseFragment's mOnActHandleListener, not to this class's
		// onClick.
		mListPatternNew.setOnClickListener(mOnActHandleListener);
		//列表
		mList = (ListView) view.findViewById(R.id.main_list_pattern_list);
	}

	/**
	 * Lays a full-screen image over the activity's content view. One ImageView is reused, and it
	 * is removed from any earlier parent before addView, because addView refuses a child that
	 * already has a parent.
	 */
	private void initGuideMode(int mode) {
		View mContainer = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		if (mContainer instanceof ViewGroup) {
			if (mGuideView == null) {
				mGuideView = new ImageView(mActivity);
			}
			mGuideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mGuideView.setOnClickListener(this);
			mGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Mode must be 1 or 2 to stay inside guideImages.
			loadImageViewBitmap(mGuideView, guideImages[mode - 1]);
			// The flag follows the guide on screen, so its tap saves that guide's seen flag.
			isGuideMode2Shown = mode == 2;
			View parent = (View) mGuideView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(mGuideView);
			}
			((ViewGroup) mContainer).addView(mGuideView);
		}		
	}
	
	
	
	private void init() {
		mAdapter = new MainListPatternListAdapter(mActivity);
		mList.setAdapter(mAdapter);
		// The no-argument Handler binds to the looper of the thread running onCreateView, so
		// handleMessage runs on the UI thread.
		mHandler = new MainListPatternHandler();
	}

	@Override
	public void onClick(View v) {
		if (v == mListPatternDelete) {
			//删除自定义模式
			mAdapter.delete();
			
			if(mActivity instanceof Main)
				((Main)mActivity).clearFragmentArgs();
			
		} else if (v == mListPatternEdit) {
			//编辑自定义模式
			CustomPattern pattern = mAdapter.get();
			if (pattern != null) {
				if (mActivity instanceof Main) {
					((Main) mActivity).fragmentEdit(pattern);
				}
			} else {
				Toast.makeText(mActivity, R.string.error_no_pattern_chosen, Toast.LENGTH_SHORT).show();
			}
		} else if (v == mListPatternSend) {
			//发送自定义模式
			if(mAdapter!=null && mAdapter.get()!=null){
				showInputNumberDialog();
			}else{
				Toast.makeText(mActivity, R.string.error_no_pattern_chosen, Toast.LENGTH_SHORT).show();
			}
		} else if(v==mGuideView){
			ViewGroup parent = (ViewGroup)mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			parent.removeView(mGuideView);
			recycleImageViewBitmap(mGuideView);
			if(!isGuideMode2Shown){
				SharePreferenceUtil.setCustomModeGuidePreSeen(mActivity, true);
			}else{
				SharePreferenceUtil.setNewCustomPatternGuideSeen(mActivity, true);
			}
		} else if (v == mHelp) {
			showTipDialog();
		}
	}

	


	/**
	 * The listener keeps the radio indicators in step with the page. Pages 0 and 1 show the tip
	 * text. Page 2 plays the GIF and shows the checkbox and the OK button.
	 */
	private void showTipDialog() {
		if(mDialogView==null){
			mDialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_custome_pattern_tips, null);
			
			final ViewPager viewPager = (ViewPager) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_viewpager);
			
			final RadioGroup radioGroup = (RadioGroup) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_radiogroup);
			final TextView tip_tv = (TextView)mDialogView.findViewById(R.id.dialog_custom_pattern_tips_tv);
			final Button ok_bt = (Button) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_ok_bt);
			radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_1);
			final CheckBox auto_show_cb = (CheckBox) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_cb);
			
			List<View> views = LoadViews();
			final DialogPagerAdapter adapter = new DialogPagerAdapter(views);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// gifView stays null until the adapter has built page 2, hence the null check
					// on the first two pages.
					GifImageView gifView = adapter.getGifView();
					switch (position) {
					case 0:
					case 1:
						if(position==0){
							radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_1);
						}else{
							radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_2);
						}
						if (gifView != null) {
							GifDrawable gifDrawable =  (GifDrawable)gifView.getDrawable();
							gifDrawable.pause();
						}
						tip_tv.setVisibility(View.VISIBLE);
						auto_show_cb.setVisibility(View.GONE);
						ok_bt.setVisibility(View.GONE);
						break;
					case 2:
						radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_3);
						GifDrawable gifDrawable = (GifDrawable) gifView.getDrawable();
						gifDrawable.start();
						tip_tv.setVisibility(View.INVISIBLE);
						auto_show_cb.setVisibility(View.VISIBLE);
						ok_bt.setVisibility(View.VISIBLE);
						break;
					}
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				
				@Override
				public void onPageScrollStateChanged(int state) {}

			});
			// OK is the only way out, because the dialog can't be cancelled. It frees page 0's
			// image and turns back to page 0 for the next opening. It stores auto-show as the
			// opposite of the checkbox, so a ticked box sets it false and later views skip the
			// automatic performClick. It then shows guide 1 if that guide hasn't been seen.
			ok_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.releaseBitmap();
					mTipDialog.dismiss();
					viewPager.setCurrentItem(0);
					SharePreferenceUtil.setAutoShowHelpDialog(mActivity, !auto_show_cb.isChecked());
					if(!SharePreferenceUtil.isCustomModeGuidePreSeen(mActivity)){
						initGuideMode(1);
					}
				}
			});
			
		}
		
		if(mTipDialog==null){
			mTipDialog = new Dialog(mActivity,R.style.dialog);
			mTipDialog.getWindow().setContentView(mDialogView);
			mTipDialog.setCancelable(false);
			setDialogSize();
		}
		
		mTipDialog.show();
	}
	/**
	 * Pages always number three and are taken by position from the list LoadViews builds. The
	 * images on pages 0 and 1 are loaded when a page is built and recycled when the pager drops
	 * it, so they are only held while near the current page.
	 */
	private class DialogPagerAdapter extends PagerAdapter{
		private List<View> mViews;
		private ImageView tip_iv_1;
		private ImageView tip_iv_2;
		
		public DialogPagerAdapter(List<View> views){
			mViews = views;
		}
		private GifImageView gifView;
		
		public GifImageView getGifView(){
			return gifView;
		}
		@Override
		public int getCount() {
			return 3;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = mViews.get(position);
			container.addView(v);
			switch (position) {
			case 0:
				tip_iv_1 = (ImageView)v.findViewById(R.id.item_custom_pattern_tip_view_iv_1);
				loadImageViewBitmap(tip_iv_1, R.drawable.custom_explent_info_i);
				break;
			case 1:
				tip_iv_2 = (ImageView)v.findViewById(R.id.item_custom_pattern_tip_view_iv_2);
				loadImageViewBitmap(tip_iv_2, R.drawable.custom_explent_info_ii);
				break;
				
			case 2:
				gifView = (GifImageView)v.findViewById(R.id.item_custom_pattern_tip_view_gifview);
				GifDrawable gifDrawable =  (GifDrawable) gifView.getDrawable();
				gifDrawable.setLoopCount(0xffff);
				break;
			}
			return v;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
			switch(position){
			case 0:
				recycleImageViewBitmap(tip_iv_1);
				break;
			case 1:
				recycleImageViewBitmap(tip_iv_2);
				break;
			}
		}
		/**
		 * Recycles page 0's image and then asks for garbage collection.
		 */
		public void releaseBitmap(){
			recycleImageViewBitmap(tip_iv_1);
			System.gc();
		}
		
	}
	
	
	
	/**
	 * The order of the views here is the order of the pages: position 0, 1 and 2.
	 */
	private List<View> LoadViews(){
		List<View> views = new ArrayList<View>();
		View view1 = View.inflate(mActivity, R.layout.item_custom_pattern_tip_view_1, null);
		View view2 = View.inflate(mActivity, R.layout.item_custom_pattern_tip_view_2, null);
		View view3 = View.inflate(mActivity, R.layout.item_custom_pattern_tip_view_3, null);
		views.add(view1);
		views.add(view2);
		views.add(view3);
		return views;
	}
	
	
	/**
	 * Sizes the dialog to 80% of the screen in each direction; a 1080×1920 screen gives a
	 * 864-wide, 1536-high window, centred over a half-dimmed background.
	 */
	private void setDialogSize() {
		Window dialogWindow = mTipDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();  
        lp.height = (int) (mInfo.getHeightPixels() * 0.8); // 高度设置为屏幕的0.8  
        lp.width = (int) (mInfo.getWidthPixels() * 0.8); // 宽度设置为屏幕的0.8  
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.dimAmount = 0.5f;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp); 
	}

	/**
	 * Opens a dialog that asks how many lights to drive. The field starts at the number of
	 * connected lights, or 1 when none are connected.
	 */
	private void showInputNumberDialog() {
		final Dialog dialog = new Dialog(mActivity, R.style.dialog);
		View dialog_view = View.inflate(mActivity, R.layout.dialog_main_custom_pattern_set_num, null);
		//灯的个数(默认当前连接的灯的个数)
		final EditText setNum_ed = (EditText) dialog_view.findViewById(R.id.dialog_main_custom_pattern_et);
		int lightCount = LightList.getInstance().getLightCount();
		if(lightCount==0){
			lightCount = 1;
		}
		setNum_ed.setText(String.valueOf(lightCount));
		//确定
		ImageView ok = (ImageView) dialog_view.findViewById(R.id.dialog_main_custom_pattern_ok_bt);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the text is checked, so an invalid entry only produces
				// a toast.
				dialog.dismiss();
				String setNum = setNum_ed.getText().toString();
				if(setNum.isEmpty()){
					Toast.makeText(mActivity, R.string.error_set_num, Toast.LENGTH_SHORT).show();
				}else{
					int setNum_int = 0;
					// Text that fails to parse, including numbers beyond int range, stays 0 and
					// is refused below.
					try {
						setNum_int  = Integer.parseInt(setNum);
					} catch (NumberFormatException e) {}
					//判断否为0, 是否超过100(最大数量)
					if(setNum_int == 0 || setNum_int > 100){
						setNum_ed.setText("");
						Toast.makeText(mActivity, R.string.error_set_num, Toast.LENGTH_SHORT).show();
					}else{
						// Main's dialog stays up until the handler receives SEND_THREAD_END.
						sendCustomPatternCMD(setNum_int);
						if(mActivity instanceof Main){
							((Main)mActivity).showDialog(null, Gravity.CENTER);
						}
					}
				}
			}
		});
		dialog.getWindow().setContentView(dialog_view);
		dialog.show();
	}

	private void sendCustomPatternCMD(int setNum) {
		String password;
		// The adapter's send() supplies the chosen pattern; null means nothing is selected.
		CustomPattern pattern = mAdapter.send();
		
		if(pattern == null) {
			Toast.makeText(mActivity, R.string.error_no_pattern_chosen, Toast.LENGTH_SHORT).show();
			return;
		}
		
		WiFiService service = mApplication.getService();
		
		// One fixed network name uses a fixed password; any other network uses the password saved
		// in preferences.
		if(service.getConnectSSID().equals("iTwinkle WiFi")) {
			password = "2015";
		} else {
			password = SharePreferenceUtil.getPwd(mActivity);
		}
		
		sendThread = CustomPatternCMDThread.getInstance(mHandler, service, pattern, password, setNum, false);
		
		// A thread that is already running or already ended isn't started again, and in that case
		// LightState is left unchanged.
		if(!sendThread.isAlive() && !sendThread.isEnd()) {
			sendThread.start();
			//保存LightState
			saveLightState(pattern, setNum);
		}
	}



	/**
	 * 保存LightState
	 * @param pattern
	 * @param setNum
	 */
	private void saveLightState(CustomPattern pattern,int setNum) {
		// If the lights were recorded as off, the stored light state is removed first; the
		// singleton is then marked on with type CUSTOM, the pattern's JSON and the light count.
		LightState lightState = LightState.getInstance();
		if(!lightState.isOn()){
			SharePreferenceUtil.removeLightState(mActivity);
		}
		lightState.setOn(true);
		lightState.setType(LightState.CUSTOM);
		lightState.setCustomJson(pattern.toJson());
		lightState.setLightNum(setNum);
		
	}
	
	
	private class MainListPatternHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_THREAD_END:
				//隐藏进度对话框
				if(mActivity instanceof Main)
					((Main) mActivity).cancelDialog();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Marks the send thread as ended and hides the help icon, which lives in the activity's top
	 * bar and would otherwise stay visible on other screens.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//结束线程
		if (sendThread != null) {
			sendThread.setEnd(true);
		}
		mHelp.setVisibility(View.GONE);
		//还原为false
		isGuideMode2Shown = false;
	}

}
