/*
 * Callback with three outcomes: success with a result string, failure, or error.
 */
package com.welbera.itwinkle.wifi.interfaces;

public interface CallBack {
	
	 void onSuccess(String result);
	 
	 void onFail();
	 
	 void onError();

}
