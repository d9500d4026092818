/*
 * Broadcast receiver that calls IConnect.onConnect when the supplicant reports it is obtaining an
 * IP address. setSSID can limit this to one network name. It fires on every such broadcast, not
 * once per connection.
 */
package com.welbera.itwinkle.wifi.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WiFiStateChangeDetailReceiver extends BroadcastReceiver {
	
	private IConnect connect;
	
	private int count;
	
	private String SSID;
	
	/**
	 * The callback is invoked without a null check, so it must not be null.
	 */
	public WiFiStateChangeDetailReceiver(IConnect connect) {
		this.connect = connect;
		SSID=null;
	}
	
	public void setSSID(String ssid){
		SSID=ssid;
		count=0;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			SupplicantState state = mWifiInfo.getSupplicantState();
			NetworkInfo.DetailedState details = WifiInfo.getDetailedStateOf(state);
			if (details.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
				Log.d("sys111", details.toString());
				count++;
				if (count >= 1) {
					// A null or empty name accepts whatever network is connecting.
					if(SSID==null||SSID.length()==0){
						connect.onConnect();
					}else{
						// getSSID returns the name wrapped in double quotes when it decodes as
						// UTF-8, so setSSID("Home") matches a reported "\"Home\"".
						if (mWifiInfo.getSSID().equals("\""+SSID+"\"")) {
							connect.onConnect();
						}
					}
				}
			}
		}
	}

	public interface IConnect {

		void onConnect();

	}

}
