/*
 * Binds each slot of a CustomPattern to a RoundView cell. A cell takes the slot's color, or grey
 * when the color is 0 or no pattern is set; with no pattern the adapter still reports 16 cells.
 * Each cell's gesture listener forwards confirmed single taps and double taps, with the parent and
 * the position, to the OnTapListener. setData only swaps the pattern, so the caller must trigger
 * the refresh.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.interfaces.OnTapListener;
import com.welbera.itwinkle.wifi.widget.RoundView;

public class MainCustomPatternListAdapter extends BaseAdapter {
	private Context mContext;
	private CustomPattern mPattern;
	private OnTapListener mTapListener;

	public MainCustomPatternListAdapter(Context context, CustomPattern pattern,
			OnTapListener listener) {
		this.mContext = context;
		this.mPattern = pattern;
		this.mTapListener = listener;
	}

	@Override
	public int getCount() {
		return mPattern == null ? 16 : mPattern.getLength();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(CustomPattern pattern) {
		this.mPattern = pattern;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.main_custom_pattern_list_item, null);

			RoundView roundView = (RoundView) convertView
					.findViewById(R.id.round_view);

			holder = new Holder();
			holder.roundView = roundView;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// A new listener is built on every bind so that it captures this call's position. onDown
		// returns true, marking the gesture as handled from its first event.
		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTapListener != null) {
					mTapListener.onSingleTap(parent, position);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mTapListener != null) {
					mTapListener.onDoubleTap(parent, position);
				}
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		};

		if (mPattern != null) {
			// A stored color of 0 is treated as an empty slot and drawn grey.
			if (mPattern.getColor(position) == 0) {
				holder.roundView.setBg(Color.GRAY);
			} else {
				holder.roundView.setBg(mPattern.getColor(position));
			}
		} else {
			holder.roundView.setBg(Color.GRAY);
		}
		// The tag is rebuilt on each bind, so a reused cell carries its new position, for example
		// "round3".
		holder.roundView.setTag("round" + position);
		holder.roundView.setTapListener(listener);

		return convertView;
	}

	class Holder {
		RoundView roundView;
	}
}
