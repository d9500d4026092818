/*
 * Shows a color picker and seven preset color swatches, and closes as soon as the user picks a
 * color, handing that color back to the calling activity. Every swatch click and every picker
 * touch callback stores an ARGB value in mColor and then calls dismiss. dismiss wraps the color in
 * a ColorSelector under the extra key "data" and finishes the activity.
 */
package com.welbera.itwinkle.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbera.itwinkle.wifi.bean.ColorSelector;
import com.welbera.itwinkle.wifi.widget.ColorPicker;

public class PatternSelector extends BaseActivity implements View.OnClickListener,
		ColorPicker.ColorPickerAction {
	/**
	 * Color returned if back is pressed before any pick: opaque red in ARGB, the same value the
	 * red swatch sets.
	 */
	private int mColor = 0xffff0000;

	private ColorPicker mColorPicker;
	private ImageView mRed;
	private ImageView mBlue;
	private ImageView mDarkBlue;
	private ImageView mPurple;
	private ImageView mYellow;
	private ImageView mWhite;
	private ImageView mGreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_selector);

		findView();
	}

	/**
	 * Hides the title, back, reset and brightness controls of the layout, then registers this
	 * activity as the listener of the picker and of each swatch. It must run after setContentView,
	 * because every lookup reads the inflated layout.
	 */
	private void findView() {
		ImageView mColorTitle = (ImageView) findViewById(R.id.fm_main_color_title_tv);
		mColorTitle.setVisibility(View.GONE);

		ImageView mBack = (ImageView) findViewById(R.id.include_top_back);
		mBack.setVisibility(View.GONE);

		ImageView mReset = (ImageView) findViewById(R.id.include_top_reset);
		mReset.setVisibility(View.GONE);

		LinearLayout brightLayout = (LinearLayout) findViewById(R.id.bright_layout);
		brightLayout.setVisibility(View.GONE);

		mColorPicker = (ColorPicker) findViewById(R.id.colorPicker);
		mRed = (ImageView) findViewById(R.id.main_color_red);
		mBlue = (ImageView) findViewById(R.id.main_color_blue);
		mDarkBlue = (ImageView) findViewById(R.id.main_color_darkblue);
		mPurple = (ImageView) findViewById(R.id.main_color_purple);
		mYellow = (ImageView) findViewById(R.id.main_color_yellow);
		mWhite = (ImageView) findViewById(R.id.main_color_white);
		mGreen = (ImageView) findViewById(R.id.main_color_green);

		mColorPicker.setPickerAction(this);
		mRed.setOnClickListener(this);
		mBlue.setOnClickListener(this);
		mDarkBlue.setOnClickListener(this);
		mPurple.setOnClickListener(this);
		mYellow.setOnClickListener(this);
		mWhite.setOnClickListener(this);
		mGreen.setOnClickListener(this);
	}

	/**
	 * Return the chosen color to the caller and close
	 * 
	 * @param flag
	 *            result code
	 */
	private void dismiss(int flag) {
		Intent data = new Intent();
		ColorSelector selector = new ColorSelector();
		selector.mColor = mColor;
		Log.d("syscolor", "patterncolor = " + Integer.toHexString(mColor));
		data.putExtra("data", selector);
		setResult(flag, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Swatches are matched by identity with the stored views. A click from any other view
		// keeps the previous mColor but still closes with result code 0.
		if (v == mRed) {
			mColor = 0xffff0000;
		} else if (v == mBlue) {
			mColor = 0xff00ffff;
		} else if (v == mDarkBlue) {
			mColor = 0xff0000ff;
		} else if (v == mYellow) {
			mColor = 0xffffff00;
		} else if (v == mGreen) {
			mColor = 0xff00ff00;
		} else if (v == mPurple) {
			mColor = 0xffcc00ff;
		} else if (v == mWhite) {
			mColor = 0xffffffff;
		}

		dismiss(0);
	}

	@Override
	public void onBackPressed() {
		// Returns mColor with result code -1, which is the value of Activity.RESULT_OK. Picks
		// return 0, the value of RESULT_CANCELED.
		dismiss(-1);
	}

	@Override
	public void onDown(int color) {
		mColor = color;
		dismiss(0);
	}

	@Override
	public void onMove(int color) {
		// Like onDown and onUp, a move hands the color straight to dismiss.
		mColor = color;
		dismiss(0);
	}

	@Override
	public void onUp(int color) {
		mColor = color;
		dismiss(0);
	}
}
