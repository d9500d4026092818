package com.welbera.itwinkle.wifi.util;

import android.content.Context;

public class Utils {

	/**
	 * Density-independent pixels to pixels for the display, rounded; 100 dp at density 2 gives 200.
	 */
	public static int dip2px(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

}
