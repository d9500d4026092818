/*
 * Runs the start screen. It shows a splash image for one second, then either opens DuctLeader
 * directly or, when SharePreferenceUtil reports a first run, swaps the splash for a four-page
 * guide in a ViewPager. The guide pages are inflated once into mData. The adapter decodes a page's
 * background bitmap when the page is instantiated and recycles it when the page is destroyed. Page
 * changes move the radio indicator and slide the OK button in on the last page. Tapping OK opens
 * DuctLeader and releases the remaining bitmaps.
 */
package com.welbera.itwinkle.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;
import com.welbera.itwinkle.wifi.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: shows the splash image and, on first run, the guide pages
 */
public class Welcome extends BaseActivity implements View.OnClickListener {
	/**
	 * Created with the activity on the main thread, so the one-second splash actions run there.
	 * onDestroy removes any that are still pending.
	 */
	private Handler handler = new Handler();
	private ViewPager mPager;
	private List<View> mData;
	private RadioGroup mGroup;
	private ImageView mOk;
	private CheckBox mShowNextTimeCheckBox;

	private ImageView mWelcomeIv;
	private ImageView v1_bg;
	private ImageView v2_bg;
	private ImageView v3_bg;
	private ImageView v4_bg;

	/**
	 * Read once in onCreate, before findViews, because findViews wires the pager, indicator and
	 * checkbox only when it is true. On later runs those fields stay null.
	 */
	private boolean first;
	private Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Bound during the splash, so DuctLeader finds the service when it checks the WiFi.
		mApplication.bind();
		first = SharePreferenceUtil.isFirstRunApp(this);

		findViews();
		if (first) {
			// initViewPages runs right after this post, so mData is already filled when this
			// callback attaches the adapter a second later.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWelcomeIv.setVisibility(View.GONE);
					adapter = new Adapter();
					mPager.setAdapter(adapter);
					mPager.setVisibility(View.VISIBLE);
					mGroup.setVisibility(View.VISIBLE);
				}
			}, 1000);
			initViewPages();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Welcome.this, DuctLeader.class);
					startActivity(intent);
					finish();

					// The splash bitmap is recycled only after DuctLeader has been started and
					// finish called, and the field is then cleared.
					recycleImageViewBitmap(mWelcomeIv);
					mWelcomeIv = null;
				}
			}, 1000);
		}
	}

	/**
	 * retrieving the Id of the view
	 */
	private void findViews() {
		mWelcomeIv = (ImageView) findViewById(R.id.welcome_bg);
		loadImageViewBitmap(mWelcomeIv, R.drawable.itk_wifi_start);
		mOk = (ImageView) findViewById(R.id.welcome_ok);
		if (first) {
			mPager = (ViewPager) findViewById(R.id.pager);
			mGroup = (RadioGroup) findViewById(R.id.radioGroup);
			mShowNextTimeCheckBox = (CheckBox) findViewById(R.id.activity_welcome_show_next_time);
			mOk.setOnClickListener(this);
			mOk.setVisibility(View.VISIBLE);
			// The OK button starts 100 dp below its place. okButtonIn slides it back to 0 on the
			// last page.
			mOk.setTranslationY(Utils.dip2px(this, 100));
		}
	}

	/**
	 * Render viewPage
	 */
	private void initViewPages() {
		mData = getData();
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Positions 0 to 3 map to the four indicator buttons. Page 3 is the last and shows
				// OK and the checkbox; swiping back to page 2 hides them again.
				switch (position) {
				case 0:
					mGroup.check(R.id.check1);
					break;
				case 1:
					mGroup.check(R.id.check2);
					break;
				case 2:
					mGroup.check(R.id.check3);
					okButtonOut();
					mShowNextTimeCheckBox.setVisibility(View.GONE);
					break;
				case 3:
					mGroup.check(R.id.check4);
					okButtonIn();
					mShowNextTimeCheckBox.setVisibility(View.VISIBLE);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void okButtonOut() {
		// The slide-out is skipped unless the button sits at 0, for example at start, where it is
		// already 100 dp down.
		if (mOk.getTranslationY() == 0) {
			mOk.animate()
					.translationY(Utils.dip2px(this, 100))
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.setDuration(200).start();
		}
	}

	private void okButtonIn() {
		mOk.animate().translationY(0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(200).start();
	}

	/**
	 * Load the view
	 * 
	 * @return data
	 */
	private List<View> getData() {
		System.gc();
		List<View> data = new ArrayList<View>();
		// load xml
		View v1 = View.inflate(this, R.layout.guide_view1, null);
		v1_bg = (ImageView) v1.findViewById(R.id.guide_01_bg);

		View v2 = View.inflate(this, R.layout.guide_view2, null);
		v2_bg = (ImageView) v2.findViewById(R.id.guide_02_bg);

		View v3 = View.inflate(this, R.layout.guide_view3, null);
		v3_bg = (ImageView) v3.findViewById(R.id.guide_03_bg);

		View v4 = View.inflate(this, R.layout.guide_view4, null);
		v4_bg = (ImageView) v4.findViewById(R.id.guide_04_bg);

		// set content
		data.add(v1);
		data.add(v2);
		data.add(v3);
		data.add(v4);
		return data;
	}
	
	/**
	 * Called from the OK handler after finish. It recycles the splash and all four guide bitmaps,
	 * then drops the view references and the page list.
	 */
	private void releaseBitmaps(){
		recycleImageViewBitmap(mWelcomeIv);
		recycleImageViewBitmap(v1_bg);
		recycleImageViewBitmap(v2_bg);
		recycleImageViewBitmap(v3_bg);
		recycleImageViewBitmap(v4_bg);
		mWelcomeIv = null;
		v1_bg = null;
		v2_bg = null;
		v3_bg = null;
		v4_bg = null;
		mOk = null;
		mData.clear();
		mData = null;
		System.gc();
	}

	/**
	 * Left empty, so the back key neither closes the splash nor leaves the guide.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash destroyed before its second is up opens nothing.
		handler.removeCallbacksAndMessages(null);
	}

	private class Adapter extends PagerAdapter {

		public Adapter() {

		}

		@Override
		public int getCount() {
			// Reports four pages when mData is null, matching the four pages getData builds.
			return mData == null ? 4 : mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A background is decoded only when the pager creates its page, and destroyItem
			// recycles it. Only pages the ViewPager currently holds therefore keep a bitmap.
			switch (position) {
			case 0:
				loadImageViewBitmap(v1_bg, R.drawable.guide_01_bg);
				break;
			case 1:
				loadImageViewBitmap(v2_bg, R.drawable.guide_02_bg);
				break;
			case 2:
				loadImageViewBitmap(v3_bg, R.drawable.guide_03_bg);
				break;
			case 3:
				loadImageViewBitmap(v4_bg, R.drawable.guide_04_bg);
				break;
			}
			// The page view itself is the key object, which isViewFromObject compares by identity.
			container.addView(mData.get(position));
			return mData.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mData.get(position));
			switch (position) {
			case 0:
				recycleImageViewBitmap(v1_bg);
				break;
			case 1:
				recycleImageViewBitmap(v2_bg);
				break;
			case 2:
				recycleImageViewBitmap(v3_bg);
				break;
			case 3:
				recycleImageViewBitmap(v4_bg);
				break;
			}
			System.gc();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mOk) {
			// SharePreferenceUtil.firstRunApp is called only when the checkbox is ticked.
			// Unticked, the stored first-run state is left as it was.
			if (mShowNextTimeCheckBox.isChecked()) {
				SharePreferenceUtil.firstRunApp(this);
			}
			Intent intent = new Intent(this, DuctLeader.class);
			startActivity(intent);
			finish();
			
			releaseBitmaps();
		}
	}
}
