/*
 * Shows the final setup screen, with the device name received as the "data" argument and a Next
 * button wired to mOnActHandleListener from the base class.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.R;

public class WifiLinkComplete extends BaseFragment {
	private TextView mDeviceName;
	private ImageView mNext;
	private String mName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Looks the back button up in the activity's layout when the base class has not set it,
		// before its back icon is set.
		if(mBack == null){
			mBack = (ImageView) mActivity.findViewById(R.id.include_top_back);
		}
		mBack.setImageResource(R.drawable.menu_bar_back);
		view = inflater.inflate(R.layout.fm_wifi_link_complete, container, false);
		findViews();
		visibleUpdate();
		return view;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// setArguments must run before onCreateView, because findViews shows mName.
		this.mName = args.getString("data");
	}
	
	private void findViews() {
		mDeviceName = (TextView) view.findViewById(R.id.blue_tooth_device_name);
		mDeviceName.setText(mName);
		mNext = (ImageView) view.findViewById(R.id.complete_next);
		mNext.setOnClickListener(mOnActHandleListener);
	}
	
	private void visibleUpdate() {
	}
}
