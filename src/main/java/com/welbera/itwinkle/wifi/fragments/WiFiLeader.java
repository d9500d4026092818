/*
 * Shows the first setup screen: instruction text coloured in two parts, an icon that changes on
 * two holidays, and an OK button wired to mOnActHandleListener from the base class. The icon
 * bitmap is loaded through loadImageViewBitmap and recycled before the view is destroyed.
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

import com.welbera.itwinkle.wifi.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WiFiLeader extends BaseFragment {
	private static final String CHRISTMAS = "1225";
	private static final String HALLOWEEN = "1031";
	private TextView mFollowing;
	private String mTextOfFollowing = "Follow this instruction to start\niTwinkle light set.\n\nMake sure:\n1.iTwinkle products plugged in.\n2.You're within control range.";
	private ImageView mIcon, mOk;
	private TextView mEasyConnection;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_wifi_leader, container, false);
		findViews();
		checkDate();
		return view;
	}
	
	private void findViews(){
		mFollowing = (TextView) view.findViewById(R.id.leader_link_following);
		mEasyConnection = (TextView) view.findViewById(R.id.leader_easy_connection);
		mIcon = (ImageView) view.findViewById(R.id.leader_state_icon);
		mOk = (ImageView) view.findViewById(R.id.leader_link_ok);
		setSpan();
		mOk.setOnClickListener(mOnActHandleListener);
	}
	
	// holiday artwork on Halloween and Christmas, regular icon otherwise
	private void checkDate(){
		Calendar c = Calendar.getInstance();  
		Date nowDate = c.getTime();
		DateFormat nf = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
		// Cutting the four-digit year from the yyyyMMdd string leaves month and day as four
		// digits, the same form as the HALLOWEEN and CHRISTMAS constants; the easy-connection text
		// is hidden on those two days.
		String monthDay = nf.format(nowDate).substring(4);
		switch (monthDay) {
		case HALLOWEEN:
			mEasyConnection.setVisibility(View.GONE);
			loadImageViewBitmap(mIcon, R.drawable.trick_pumpkin_bg);
			break;
		case CHRISTMAS:
			mEasyConnection.setVisibility(View.GONE);
			loadImageViewBitmap(mIcon, R.drawable.trick_mastree_bg);
			break;
		default:
			mEasyConnection.setVisibility(View.VISIBLE);
			loadImageViewBitmap(mIcon, R.drawable.itk_wifi_ic_link);
			break;
		}
	}
	
	private void setSpan() {
		SpannableString ss = new SpannableString(mTextOfFollowing);
		ForegroundColorSpan fcs_prev = new ForegroundColorSpan(getResources()
				.getColor(R.color.text_gray));
		// Gray covers everything from the start through "light set": the phrase starts at index
		// 42, and adding its 9 characters gives 51.
		ss.setSpan(fcs_prev, 0, mTextOfFollowing.indexOf("light set") + 9,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		fcs_prev = new ForegroundColorSpan(getResources().getColor(
				R.color.text_blue));
		// Blue runs from 51 to one before the end, so this span does not cover the final
		// character.
		ss.setSpan(fcs_prev, mTextOfFollowing.indexOf("light set") + 9,
				mTextOfFollowing.length() - 1,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mFollowing.setText(ss);
	}
	
	@Override
	public void onDestroyView() {
		// Releases the bitmap loaded in checkDate before the base class tears down the view.
		recycleImageViewBitmap(mIcon);
		super.onDestroyView();
	}
}
