/*
 * Shows a progress bar while a ScanThread runs from the stored IP, then moves the activity on to
 * its onMulty step. The expected count comes from setArguments, and the scan starts one second
 * after the view is created. The thread's callbacks post their UI work to the fragment's Handler.
 * A success that arrives while the fragment is stopped is held and replayed after onResume.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.util.ScanThread;

public class ScanIp extends BaseFragment implements ScanThread.Scan {
	/**
	 * count is the total the scan expects, taken from the arguments; nowCount is the count stored
	 * for the current SSID when the view was created.
	 */
	private int count, nowCount;
	private ProgressBar mProgressBar;
	private Handler handler = new Handler();
	private ScanThread mScanThread;
	private boolean isViewBack;
	private Runnable mBackTaskRunnable;
	private String ssid;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args.containsKey("count")) {
			count = args.getInt("count");
			Log.d("sys111", "count = " + count);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mReset.setVisibility(View.INVISIBLE);
		mBack.setVisibility(View.INVISIBLE);
		view = inflater.inflate(R.layout.fm_scan_thread, container, false);
		findViews();
		// Starts the scan after a one-second delay; onDestroyView removes this post if the view is
		// destroyed first.
		handler.postDelayed(scanIpRunnable, 1000);
		ssid = mApplication.getSsid();
		nowCount = DBAdapter.getInstance(mActivity).getCountBySSID(ssid);
		return view;
	}

	private void findViews() {
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.fm_scan_progressBar);
		// count must already be set by setArguments; without a "count" entry it stays 0.
		mProgressBar.setMax(count);
		mProgressBar.setProgress(0);
		Log.i("sys111", "" + count);
		Log.i("sys111", "" + mApplication.getIp());
		Log.i("sys111", "" + mApplication.getSsid());
	}

	private void init() {
		// Drops the first character of the stored IP, which matches the "/" prefix that success
		// adds through setIP.
		mScanThread = new ScanThread(count, mApplication.getIp().substring(1), this);
		mScanThread.start();
		Log.d("sys111", "mScanThread start " + count);
	}

	private Runnable scanIpRunnable = new Runnable() {

		@Override
		public void run() {
			init();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		isViewBack = false;
		if (mBackTaskRunnable != null) {
			// Replays a success that arrived while stopped, half a second after resuming.
			handler.postDelayed(mBackTaskRunnable, 500);
			mBackTaskRunnable = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isViewBack = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mProgressBar.setProgress(0);
		handler.removeCallbacks(scanIpRunnable);
		if (mScanThread != null) {
			mScanThread.setStop();
			mScanThread = null;
		}
	}

	@Override
	public void success(String IP) {
		int nowUsedCount = LightList.getInstance().getLightCount();
		Log.i("sys111", "success--->" + IP);
		Log.d("sys111", "nowCount " + nowCount);
		Log.d("sys111", "nowUsedCount " + nowUsedCount);
		// Only a larger total is saved: with count 3, 2 lights in use and 4 stored, 5 exceeds 4
		// and is written, while a total of 4 or less leaves the stored value unchanged.
		if(count+nowUsedCount>nowCount){
			DBAdapter.getInstance(mActivity).updateCount(ssid, count+nowUsedCount);
		}
		// The found address becomes the app IP when the SSID had no stored count.
		if (nowCount==0) {
			mApplication.setIP("/" + IP);
		}
		handler.post(scanSuccessRunnable);
	}

	// while the fragment is stopped, defer the transition until onResume
	private Runnable scanSuccessRunnable = new Runnable() {

		@Override
		public void run() {

			if (isViewBack) {
				mBackTaskRunnable = this;
			} else {

				if (mActivity instanceof DuctLeader) {
					((DuctLeader) mActivity).onMulty();
				}
			}
		}
	};

	@Override
	public void fail() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, R.string.error_ip_scan, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void progress(final int progress) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				mProgressBar.setProgress(progress);
			}
		});

	}

}
