/*
 * Drives one step of a multi-device linking flow: it shows the current step number and offers
 * Continue or Finish. Continue hands the host activity a bundle with the index raised by one.
 * Finish asks for confirmation, then joins the configured network, or a hard-coded default with a
 * default password, and arms a 20-second timeout. A broadcast receiver, registered while the view
 * exists, watches for WiFi connections. Depending on fromOKButton, it either completes the first
 * step on the default network or reports success once the target network is reached. onDestroyView
 * releases the handler callbacks and the receiver.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.BaseActivity;
import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class MultyLinkOrder extends BaseFragment implements View.OnClickListener{
	private TextView mFinish;
	private TextView mContinue;
	private TextView mOtherText;
	/**
	 * Step number shown on screen; 1 unless setArguments supplies "index".
	 */
	private int firstIndex = 1;

		@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		registerReceiver(mReceiver);
		view = inflater.inflate(R.layout.fm_multy_link_order, container, false);
		findViews();
		mOtherText.setText(""+firstIndex);
		return view;
	}
	private void findViews() {
		mFinish = (TextView) view.findViewById(R.id._finish);
		mFinish.setOnClickListener(this);
		mContinue = (TextView) view.findViewById(R.id._continue);
		mContinue.setOnClickListener(this);
		mOtherText = (TextView) view.findViewById(R.id.otherText);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag and removing both pending runnables keeps a delayed timeout from
		// reaching the activity after the view is gone.
		fromOKButton = false;
		handler.removeCallbacks(mLinkWifiRunnable);
		handler.removeCallbacks(mConnectTimeoutRunnable);
		unRegister(mReceiver);
	}
	
	@Override
	public void setArguments(Bundle args) {
		// Only the "index" key is read. The bundle is handed to super, so a recreated fragment
		// gets it back.
		super.setArguments(args);
		if (args.containsKey("index")) {
			firstIndex  = args.getInt("index");
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mFinish) {
			showTipDialog();
		}
		if (v == mContinue) {
			Bundle bundle = new Bundle();
			// Each Continue passes the next step number, so step 2 hands index 3 to the activity.
			bundle.putInt("index", firstIndex + 1);
			if (mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).onMultyLink(BApplication.FLAG_ORDER_CONTINUE, bundle);
			}
		}
	}
	
	
	/**
	 * 弹出WiFi连接的提示信息，用户点击OK后连接WiFi
	 */
	private void showTipDialog(){
		AlertDialog dialog= new AlertDialog.Builder(mActivity)
		.setMessage(R.string.connect_info)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				connectiTwinkleWiFi();
			}
		}).create();
		dialog.show();
	}
	
	private Handler handler=new Handler();
	/**
	 * 连接WiFi，未设置ssid时连接默认的"iTwinkle WiFi 01"
	 */
	private void connectiTwinkleWiFi(){
		// Set before connecting, so the receiver treats the next connection as the result of this
		// confirmation.
		fromOKButton=true;
		WiFiService service= mApplication.getService();
		String ssid = mApplication.getSsid();
		String pwd = mApplication.getPassword();
		if(service!=null){
			// Quotes from getSSID are stripped so the name can be compared with the plain
			// configured SSID or the default name. If the phone is already on either, success is
			// reported at once and no timeout is armed.
			String currentSSID=service.getCurrentWifiInfo().getSSID().replace("\"", "");
			//当前已经连接的
			if(currentSSID!=null&&(currentSSID.equals(ssid) || currentSSID.equals("iTwinkle WiFi 01"))){
				((DuctLeader)mActivity).onSuccess();
			}else{
				if(mActivity instanceof DuctLeader){
					((DuctLeader)mActivity).showDialog(null,81);
				}
				// A null or empty configuration falls back to the default SSID and password: with
				// no saved SSID the phone joins the default network using the default password.
				if (ssid == null || ssid.equals("")) {
					ssid = "iTwinkle WiFi 01";
				}
				if (pwd == null || pwd.equals("")) {
					pwd = "20152015";
				}
				// After the join starts, the 20-second timeout is posted. The receiver removes it
				// only when the default network connects.
				service.addNetWork(service.CreateWifiInfo(ssid, pwd, 3));
				Log.d("sys111", "MultyLinkOrder " + ssid + " " + pwd);
				//设置延迟，连接超时就需要取消dialog提示，并且对页面进行重置操作
				handler.postDelayed(mConnectTimeoutRunnable, 20*1000);
			}
		}
	}
	
	private boolean fromOKButton = false;
	/**
	 * Clears fromOKButton, shows the activity's dialog and joins the default network with the
	 * default password.
	 */
	private Runnable mLinkWifiRunnable = new Runnable() {

		@Override
		public void run() {
			fromOKButton = false;
			if(mActivity instanceof DuctLeader){
				((DuctLeader)mActivity).showDialog(null,81);
			}
			WiFiService service= mApplication.getService();
			if(service!=null){
				service.addNetWork(service.CreateWifiInfo("iTwinkle WiFi 01", "20152015", 3));
			}
		}
	};
	
	private Runnable mConnectTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			
			if (mActivity instanceof DuctLeader) {
				((DuctLeader)mActivity).cancelDialog();
				((DuctLeader)mActivity).onMultyLink(9, null);
				Toast.makeText(mActivity, R.string.connect_time_out, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only changes to a connected state are handled. The SSID from getSSID keeps its
			// quotes, so the comparisons add quotes around the expected name.
			if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(info.getState().equals(NetworkInfo.State.CONNECTED)){
					WiFiService service= mApplication.getService();
					WifiInfo wifiInfo = service.getCurrentWifiInfo();
					String ssidStr = wifiInfo.getSSID();
					Log.d("sys111", "MultyLinkOrder : wifi state connected" + ssidStr);
					if (ssidStr != null && ssidStr.equals("\"iTwinkle WiFi 01\"")) {
						handler.removeCallbacks(mConnectTimeoutRunnable);
						// With no pending Finish, reaching the default network on step 1 marks
						// WiFi as initialised and dismisses the activity's dialog; later steps do
						// nothing here.
						if (!fromOKButton) {
							if (firstIndex == 1) {
								Log.d("sys111", "connect to iTwinkle WiFi 01");
								SharePreferenceUtil.saveWiFiInitalized(mActivity, true);
								if (mActivity instanceof DuctLeader) {
									mOtherText.setText(""+firstIndex);
									if (mActivity instanceof DuctLeader) {										
										((DuctLeader)mActivity).cancelDialog();
									}
								}
							}
						}
					}
					// After Finish, success is reported only when the connected SSID matches the
					// configured one, or the default name if none is set.
					if (fromOKButton) {
						String ssid;
						// A null or empty configured SSID falls back to the default, as in
						// connectiTwinkleWiFi.
						if(mApplication.getSsid()!=null&&!mApplication.getSsid().equals("")){
							ssid= mApplication.getSsid();
						}else{
							ssid= "iTwinkle WiFi 01";
						}
						if(ssidStr!=null&&ssidStr.equals("\""+ssid+"\"")){
							Log.d("sys111", "connect to " + ssid);
							if(mActivity instanceof DuctLeader){
								((DuctLeader)mActivity).cancelDialog();
								((DuctLeader)mActivity).onSuccess();
							}
							
							//保存一份连接的本地WiFi数据
							String local_ssid= mApplication.getSsid();
							// Local WiFi is flagged as working only for a non-empty configured
							// SSID that does not start with the default name prefix, so joining a
							// device network never sets it.
							if(local_ssid!=null&&local_ssid.length()!=0&&!local_ssid.startsWith("iTwinkle WiFi")){
								SharePreferenceUtil.setLocalWifiOk(mActivity, true);
							}
						}
					}
				}
			}
		}
	};
	
	
}
