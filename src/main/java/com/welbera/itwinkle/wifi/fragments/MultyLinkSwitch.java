/*
 * Offers a choice between local and direct linking for a set of WiFi items passed in through
 * setArguments. It forwards that same bundle to the host activity with the flag for the chosen
 * mode. setArguments must run before onCreateView, because findViews reads the "data" entry from
 * the stored bundle.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.welbera.itwinkle.wifi.BaseActivity;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.WiFiItem;

import java.util.LinkedList;

public class MultyLinkSwitch extends BaseFragment implements
		View.OnClickListener{
	
	private LinkedList<WiFiItem> items;

	private GridView mGrid;

	private LinearLayout mToLocalLink;
	private LinearLayout mToDirectLink;
	private Bundle bundle;
	private BaseAdapter mAdapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_multy_link_switch, container, false);
		findViews();
		return view;
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Kept so the same bundle can be passed on unchanged when the user picks a link mode.
		bundle = args;
	}

	private void findViews() {
		mGrid = (GridView) view.findViewById(R.id.multy_link_switch_grid);
		mToLocalLink = (LinearLayout) view
				.findViewById(R.id.multy_link_switch_local_link);
		mToDirectLink = (LinearLayout) view
				.findViewById(R.id.multy_link_switch_direct_link);
		mToLocalLink.setOnClickListener(this);
		mToDirectLink.setOnClickListener(this);
		// The cast expects the "data" entry to be a LinkedList of WiFiItem.
		items = (LinkedList<WiFiItem>) bundle
				.getSerializable("data");
		mGrid.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mToLocalLink) {
			if (mActivity instanceof BaseActivity) {
				((BaseActivity)mActivity).onMultyLink(BApplication.FLAG_MULTY_LOCAL_LINK, bundle);
			}
		}
		if (v == mToDirectLink) {
			if (mActivity instanceof BaseActivity) {
				((BaseActivity)mActivity).onMultyLink(BApplication.FLAG_MULTY_DIRECT_LINK, bundle);
			}
		}
	}
}
