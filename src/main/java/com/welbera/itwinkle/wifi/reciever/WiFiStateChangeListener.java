/*
 * Reports a finished Wi-Fi connection by pairing two system broadcasts. A supplicant-state
 * receiver sets a shared flag when the device is obtaining an IP address. A network-state receiver
 * calls IWiFiConnect.onWiFiConnect when the state is CONNECTED and that flag is set, and then
 * clears the flag. register() and unRegister() add and remove both receivers together, guarded by
 * isRegistered.
 */
package com.welbera.itwinkle.wifi.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 获取wifi连接成功广播
 *
 */
public class WiFiStateChangeListener {
	
	private Context mContext;
	
	private WiFiStateChangeDetailReceiver mWiFiStateChangeDetailReceiver;
	
	private WiFiStateChangeReceiver mWiFiStateChangeReceiver;
	
	/**
	 * Both receivers are registered without a handler, so they run on the main thread and share
	 * this flag without locking.
	 */
	private boolean isIPAddrObtain;
	
	private boolean isRegistered;
	
	private IWiFiConnect mIWiFiConnect;

	public WiFiStateChangeListener(Context context) {
		this(context, null);
	}
	
	public WiFiStateChangeListener(Context context, IWiFiConnect wiFiConnect) {
		mContext = context;
		mIWiFiConnect = wiFiConnect;
		init();
	}
	
	private void init(){
		// These are the private inner classes below, not the package-level receiver of the same
		// name.
		mWiFiStateChangeDetailReceiver = new WiFiStateChangeDetailReceiver();
		mWiFiStateChangeReceiver = new WiFiStateChangeReceiver();
	}
	
	public void setWiFiConnect(IWiFiConnect mIWiFiConnect) {
		this.mIWiFiConnect = mIWiFiConnect;
	}

	public void register(){
		// The guard stops a second register from adding the same receivers twice. It also stops
		// unRegister from calling unregisterReceiver on receivers that are not registered, which
		// throws.
		if (!isRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			mContext.registerReceiver(mWiFiStateChangeDetailReceiver, filter);
			
			IntentFilter networkStateFilter = new IntentFilter();
			networkStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// NETWORK_STATE_CHANGED_ACTION is sticky, so the last CONNECTED state is delivered at
			// once; the flag is still false then, so a connection that already exists does not
			// trigger the callback.
			mContext.registerReceiver(mWiFiStateChangeReceiver, networkStateFilter);
			
			isRegistered = true;
		}
	}
	
	public void unRegister(){
		if (isRegistered) {
			mContext.unregisterReceiver(mWiFiStateChangeReceiver);
			mContext.unregisterReceiver(mWiFiStateChangeDetailReceiver);
			isRegistered = false;
			// Cleared so an IP stage seen before unregistering cannot pair with a CONNECTED event
			// after the next register.
			isIPAddrObtain = false;
		}
	}
	
	private class WiFiStateChangeDetailReceiver extends BroadcastReceiver {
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
					isIPAddrObtain = true;
				}
			}
		}
	}
	
	private class WiFiStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					if (isIPAddrObtain) {
						if (mIWiFiConnect != null) {
							mIWiFiConnect.onWiFiConnect();
						}
						Log.d("sys111", "onWiFiConnect()");
						// Reset so later CONNECTED broadcasts for the same connection do not call
						// the listener again.
						isIPAddrObtain = false;
					}
				}
			}
		}
		
	}
	
	public interface IWiFiConnect {
		void onWiFiConnect();
	}

}
