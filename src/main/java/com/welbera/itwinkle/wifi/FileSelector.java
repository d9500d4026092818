/*
 * Lets the user pick a file through FileSelectorAdapter and hands the choice back to the calling
 * activity as a file Uri under the extra "data". The adapter reports the current title through
 * IUpdate, which is posted to the UI thread so it can be called from any thread. Close and cancel
 * return RESULT_CANCELED; confirm returns RESULT_OK with the adapter's selection, or cancels when
 * nothing is selected. Separately, onCreate schedules a one-second timer that returns a fixed file
 * on external storage with RESULT_OK and finishes.
 */
package com.welbera.itwinkle.wifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.adapter.FileSelectorAdapter;

import java.io.File;

public class FileSelector extends BaseActivity implements View.OnClickListener {

	private ImageView mBack, mClose, mConfirm, mCancel;
	private TextView mTitle;
	private ListView mContentList;
	private FileSelectorAdapter mAdapter;

	private IUpdate update = new IUpdate() {
		@Override
		public void update(final String title) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTitle.setText(title);
				}
			});
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main looper
	 * and the posted timer runs on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_selector);
		findViews();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(FileSelector.this, DuctLeader.class);
				File file = new File(Environment.getExternalStorageDirectory()
						.getPath()+File.separator+"iTwinkle WiFi"+File.separator+"iTwinkleWiFiBase.dat");
				Uri uri = Uri.fromFile(file);
				intent.putExtra("data", uri);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}, 1000);
	}

	private void findViews() {
		mBack = (ImageView) findViewById(R.id.back);
		mClose = (ImageView) findViewById(R.id.close);
		mConfirm = (ImageView) findViewById(R.id.confirm);
		mCancel = (ImageView) findViewById(R.id.cancel);
		mTitle = (TextView) findViewById(R.id.title);
		mContentList = (ListView) findViewById(R.id.list);

		mBack.setOnClickListener(this);
		mClose.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mAdapter = new FileSelectorAdapter(this, update);
		mContentList.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			// Back is handed to the adapter to move within the list rather than ending the
			// activity.
			mAdapter.backClick();
		} else if (v == mClose) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v == mCancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v == mConfirm) {
			// A null selection is reported to the caller as a cancel, not as an empty result.
			File file = mAdapter.getSelectorFile();
			if (file != null) {
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(this,DuctLeader.class);
				intent.putExtra("data", uri);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}

	public interface IUpdate {
		public void update(String title);
	}
}
