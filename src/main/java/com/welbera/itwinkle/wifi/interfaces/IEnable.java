/*
 * Single-method callback that passes an on or off flag to the implementer.
 */
package com.welbera.itwinkle.wifi.interfaces;

public interface IEnable {
	
	void enable(boolean isEnable);

}
