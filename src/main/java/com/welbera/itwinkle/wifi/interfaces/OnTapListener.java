/*
 * Listener with separate single-tap and double-tap callbacks, each given a View and a position.
 */
package com.welbera.itwinkle.wifi.interfaces;

import android.view.View;

public interface OnTapListener {
	
	void onSingleTap(View v, int position);
	
	void onDoubleTap(View v, int position);

}
