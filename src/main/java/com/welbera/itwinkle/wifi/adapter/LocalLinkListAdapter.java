/*
 * Feeds a list view one row per scan result, showing its SSID. setData swaps the whole list, and
 * each row's TextView is found once and kept in a Holder that rides on the row view as its tag.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.R;

import java.util.List;

/**
 * Lists scanned access points by SSID. Row positions are indexes into the given list.
 */
public class LocalLinkListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ScanResult> mList;

	public LocalLinkListAdapter(Context context, List<ScanResult> list) {
		this.mContext = context;
		this.mList = list;
	}

	/**
	 * Does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setData(List<ScanResult> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		// A null list, from the constructor or setData, shows as an empty list rather than failing
		// here.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so after setData the same id may name another access point.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means a new row must be inflated. A recycled row already carries its
		// Holder, so findViewById is skipped for it.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.local_link_list_item, null);
			holder = new Holder();
			holder.textView = (TextView) convertView.findViewById(R.id.local_link_item_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.textView.setText(mList.get(position).SSID);
		return convertView;
	}

	class Holder {
		TextView textView;
	}
}
