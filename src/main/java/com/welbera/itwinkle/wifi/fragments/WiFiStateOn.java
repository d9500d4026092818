/*
 * Shows that Wi-Fi is on, choosing one of two texts by whether an iTwinkle network is connected,
 * with the word ON in blue. Callers set the flag through the setter. The text is rebuilt on
 * creation, on view state restore and on every resume, so it follows the latest flag value. The OK
 * button uses mOnActHandleListener, and a DuctLeader host is told to show its reset control.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;

public class WiFiStateOn extends BaseFragment{
	private String mTextUnConnected = "Currently your Wi-Fi status:\nON\nYour Wi-Fi is on,but not yet\nconnected to iTwinkle Wi-Fi.\n";
	private String mTextConnected = "Currently your Wi-Fi status:\nON\nAlready connected to iTwinkle Wi-Fi";
	private TextView mStateDescription;
	private ImageView mOK;
	private boolean isiTwinkleWifiConnected;
	
	public void setIsiTwinkleWifiConnected(boolean isiTwinkleWifiConnected) {
		this.isiTwinkleWifiConnected = isiTwinkleWifiConnected;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_wifi_state_on, container, false);
		findViews();
		return view;
	}
	
	private void findViews() {
		mStateDescription = (TextView) view.findViewById(R.id.state_on_link_following);
		setSpan();
		mOK = (ImageView) view.findViewById(R.id.leader_link_ok);
		mOK.setOnClickListener(mOnActHandleListener);
		// The reset control is shown only when the host is a DuctLeader.
		if(mActivity instanceof DuctLeader){
			((DuctLeader)mActivity).showReset();
		}
	}
	
	private void setSpan(){
		SpannableString ss;
		if(isiTwinkleWifiConnected){
			ss = new SpannableString(mTextConnected);
			ForegroundColorSpan fcs_prev = new ForegroundColorSpan(getResources().getColor(R.color.text_blue));
			// The index is taken from the unconnected text, but both texts begin with the same
			// 28-character line and its newline, so "ON" sits at 29 in each and blue covers 29 to
			// 31.
			ss.setSpan(fcs_prev, mTextUnConnected.indexOf("ON"), mTextUnConnected.indexOf("ON") + 2,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}else{
			ss = new SpannableString(mTextUnConnected);
			ForegroundColorSpan fcs_prev = new ForegroundColorSpan(getResources().getColor(R.color.text_blue));
			ss.setSpan(fcs_prev, mTextUnConnected.indexOf("ON"), mTextUnConnected.indexOf("ON") + 2,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		mStateDescription.setText(ss);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		setSpan();
	}
	
	@Override
	public void onResume() {
		setSpan();
		super.onResume();
	}
}
