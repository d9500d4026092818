/*
 * Common base for the app's activities: onCreate keeps the BApplication, copies the display's size
 * and density into protected fields for subclasses, and sets the application's front flag, which
 * onDestroy clears. Subclasses also get a helper to start another BaseActivity, helpers that
 * decode a drawable into an ImageView and recycle it, and empty service callbacks to override.
 */
package com.welbera.itwinkle.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.welbera.itwinkle.wifi.app.BApplication;

public class BaseActivity extends Activity {
	protected BApplication mApplication;
	/**
	 * Filled in onCreate before subclass code that runs after super.onCreate; density is
	 * densityDpi divided by 160, so 320 dpi gives 2.0.
	 */
	protected int mWidth, mHeight, mDensityDpi;
	protected float mDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be BApplication; any other Application fails
		// here with ClassCastException.
		mApplication = (BApplication) getApplication();
		initAct();
		// Set only after the metrics are read; onDestroy reports this activity gone again.
		mApplication.setFront(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mApplication != null) {
			mApplication.setFront(false);
		}
	}

	private void initAct() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mWidth = metric.widthPixels;
		mHeight = metric.heightPixels;
		mDensity = metric.density;
		mDensityDpi = metric.densityDpi;
	}

	protected void enterAct(Class<? extends BaseActivity> cls) {
		Intent intent = new Intent(BaseActivity.this, cls);
		startActivity(intent);
	}

	/**
	 * 服务的监听方法
	 */
	public void onConnect(int what) {
	}

	public void onMultyLink(int what, Bundle bundle) {
	}

	/**
	 * 释放imageview的Bitmap对象
	 * 
	 * @param view
	 */
	protected void recycleImageViewBitmap(ImageView view){
			// Assumes the view holds a BitmapDrawable; another drawable type throws
			// ClassCastException, while an empty view gives null and is skipped. The view still
			// points at the recycled bitmap, so it needs a new image before it is drawn again.
			BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
			if (drawable != null) {
				Bitmap bitmap = drawable.getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
	}
	
	protected void loadImageViewBitmap(ImageView view, int drawResID) {
		try {
			view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					drawResID));
		} catch (OutOfMemoryError e) {
			// Retries the decode once after requesting a collection; a second OutOfMemoryError
			// goes to the caller.
			System.gc();
			view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					drawResID));
		}
	}

}
