/*
 * Shared base for the app's fragments. In onCreate it caches the host activity, the application,
 * screen info and the activity's top-bar back and reset image views, and subclasses then use these
 * from onCreateView. It also gives subclasses a listener that passes view clicks on to the host
 * activity, and helpers for IP addresses derived from the device's local IP, lookup of a fixed
 * SSID in the service's scan list, Wi-Fi broadcast receiver registration on the activity,
 * two-digit number text, and bitmap loading and recycling for image views. Helpers that use
 * mActivity or mApplication need onCreate to have run with an attached activity.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.WiFiItem;
import com.welbera.itwinkle.wifi.interfaces.IOnFragmentClickListener;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.ScreenInfo;

import java.util.List;

public class BaseFragment extends Fragment
{
	protected Activity mActivity;
	protected BApplication mApplication;
	protected View view;
	protected ScreenInfo mInfo;
	protected ImageView mBack, mReset;
	private Resources mResources;
	/**
	 * Forwards a click to the host activity only if it implements IOnFragmentClickListener;
	 * otherwise the click is dropped.
	 */
	protected View.OnClickListener mOnActHandleListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mActivity != null && mActivity instanceof IOnFragmentClickListener)
			{
				((IOnFragmentClickListener) mActivity).onFragmentClick(v);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If no activity is attached yet, every cached field below stays null.
		mActivity = this.getActivity();
		mResources = this.getResources();
		if (mActivity != null)
		{
			mApplication = (BApplication) mActivity.getApplication();
			mInfo = new ScreenInfo(mActivity);
			// These views are found in the activity's layout, not the fragment's, so they are
			// shared top-bar controls that subclasses restyle.
			mBack = (ImageView) mActivity.findViewById(R.id.include_top_back);
			mReset = (ImageView) mActivity.findViewById(R.id.include_top_reset);
		}
	}

	/**
	 * 通过当前自己的ip地址计算出其对应的虚拟ip地址并返回
	 */
	protected String getStartIp()
	{
		String localIP = mApplication.getService().getLocalIp();
		// 返回字符串类似 192.168.1.120
		String pre_ip = localIP.substring(0, localIP.lastIndexOf("."));
		String ip_last = localIP.substring(localIP.lastIndexOf(".") + 1);
		int ip_last_num = Integer.parseInt(ip_last);
		// The last octet is mapped by band: below 100 gives 110, 100..199 gives 150, and 200 or
		// more gives 50.
		if (ip_last_num < 100)
		{
			ip_last_num = 110;
		}
		else if (ip_last_num < 200 && ip_last_num >= 100)
		{
			ip_last_num = 150;
		}
		else if (ip_last_num >= 200)
		{
			ip_last_num = 50;
		}
		return pre_ip + "." + ip_last_num;
	}

	protected String plusIP(String ip, int count)
	{
		String pre_ip = ip.substring(0, ip.lastIndexOf("."));
		String post_ip = ip.substring(ip.lastIndexOf(".") + 1);
		int post = Integer.parseInt(post_ip);
		int value = post + count;
		return pre_ip + "." + value;
	}

	/**
	 * 获取itwinkle的wifi热点信息
	 */
	protected WiFiItem getITwinkleWiFi()
	{
		// Returns the first scan result whose SSID equals the fixed name, copied into a WiFiItem
		// with SSID and BSSID. Returns null if there is no service or no match.
		WiFiService service = mApplication.getService();
		if (service != null)
		{
			List<ScanResult> results = service.getWifiList();
			for (ScanResult result : results)
			{
				if (result.SSID.equals("iTwinkle WiFi"))
				{
					WiFiItem item = new WiFiItem();
					item.mSSID = result.SSID;
					item.mMac = result.BSSID;
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The receiver is registered on the host activity for network-state and Wi-Fi-state changes.
	 * It must be released through unRegister with the same instance.
	 */
	protected void registerReceiver(BroadcastReceiver mReceiver)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(mReceiver, filter);
	}

	protected void unRegister(BroadcastReceiver mReceiver)
	{
		mActivity.unregisterReceiver(mReceiver);
	}

	protected String getNumberText(int number)
	{
		String total = "";
		if (number < 0)
		{
			total = number + "";
		}
		else
		{
			// For a non-negative number, 100 is added and the last two digits are kept: 5 gives
			// 105, then "05"; 123 gives 223, then "23". A negative number is returned unchanged as
			// text, such as "-3".
			int prefix = (int) Math.pow(10, 2);
			total = "" + (prefix + number);
			if (total.length() >= 2)
			{
				total = total.substring(total.length() - 2);
			}
		}
		return total;
	}

	protected void recycleImageViewBitmap(ImageView imageView)
	{
		// Recycles the bitmap behind the view's drawable unless it is already recycled, so the
		// view must not draw it afterwards.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
		if (bitmapDrawable != null)
		{
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}

	protected void loadImageViewBitmap(ImageView imageView, int resId)
	{
		try
		{
			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
		}
		catch (OutOfMemoryError ex)
		{
			System.gc();
			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
		}
	}
}
