/*
 * Single-method listener that receives the View passed to onFragmentClick.
 */
package com.welbera.itwinkle.wifi.interfaces;

import android.view.View;

public interface IOnFragmentClickListener {
	
	void onFragmentClick(View v);

}
