/*
 * Joins the device to an iTwinkle access point picked from a scanned list and tells the hosting
 * activity once the Wi-Fi receiver reports a connection. The list comes in through setArguments,
 * and the join starts as soon as the view exists. The receiver is registered just before the join
 * and calls onConnect, which notifies the activity and unregisters it.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbera.itwinkle.wifi.BaseActivity;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.WiFiItem;
import com.welbera.itwinkle.wifi.reciever.WiFiStateChangeDetailReceiver;
import com.welbera.itwinkle.wifi.service.WiFiService;

import java.util.LinkedList;

public class MultyToDirectLink extends BaseFragment implements WiFiStateChangeDetailReceiver.IConnect{
	private WiFiStateChangeDetailReceiver mReciever;
	private LinearLayout mLocalLink, mDirectLink;
	private LinkedList<WiFiItem> items;
	/**
	 * Tracks whether mReciever is registered, so registering and both unregister paths each act
	 * only once; unregisterReceiver throws for a receiver that is not registered.
	 */
	private boolean isRegist = false;
	private String ssid, password;
	private Bundle bundle;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mReciever = new WiFiStateChangeDetailReceiver(this);
		// setArguments must run before this, because bundle is set only there; its "data" entry is
		// cast to the scanned item list.
		items = (LinkedList<WiFiItem>) bundle.getSerializable("data");
		mBack.setImageResource(R.drawable.menu_bar_back);
		view = inflater.inflate(R.layout.fm_direct_link, container, false);
		findViews();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		startLink();
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		this.bundle = args;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving before the connection drops the receiver, which onConnect would otherwise drop.
		unRegist();
	}
	
	private void findViews() {
		mLocalLink = (LinearLayout) view.findViewById(R.id.state_on_local_link);
		mDirectLink = (LinearLayout) view.findViewById(R.id.state_on_direct_link);
		((ImageView)view.findViewById(R.id.state_on_direct_link_image)).setImageResource(R.drawable.leader_direct_link_reverse);
	}
	
	/**
	 * Does nothing when the application, its service or a matching item is missing.
	 */
	private void startLink(){
		if(mApplication != null){
			WiFiService service = mApplication.getService();
			if(service != null){
				// connect to the first iTwinkle access point in the list
				for(WiFiItem item : items){
					if(item != null && item.mSSID.startsWith("iTwinkle WiFi")){
						// The receiver is registered before the network is added, so state
						// broadcasts caused by adding it can reach onConnect.
						service.clear();
						registReciever();
						ssid = item.mSSID;
						password = "20152015";
						service.addNetWork(service.CreateWifiInfo(item.mSSID, "20152015", 3));
						return;
					}
				}
			}
		}
	}
	
	private void registReciever(){
		if(!isRegist){
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
			filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			this.mActivity.registerReceiver(mReciever, filter);
			isRegist = true;
		}
	}
	
	private void unRegist() {
		if(isRegist){
			this.mActivity.unregisterReceiver(mReciever);
			isRegist = false;
		}
	}

	/**
	 * The receiver was built with this fragment as its IConnect, so it calls this method; the
	 * activity gets onConnect(1) before the receiver is removed.
	 */
	@Override
	public void onConnect() {
		if(mActivity instanceof BaseActivity){
			((BaseActivity) mActivity).onConnect(1);
		}
		unRegist();
	}
}
