/*
 * Screen for editing a custom light pattern as a grid of colour slots, with a mode choice
 * (gradual, jumping, fade) and a speed slider. A single tap on a slot stores its position and
 * opens PatternSelector for a result; onActivityResult turns the chosen colour into a command
 * buffer and either appends it to the shared CustomPattern or replaces the slot in it, and a
 * double tap removes a slot. Save writes the mode, speed and data into the pattern, stores it
 * through DBAdapter and returns to the pattern list via Main. A two-image guide overlay appears
 * until it is marked as seen, and the top-bar help icon opens a three-page tip dialog.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.Main;
import com.welbera.itwinkle.wifi.PatternSelector;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.MainCustomPatternListAdapter;
import com.welbera.itwinkle.wifi.bean.ColorSelector;
import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.cmds.Command;
import com.welbera.itwinkle.wifi.cmds.CustomColor;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.interfaces.OnTapListener;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainCustomPattern extends BaseFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, OnTapListener {

    /**
     * Passed to the CustomPattern constructor when no pattern arrives through the arguments.
     */
    private static final int COUNT = 16;

    private ImageView mUp;
    private ImageView mDown;
	private ImageView mCustomPatternCancel;
	private ImageView mCustomPatternSave;
	private SeekBar mCustomPatternSpeedSet;
	private ImageView mCustomPatternFade;
	private ImageView mCustomPatternJump;
	private ImageView mCustomPatternGradual;
	private GridView mCustomPatternGrid;
	private View mDialogView;
	private Dialog mTipDialog;
    private ImageView mHelp;

    private TextView mCustomPatternTip;
	/**
	 * findViews replaces this initial value with GRADUAL so that it matches the button activated
	 * there; after that only the three mode buttons change it.
	 */
	private CustomPatternModel mPatternModel = CustomPatternModel.JUMPING;
	/**
	 * Shared with the grid adapter, which reads it, and changed by the tap callbacks and
	 * onActivityResult. It is set to null after saving and in onDestroyView, so init must rebuild
	 * it before the grid is used again.
	 */
	private CustomPattern mPattern;
	private MainCustomPatternListAdapter mAdapter;
	
	private Bundle args;
	/**
	 * The picker result carries no position, so onActivityResult relies on this value from the
	 * last single tap.
	 */
	private int mPos;
	
	/**
	 * Keeps the bundle and takes a pattern from its "data" entry at once; a null bundle or entry
	 * leaves mPattern as it was, and init then chooses the fallback.
	 */
	@Override
	public void setArguments(Bundle args) {
		this.args = args;

		if(args != null){
			CustomPattern customPattern = (CustomPattern) args.getSerializable("data");
			
			if(customPattern != null){
				mPattern = customPattern;
			}
		}
	}

	/**
	 * Order matters: findViews must bind the grid before init attaches the adapter. The overlay is
	 * added only while the preference flag is still unset.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fm_main_custom_pattern, container, false); 

		findViews();

		init();

        if(!SharePreferenceUtil.isCustomModeGuideSeen(mActivity)){
            initGuideMode();
        }

		return view;
	}

    /**
     * setSpan finds the highlighted runs by searching this text for "PRESS" and "DOUBLE-CLICK-",
     * so those words must stay in it.
     */
    private String mTipString = "PRESS-button to select color\nDOUBLE-CLICK-delete color";

	/**
	 * The help icon is looked up in the activity rather than in this fragment's view; it is made
	 * visible here and hidden again in onDestroyView.
	 */
	private void findViews() {

        mHelp = (ImageView) mActivity.findViewById(R.id.include_top_help);
        mHelp.setOnClickListener(this);
        mHelp.setVisibility(View.VISIBLE);

        mCustomPatternTip = (TextView) view.findViewById(R.id.main_custom_pattern_tip);
        setSpan();
				
		mCustomPatternGrid = (GridView) view.findViewById(R.id.main_custom_pattern_list);
		
		mCustomPatternGradual = (ImageView) view.findViewById(R.id.main_custom_pattern_gradual);
		mCustomPatternGradual.setActivated(true);
		// Gradual is the starting mode, so the field agrees with the one activated button.
		mPatternModel = CustomPatternModel.GRADUAL;
		mCustomPatternJump = (ImageView) view.findViewById(R.id.main_custom_pattern_jump);
		mCustomPatternJump.setActivated(false);
		mCustomPatternFade = (ImageView) view.findViewById(R.id.main_custome_pattern_fade);
		mCustomPatternFade.setActivated(false);
		mCustomPatternSpeedSet = (SeekBar) view.findViewById(R.id.main_custom_pattern_speed_set);
		// The slider runs from 0 to 240 and starts at 120, the same value as the initial mSpeed.
		mCustomPatternSpeedSet.setMax(240);
		mCustomPatternSpeedSet.setProgress(120);
		mCustomPatternSave = (ImageView) view.findViewById(R.id.main_custom_pattern_save);
		mCustomPatternCancel = (ImageView) view.findViewById(R.id.main_custom_pattern_cancel);
		
		mCustomPatternGradual.setOnClickListener(this);
		mCustomPatternJump.setOnClickListener(this);
		mCustomPatternFade.setOnClickListener(this);
		mCustomPatternSave.setOnClickListener(this);
		mCustomPatternCancel.setOnClickListener(this);
		mCustomPatternSpeedSet.setOnSeekBarChangeListener(this);
		
		mUp = (ImageView) view.findViewById(R.id.up);
		mUp.setOnClickListener(this);
		mDown = (ImageView) view.findViewById(R.id.down);
		mDown.setOnClickListener(this);
	}
	
	/**
	 * Holds the last slider value, set by onProgressChanged; save derives the pattern's data
	 * string from it.
	 */
	private int mSpeed = 120;

    private void setSpan() {
        SpannableString span = new SpannableString(mTipString);

        ForegroundColorSpan blue_span1 = new ForegroundColorSpan(getResources().getColor(R.color.text_blue));
        ForegroundColorSpan blue_span2 = new ForegroundColorSpan(getResources().getColor(R.color.text_blue));

        // "PRESS" sits at index 0, so the first run covers indices 0 to 5, which is "PRESS-". The
        // second run starts at "DOUBLE-CLICK-" and spans its 13 characters exactly.
        span.setSpan(blue_span1        , 0		                        , mTipString.indexOf("PRESS") + 6           , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(blue_span2        , mTipString.indexOf("DOUBLE-CLICK-")    , mTipString.indexOf("DOUBLE-CLICK-") + 13  , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Each run gets its own span object, because setting the same object on a Spannable a
        // second time moves it instead of adding it.
        AbsoluteSizeSpan size_span1 = new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.text_large));
        AbsoluteSizeSpan size_span2 = new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.text_large));

        span.setSpan(size_span1      , 0		                        , mTipString.indexOf("PRESS") + 6           , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(size_span2      , mTipString.indexOf("DOUBLE-CLICK-")    , mTipString.indexOf("DOUBLE-CLICK-") + 13  , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mCustomPatternTip.setText(span);
    }
	
	/**
	 * If setArguments supplied no pattern, this checks the bundle again and otherwise starts an
	 * empty pattern sized by COUNT. The adapter receives this fragment as its tap listener, which
	 * is how grid taps reach onSingleTap and onDoubleTap.
	 */
	private void init() {
		
		if(mPattern == null){

			if(args != null && args.containsKey("data")){
				mPattern = (CustomPattern) args.getSerializable("data");
			}else{
				mPattern = new CustomPattern(COUNT);
			}
		}

		mAdapter = new MainCustomPatternListAdapter(mActivity, mPattern, this);

		mCustomPatternGrid.setAdapter(mAdapter);
	}

    /**
     * The two guide images, shown in order; mGuideCount tracks how far the clicks on the overlay
     * have advanced.
     */
    private static final int[] guideImages = new int[]{
            R.drawable.custom_user_guide_02,
            R.drawable.custom_user_guide_05
    };

    private ImageView mGuideView;

    private int mGuideCount;

    /**
     * Lays a full-size, clickable image over the activity's content area, so every tap lands in
     * onClick until the overlay is removed. Nothing is added if the content view is not a
     * ViewGroup.
     */
    private void initGuideMode(){

        View parent = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        if(parent instanceof ViewGroup){
            mGuideView = new ImageView(mActivity);
            mGuideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mGuideView.setOnClickListener(this);
            mGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
            loadImageViewBitmap(mGuideView, guideImages[0]);
            ((ViewGroup) parent).addView(mGuideView);
        }
    }
	
	/**
	 * Dispatches by comparing the clicked view with the stored views. The three mode buttons act
	 * as a radio group: exactly one is activated and mPatternModel is set to match it.
	 */
	@Override
	public void onClick(View v) {

		if(v == mCustomPatternGradual){
			
			mCustomPatternGradual.setActivated(true);
			mCustomPatternJump.setActivated(false);
			mCustomPatternFade.setActivated(false);
			mPatternModel = CustomPatternModel.GRADUAL;
		}else if(v == mCustomPatternJump){

			mCustomPatternGradual.setActivated(false);
			mCustomPatternJump.setActivated(true);
			mCustomPatternFade.setActivated(false);
			mPatternModel = CustomPatternModel.JUMPING;
		}else if(v == mCustomPatternFade){

			mCustomPatternGradual.setActivated(false);
			mCustomPatternJump.setActivated(false);
			mCustomPatternFade.setActivated(true);
			mPatternModel = CustomPatternModel.FADE;
		}else if(v == mCustomPatternSave){
			save();
		}else if(v == mCustomPatternCancel){
			cancel();
		}else if(v == mUp){

			// Up and down step the slider by one and stay within 0 and the maximum. setProgress
			// fires onProgressChanged, which keeps mSpeed in step.
			if(mCustomPatternSpeedSet.getProgress() != mCustomPatternSpeedSet.getMax()){
				mCustomPatternSpeedSet.setProgress(mCustomPatternSpeedSet.getProgress() + 1);
			}
		}else if(v == mDown){

			if(mCustomPatternSpeedSet.getProgress() != 0){
				mCustomPatternSpeedSet.setProgress(mCustomPatternSpeedSet.getProgress() - 1);
			}
		}else if(v == mGuideView){

            // The first click (count 1) recycles the first image and loads the second. The second
            // click (count 2) removes and recycles the overlay and sets the flag, so onCreateView
            // skips the guide on later visits.
            mGuideCount ++;

            if(mGuideCount > 1){
                ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                parent.removeView(mGuideView);
                recycleImageViewBitmap(mGuideView);
                SharePreferenceUtil.setCustomModeGuideSeen(mActivity, true);
            }else {
                recycleImageViewBitmap(mGuideView);
                loadImageViewBitmap(mGuideView, guideImages[1]);
            }
        }else if(v == mHelp){
            showTipDialog();
        }
	}

    /**
     * The dialog's content view and the dialog itself are each built once and reused on later
     * calls. The page listener keeps the radio indicator in step with the pager, pauses the GIF on
     * pages 0 and 1 and starts it on page 2, where the OK button appears and the tip text is
     * hidden.
     */
    private void showTipDialog(){
        if(mDialogView == null){
            mDialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_custome_pattern_tips, null);
            final ViewPager viewPager = (ViewPager)mDialogView.findViewById(R.id.dialog_custom_pattern_tips_viewpager);
            final RadioGroup radioGroup = (RadioGroup) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_radiogroup);
            final TextView tip_tv = (TextView) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_tv);
            final Button ok_bt = (Button) mDialogView.findViewById(R.id.dialog_custom_pattern_tips_ok_bt);
            radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_1);

            final CheckBox auto_show_cb = (CheckBox)mDialogView.findViewById(R.id.dialog_custom_pattern_tips_cb);
            // The checkbox is hidden here, and every page branch that touches it keeps it hidden.
            auto_show_cb.setVisibility(View.GONE);

            List<View> views = LoadViews();
            final DialogPagerAdapter adapter = new DialogPagerAdapter(views);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    // gifView is set only once the adapter has instantiated page 2, so it can
                    // still be null while pages 0 and 1 are shown.
                    GifImageView gifView = adapter.getGifView();
                    GifDrawable gifDrawable ;
                    switch (position) {
                        case 0:
                            radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_1);
                            if(gifView != null){
                                gifDrawable = (GifDrawable)gifView.getDrawable();
                                gifDrawable.pause();
                            }
                            tip_tv.setVisibility(View.VISIBLE);
                            auto_show_cb.setVisibility(View.GONE);
                            ok_bt.setVisibility(View.GONE);
                            break;

                        case 1:
                            radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_2);
                            if(gifView != null){
                                gifDrawable = (GifDrawable)gifView.getDrawable();
                                gifDrawable.pause();
                            }
                            tip_tv.setVisibility(View.VISIBLE);
                            auto_show_cb.setVisibility(View.GONE);
                            ok_bt.setVisibility(View.GONE);
                            break;

                        case 2:
                            radioGroup.check(R.id.dialog_custom_pattern_tips_radiobutton_3);
                            gifDrawable = (GifDrawable)gifView.getDrawable();
                            gifDrawable.start();
                            tip_tv.setVisibility(View.INVISIBLE);
                            ok_bt.setVisibility(View.VISIBLE);
                    }
                }
            });


            ok_bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Releases the first page's bitmap, closes the dialog and returns the pager to
                    // page 0, so the next showing starts from the first tip.
                    adapter.releaseBitmap();
                    mTipDialog.dismiss();
                    viewPager.setCurrentItem(0);
                }
            });
        }
		// The dialog is not cancelable, so the OK button on the last page is its only way to
		// close. Its size is set only when it is first created.
		if(mTipDialog == null){
			mTipDialog = new Dialog(mActivity, R.style.dialog);
			mTipDialog.getWindow().setContentView(mDialogView);
			mTipDialog.setCancelable(false);
			setDialogSize();
		}
		mTipDialog.show();
	}

    /**
     * Inflates the three pages in adapter order; DialogPagerAdapter.getCount returns 3 to match
     * this list.
     */
    private List<View> LoadViews() {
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
	 * Sizes the dialog to 80% of the dimensions reported by mInfo; for example, 1920 by 1080
	 * pixels gives 1536 by 864. The screen behind it is dimmed at half strength.
	 */
	private void setDialogSize() {
		Window dialogWindow = mTipDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.height = (int) (mInfo.getHeightPixels() * 0.8);
		lp.width = (int) (mInfo.getWidthPixels() * 0.8);
		dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		lp.dimAmount = 0.5F;

		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
	}
	
	/**
	 * An empty pattern is rejected with a toast. Otherwise the mode's display string and the
	 * slider progress are stored, and the data string is mSpeed as a percentage of 240: 120
	 * becomes "50", 240 becomes "100" and 0 becomes "0".
	 */
	private void save() {

		if(mPattern.size() == 0){
			Toast.makeText(mActivity, "you have not choose any color", Toast.LENGTH_SHORT).show();
		}else{

			mPattern.setModel(mPatternModel.get());
			mPattern.setSpeed(mCustomPatternSpeedSet.getProgress());
			mPattern.setData((int)((mSpeed / 240.0f) * 100) + "");

			DBAdapter.getInstance(mActivity).saveCMD(mPattern);
			// After saving, the pattern is dropped and the screen returns to the list when the
			// host is Main.
			mPattern = null;

			if(mActivity instanceof Main){
				((Main)mActivity).backToPatternList();
			}
		}
	}
	
	/**
	 * Leaves without saving; mPattern is kept until onDestroyView clears it.
	 */
	private void cancel() {
		
		if(mActivity instanceof Main){
			((Main)mActivity).backToPatternList();
		}
	}

	/**
	 * Only the speed slider updates mSpeed. This runs both for drags and for the setProgress calls
	 * made by the up and down buttons.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if(seekBar == mCustomPatternSpeedSet){
			mSpeed = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Request code 0 is the code that onActivityResult checks for when the picker returns.
	 */
	@Override
	public void onSingleTap(View parent, int position) {

		mPos = position;

		Intent intent = new Intent(mActivity, PatternSelector.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Removes the entry at the tapped position and redraws the grid.
	 */
	@Override
	public void onDoubleTap(View parent, int position) {
		
		mPattern.remove(position);

		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This request code matches the one used in onSingleTap(). The picker answers a colour
		// with code 0 and an intent; a cancel with code 0 comes without one.
		if(requestCode == 0 && resultCode == 0 && data != null){ //get color to mPattern

			// The size taken before any change decides between appending and replacing. With a
			// size of 3, a tap at position 5 appends a fourth entry rather than filling slot 5; a
			// tap at position 1 overwrites entry 1.
			int size = mPattern.size();

			ColorSelector selector = (ColorSelector) data.getSerializableExtra("data");

			CustomColor customColor = new CustomColor(selector.mColor, 254);

			// Each slot stores both the no-audio light command buffer and the raw colour.
			short[] cmd = customColor.getBuffer(Command.Type.LIGHT_NO_AUDIO);

			if(size <= mPos){
				mPattern.add(cmd, selector.mColor);
			}else {
				mPattern.set(cmd, selector.mColor, mPos);
			}

			// The pattern is stamped with the current time in milliseconds on every colour change.
			mPattern.setTimes(System.currentTimeMillis());
			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The pattern is cleared so that init rebuilds it from the kept arguments or from scratch. The
	 * activity's help icon is hidden because it outlives this view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mPattern = null;
        mHelp.setVisibility(View.GONE);
	}
	
	/**
	 * Each constant carries the display string that save writes into the pattern as its model.
	 */
	public static enum CustomPatternModel{
		GRADUAL("Gradual"),
		JUMPING("Jumping"),
		FADE	("Fade");
		
		private String value;
		
		CustomPatternModel(String value){
			this.value = value;
		}
		
		public String get(){
			return value;
		}
	}

    /**
     * Serves the three pre-inflated pages. Images for pages 0 and 1 are loaded when a page is
     * added and recycled when it is removed, and the GIF view is kept so the page listener can
     * start and pause it.
     */
    private class DialogPagerAdapter extends PagerAdapter{

        private ImageView tip_iv_1;
        private ImageView tip_iv_2;
        private GifImageView gifView;

        private List<View> mViews;

        public DialogPagerAdapter(List<View> views){
            this.mViews = views;
        }

        public GifImageView getGifView(){
            return gifView;
        }

        @Override
        public int getCount() {
            // Fixed at 3, which must equal the number of pages built by LoadViews.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View v = mViews.get(position);
            container.addView(v);
            switch (position) {
                case 0:
                    tip_iv_1 = (ImageView) v.findViewById(R.id.item_custom_pattern_tip_view_iv_1);
                    loadImageViewBitmap(tip_iv_1, R.drawable.custom_explent_info_i);
                    break;

                case 1:
                    tip_iv_2 = (ImageView) v.findViewById(R.id.item_custom_pattern_tip_view_iv_2);
                    loadImageViewBitmap(tip_iv_2, R.drawable.custom_explent_info_ii);
                    break;

                case 2:
                    gifView = (GifImageView)v.findViewById(R.id.item_custom_pattern_tip_view_gifview);
                    ((GifDrawable)gifView.getDrawable()).setLoopCount(65535);
                    break;
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages 0 and 1 recycle their bitmaps here and reload them in instantiateItem when
            // shown again, while the GIF page keeps its drawable.
            container.removeView(mViews.get(position));

            switch (position) {
                case 0:
                    recycleImageViewBitmap(tip_iv_1);
                    break;

                case 1:
                    recycleImageViewBitmap(tip_iv_2);
                    break;

                default:
                    break;
            }

        }

        /**
         * Recycles only the first page's image and then requests garbage collection; the OK button
         * calls this before closing.
         */
        public void releaseBitmap(){

            recycleImageViewBitmap(tip_iv_1);

            System.gc();
        }
    }
}
