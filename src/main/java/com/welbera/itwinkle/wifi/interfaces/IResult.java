/*
 * Two-way outcome callback with no data attached: success or error.
 */
package com.welbera.itwinkle.wifi.interfaces;

public interface IResult {
	
	void onSuccess();
	
	void onError();

}
