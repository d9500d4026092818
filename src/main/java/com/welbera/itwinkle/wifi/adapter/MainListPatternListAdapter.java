/*
 * Lists the saved custom patterns from DBAdapter.getCMD. Each row shows a grid of the pattern's
 * colors, a date title, model and speed text, and a checkbox. At most one row is checked at a
 * time: mCheckPos holds its index or -1, and get, send and delete act on that row. delete removes
 * the record by its id, clears the choice, reloads the whole list and refreshes the view. With
 * nothing chosen it shows a toast and returns 0.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.util.Utils;
import com.welbera.itwinkle.wifi.widget.DoubleStatusImageView;
import com.welbera.itwinkle.wifi.widget.Round;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * CMD data bound list adapter class
 * 
 */
public class MainListPatternListAdapter extends BaseAdapter {
	private Context mContext;
	private List<CustomPattern> mData;
	/**
	 * Month and day only, in the device's default locale; a time on 3 July, for example, becomes
	 * "07-03".
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd");
	/**
	 * Index into mData of the checked row, or -1 for none. delete resets it to -1.
	 */
	private int mCheckPos = -1;

	public MainListPatternListAdapter(Context context) {
		this.mContext = context;
		// Loading the data in the constructor sets mData before getCount is first called.
		getData();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.main_custom_list_pattern_list_item, null);
			GridView grid = (GridView) convertView.findViewById(R.id.grid);
			TextView title = (TextView) convertView
					.findViewById(R.id.view_title);
			TextView content = (TextView) convertView
					.findViewById(R.id.view_content);
			DoubleStatusImageView checkImg = (DoubleStatusImageView) convertView
					.findViewById(R.id.view_check);
			holder = new Holder();
			holder.grid = grid;
			holder.title = title;
			holder.content = content;
			holder.checkImg = checkImg;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		CustomPattern cmd = mData.get(position);

		// A fresh IconAdapter is made on each bind, so a recycled row's grid shows the current
		// row's pattern.
		IconAdapter iconAdapter = new IconAdapter(cmd);
		holder.grid.setAdapter(iconAdapter);

		holder.title.setText("DIY model " + mFormat.format(new Date(cmd.getTimes())));
		// If getData returns 50, for example, the second line reads "Speed50%".
		holder.content.setText(cmd.getModel() + "\nSpeed" + cmd.getData() + "%");

		// Tags "check" + position let the listener find row checkboxes inside parent. A row
		// scrolled off screen is not found; it shows mCheckPos again when it is bound.
		holder.checkImg.setTag("check" + position);
		holder.checkImg.setChecked(position == mCheckPos);
		holder.checkImg
				.setOnCheckChangedListener(new DoubleStatusImageView.OnCheckChangedListener() {

					@Override
					public void onCheckChanged(boolean isChecked) {
						// Checking a row unchecks the previous one, found by its tag. mCheckPos
						// moves only if the current row's view is found in parent.
						if (isChecked) {
							// de-select the last one
							DoubleStatusImageView last = (DoubleStatusImageView) parent
									.findViewWithTag("check" + mCheckPos);
							if (last != null) {
								last.setChecked(false);
							}
							// check the current one
							DoubleStatusImageView current = (DoubleStatusImageView) parent
									.findViewWithTag("check" + position);
							if (current != null) {
								current.setChecked(true);
								mCheckPos = position;
							}
						} else {
							// Unchecking the checked row sets mCheckPos to -1, leaving no row
							// chosen.
							DoubleStatusImageView current = (DoubleStatusImageView) parent
									.findViewWithTag("check" + position);
							if (current != null) {
								current.setChecked(false);
								mCheckPos = -1;
							}
						}
					}
				});

		return convertView;
	}

	class Holder {
		GridView grid;
		TextView title;
		TextView content;
		DoubleStatusImageView checkImg;
	}

	public void getData() {
		mData = DBAdapter.getInstance(mContext).getCMD();
	}

	public CustomPattern get() {
		// The size check covers an index past the end of a shorter list: with mCheckPos 5 and 3
		// patterns, the result is null.
		if (mCheckPos != -1 && mCheckPos < mData.size()) {
			return mData.get(mCheckPos);
		} else {
			return null;
		}
	}

	public int delete() {
		if (mCheckPos != -1 && mCheckPos < mData.size()) {

			CustomPattern pattern = mData.get(mCheckPos);
			// Deletes by the pattern's database id, not by list position, and passes the deleted
			// row count back to the caller.
			int deletedRows = DBAdapter.getInstance(mContext).deleteCMD(pattern.mID);

			mCheckPos = -1;
			// The list is reloaded from the database rather than edited in place, so rows after
			// the deleted one shift up by one position.
			getData();
			notifyDataSetChanged();
			return deletedRows;
		} else {
			Toast.makeText(mContext, R.string.error_no_pattern_chosen,
					Toast.LENGTH_SHORT).show();
			return 0;
		}
	}

	public CustomPattern send() {
		// Same check and result as get.
		if (mCheckPos != -1 && mCheckPos < mData.size()) {
			return mData.get(mCheckPos);
		} else {
			return null;
		}
	}

	public int getCheckPos() {
		return mCheckPos;
	}

	/**
	 * Shows the pattern's colors as small round icons
	 * 
	 */
	class IconAdapter extends BaseAdapter {
		private CustomPattern pattern;

		public IconAdapter(CustomPattern pattern) {
			this.pattern = pattern;
		}

		@Override
		public int getCount() {
			// One cell per pattern slot, each drawn grey when its color is 0.
			return pattern.getLength();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				// Each Round is built in code at 20 by 20 dp instead of being inflated, and its
				// Holder is stored as the tag for reuse.
				convertView = new Round(mContext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						Utils.dip2px(mContext, 20), Utils.dip2px(mContext, 20));
				convertView.setLayoutParams(params);

				holder = new Holder();
				holder.round = (Round) convertView;

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			int color = pattern.getColor(position);

			if (color == 0) {
				holder.round.setImgColor(Color.GRAY);
			} else {
				holder.round.setImgColor(color);
			}

			return convertView;
		}

		class Holder {
			Round round;
		}
	}
}
