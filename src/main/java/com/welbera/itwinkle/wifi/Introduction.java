/*
 * Shows a three-page guide in a ViewPager whose pages are inflated once up front, while each
 * page's background bitmap is decoded only when the pager instantiates that page and is recycled
 * when the pager destroys it, so only pages near the current one hold bitmaps. Page changes move
 * the radio group's check and slide the OK button: it starts pushed 100dp down, rises on the last
 * page and drops again on the middle one. The OK button, the back icon and the back key each
 * finish the activity and then release all three bitmaps.
 */
package com.welbera.itwinkle.wifi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.welbera.itwinkle.wifi.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Introduction extends BaseActivity {

	private ImageView mBack;
	private ImageView mOk;
	private ViewPager mPager;
	private RadioGroup mGroup;
	private Adapter adapter;
	private List<View> mData;
	private ImageView v1_bg, v2_bg, v4_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		initViews();
	}

	private void initViews() {
		mBack = (ImageView) findViewById(R.id.back);
		mPager = (ViewPager) findViewById(R.id.pager);
		mGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mOk = (ImageView) findViewById(R.id.introduction_ok);
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				releaseBitmaps();
			}
		});

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				releaseBitmaps();
			}
		});
		
		// Starting the button offset keeps it hidden until okButtonIn raises it on the last page.
		mOk.setTranslationY(Utils.dip2px(this, 100));
		initViewPager();
	}

	private void initViewPager() {
		mData = getData();
		adapter = new Adapter(this);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					mGroup.check(R.id.check1);
					break;
				case 1:
					mGroup.check(R.id.check2);
					okButtonOut();
					break;
				case 2:
					mGroup.check(R.id.check3);
					okButtonIn();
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
		// Slides out only from the fully shown position, so selecting page 1 while the button is
		// already down starts no animation.
		if (mOk.getTranslationY() == 0) {
			mOk.animate().translationY(Utils.dip2px(this, 100))
					.setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200).start();
		}
	}

	private void okButtonIn() {
		mOk.animate().translationY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200).start();
	}

	private List<View> getData() {
		System.gc();
		List<View> views = new ArrayList<View>();
		View v1 = View.inflate(this, R.layout.guide_view1, null);
		v1_bg = (ImageView) v1.findViewById(R.id.guide_01_bg);
		View v2 = View.inflate(this, R.layout.guide_view2, null);
		v2_bg = (ImageView) v2.findViewById(R.id.guide_02_bg);
		View v4 = View.inflate(this, R.layout.guide_view4, null);
		v4_bg = (ImageView) v4.findViewById(R.id.guide_04_bg);
		views.add(v1);
		views.add(v2);
		views.add(v4);
		return views;
	}

	private class Adapter extends PagerAdapter {

		private Context context;

		public Adapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// mData is filled before the adapter is set, so the list size is used; after
			// releaseBitmaps clears it, the count becomes 0.
			return mData == null ? 3 : mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Positions follow mData's insertion order: 0 is guide_view1, 1 is guide_view2, 2 is
			// guide_view4, matching the bitmap cases below.
			container.addView(mData.get(position));
			switch (position) {
			case 0:
				loadImageViewBitmap(v1_bg, R.drawable.about_oi_01);
				break;
			case 1:
				loadImageViewBitmap(v2_bg, R.drawable.about_oi_02);
				break;
			case 2:
				loadImageViewBitmap(v4_bg, R.drawable.about_oi_04);
				break;
			}
			return mData.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// With the pager's default offscreen limit of one, moving to page 2 destroys page 0
			// and recycles its bitmap; swiping back runs instantiateItem, which decodes it again.
			container.removeView(mData.get(position));
			switch (position) {
			case 0:
				recycleImageViewBitmap(v1_bg);
				break;
			case 1:
				recycleImageViewBitmap(v2_bg);
				break;
			case 2:
				recycleImageViewBitmap(v4_bg);
				break;
			}
			System.gc();
		}
	}
	
	private void releaseBitmaps(){
		// Runs after finish has been requested, while the views still exist; a bitmap the pager
		// already recycled is skipped by the isRecycled check.
		mData.clear();
		recycleImageViewBitmap(v1_bg);
		recycleImageViewBitmap(v2_bg);
		recycleImageViewBitmap(v4_bg);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		releaseBitmaps();
	}
}
