/*
 * Shows a screen whose two clickable layouts pass their taps to the host activity through the
 * inherited forwarding listener. It loads a sample picture as a decoded bitmap and sets the
 * top-bar back icon. onDestroyView recycles that bitmap, pairing with the load in onCreateView.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbera.itwinkle.wifi.R;

public class DirectConnectionFragment extends BaseFragment
{
	private LinearLayout mDirectLink_layout;

	private LinearLayout mCode_layout;

	private ImageView mSample_iv;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fm_direct_connection, container, false);
		mDirectLink_layout = (LinearLayout) view.findViewById(R.id.fm_direct_connection_connect_layout);
		mCode_layout = (LinearLayout) view.findViewById(R.id.fm_direct_connection_code_multy_layout);
		mSample_iv = (ImageView) view.findViewById(R.id.fm_direct_connection_sample_iv);
		
		mDirectLink_layout.setOnClickListener(mOnActHandleListener);
		mCode_layout.setOnClickListener(mOnActHandleListener);
		
		// The bitmap is decoded directly through the base helper so that onDestroyView can recycle
		// it.
		loadImageViewBitmap(mSample_iv, R.drawable.info_single_and_coded);
		mBack.setImageResource(R.drawable.menu_bar_back);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		recycleImageViewBitmap(mSample_iv);
		// The field is cleared after recycling so the recycled bitmap's view is not reused.
		mSample_iv = null;
	}
}
