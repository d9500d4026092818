/*
 * Tells the user that Wi-Fi is not connected, with "Not Connected" shown in red, and opens the
 * system Wi-Fi picker when OK is tapped.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.R;

public class WiFiStateOff extends BaseFragment implements View.OnClickListener{
	private String mTextOfFollowing = "Currently your Wi-Fi status:\nNot Connected\n";
	private TextView mStateDescription;
	private ImageView mOK;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_wifi_state_off, container, false);
		findViews();
		return view;
	}
	
	private void findViews() {
		// Hides the base class's reset view.
		mReset.setVisibility(View.INVISIBLE);
		mStateDescription = (TextView) view
				.findViewById(R.id.state_off_link_following);
		mOK = (ImageView) view
				.findViewById(R.id.fm_wifi_state_off_ok);
		mOK.setOnClickListener(this);
		setSpan();
	}

	private void setSpan() {
		SpannableString ss = new SpannableString(mTextOfFollowing);
		ForegroundColorSpan fcs_prev = new ForegroundColorSpan(getResources()
				.getColor(R.color.text_red));
		// "Not Connected" starts at index 29, after the 28-character first line and its newline,
		// so red covers 29 up to 42; the exclusive end leaves the trailing newline uncoloured.
		ss.setSpan(fcs_prev, mTextOfFollowing.indexOf("Not Connected"),
				mTextOfFollowing.indexOf("Not Connected") + "Not Connected".length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mStateDescription.setText(ss);
	}
	
	@Override
	public void onClick(View v) {
		// Only the OK view is handled; any other id does nothing.
		switch (v.getId()) {
		case R.id.fm_wifi_state_off_ok:
			// open the system Wi-Fi picker
			Intent intent = new Intent();
			intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
			intent.putExtra("extra_prefs_show_button_bar", false);  
			intent.putExtra("wifi_enable_next_on_connect", false);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
