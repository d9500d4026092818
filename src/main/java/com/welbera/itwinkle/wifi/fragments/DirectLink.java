/*
 * Lists nearby access points whose SSID matches one of two fixed names, and lets the user pick one
 * for a direct link. onCreateView wires a pull-to-refresh list, and init hands a handler to the
 * WiFi service and posts a scan-start message so that scanning begins at once. On WIFI_SCAN_FINISH
 * the handler rebuilds the filtered list from the APList singleton and updates the adapter. While
 * a refresh is showing, the back button and item taps are disabled, and onDestroyView detaches the
 * handler from the service.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.LocalLinkListAdapter;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.service.WiFiService;

import java.util.ArrayList;

public class DirectLink extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener
{
	private DirectLinkHandler mHandler;

	private WiFiService mService;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private ListView mDirectLinkListView;

	private LocalLinkListAdapter mAdapter;

	private APList mApList;

	private ArrayList<ScanResult> mDirectLinkList;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fm_direct_link, container, false);
		mBack.setImageResource(R.drawable.menu_bar_back);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fm_direct_link_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeColors(Color.rgb(25, 124, 194));
		mDirectLinkListView = (ListView) view.findViewById(R.id.fm_direct_link_lv);
		mDirectLinkListView.setOnItemClickListener(this);
		init();
		return view;
	}

	private void init()
	{
		// The handler is created only once, so it survives view recreation while the fragment
		// instance lives.
		if (mHandler == null)
		{
			mHandler = new DirectLinkHandler();
		}
		mService = mApplication.getService();
		// The service delivers scan messages to this handler until onDestroyView clears it.
		mService.setWifiScanReceiverHandler(mHandler);
		mApList = APList.getInstance();
		// 11: start a scan
		mHandler.sendEmptyMessage(BApplication.WIFI_SCAN_START);
	}

	public void onRefresh()
	{
		// The swipe gesture has already turned the spinner on, so this only starts the scan and
		// locks the back button until the finish message releases it.
		if (mService != null)
		{
			mService.startScan();
		}
		mBack.setClickable(false);
	}

	private class DirectLinkHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// 10: scan results ready, reload the list
				case BApplication.WIFI_SCAN_FINISH:
					// Back is re-enabled only when a refresh spinner was showing. Scan starts from
					// init and from a swipe both set the spinner, so both paths reach this.
					if (mSwipeRefreshLayout.isRefreshing())
					{
						mSwipeRefreshLayout.setRefreshing(false);
						mBack.setClickable(true);
					}
					// The same list instance is cleared and refilled, so the adapter built on it
					// stays in step with it.
					if (mDirectLinkList == null)
					{
						mDirectLinkList = new ArrayList<ScanResult>();
					}
					else
					{
						mDirectLinkList.clear();
					}
					for (ScanResult result : mApList.getAPList())
					{
						if (result.SSID.equals("iTwinkle WiFi") || result.SSID.equals("iTwinkle WiFi 01"))
						{
							mDirectLinkList.add(result);
						}
					}
					// The adapter is created on the first result. Later passes hand it the
					// refilled list and notify it.
					if (mAdapter == null)
					{
						mAdapter = new LocalLinkListAdapter(mActivity, mDirectLinkList);
					}
					else
					{
						mAdapter.setData(mDirectLinkList);
						mAdapter.notifyDataSetChanged();
					}
					if (mDirectLinkListView.getAdapter() == null)
					{
						mDirectLinkListView.setAdapter(mAdapter);
					}
					break;
				case BApplication.WIFI_SCAN_START:
					// The guard keeps a second scan from starting while one is still shown as
					// refreshing.
					if (!mSwipeRefreshLayout.isRefreshing())
					{
						mSwipeRefreshLayout.setRefreshing(true);
						mService.startScan();
						mBack.setClickable(false);
					}
					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps are ignored during a refresh. The position indexes mDirectLinkList, which is the
		// list backing the adapter.
		if (!mSwipeRefreshLayout.isRefreshing())
		{
			String ssid = mDirectLinkList.get(position).SSID;
			if (mActivity instanceof DuctLeader)
			{
				((DuctLeader) mActivity).startDirectLink(ssid);
			}
		}
	}

	public void onDestroyView()
	{
		super.onDestroyView();
		mService.setWifiScanReceiverHandler(null);
	}
}
