package com.welbera.itwinkle.wifi.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size in pixels of the display the activity shows on, read once when created.
 */
public class ScreenInfo {

	private int widthPixels;
	private int heightPixels;

	public ScreenInfo(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

}
