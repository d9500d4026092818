/*
 * On each scan-results broadcast, stores the full access point list in the APList singleton. It
 * also rebuilds the LightList singleton from the networks whose names start with a fixed prefix
 * and end in a two-digit index. It then posts WIFI_SCAN_FINISH to the handler given through
 * setHandler, so whoever handles that message can read both lists.
 */
package com.welbera.itwinkle.wifi.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.bean.Light;
import com.welbera.itwinkle.wifi.bean.LightList;

import java.util.List;

public class WifiScanReceiver extends BroadcastReceiver {

	private LightList mLightList = LightList.getInstance();
	private APList mAPList = APList.getInstance();

	private Handler mHandler;
	private WifiManager wifiManager;

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String broadcastAction = intent.getAction();
		if (broadcastAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			// Fetched from the first broadcast's context and reused for later broadcasts.
			if (wifiManager == null) wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> results = wifiManager.getScanResults();
			if (results != null) {
				mAPList.setAPList(results);
				// Cleared before refilling, so lights missing from this scan drop out of the list.
				mLightList.clearList();
				for (ScanResult result: results) {
					if (result.SSID.startsWith("iTwinkle WiFi ")) {
						String SSID = result.SSID;
						String BSSID = result.BSSID;
						// The last two characters must be digits, e.g. "iTwinkle WiFi 07" gives
						// index 7. Any other name is no light and is skipped.
						int index;
						try {
							index = Integer.parseInt(SSID.substring(SSID.length()-2));
						} catch (NumberFormatException e) {
							continue;
						}
						Light light = new Light(index, SSID, BSSID);
						mLightList.addLight(light);
					}
				}
				// Sent even when no light matched. Nothing is sent when getScanResults returned
				// null, and both lists then keep their previous content.
				if (mHandler != null) mHandler.sendEmptyMessage(BApplication.WIFI_SCAN_FINISH);
			}
		}
	}

}
