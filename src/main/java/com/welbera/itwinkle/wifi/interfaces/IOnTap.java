/*
 * Single-method listener that receives an int position for a tap.
 */
package com.welbera.itwinkle.wifi.interfaces;

public interface IOnTap {
	
	void onTap(int position);
}
