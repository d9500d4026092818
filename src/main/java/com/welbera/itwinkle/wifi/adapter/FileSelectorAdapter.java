/*
 * Backs a file browser list that starts at external storage and shows only subdirectories and
 * files whose names end in ".dat". Tapping a folder's icon or name makes it the current directory
 * and reloads the list. Tapping a file greys its row and records it as the selection returned by
 * getSelectorFile. Each reload reports the new directory's absolute path through the IUpdate
 * callback, and backClick climbs one level at a time until it reaches the storage root.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.FileSelector;
import com.welbera.itwinkle.wifi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelectorAdapter extends BaseAdapter {
	private List<File> mContents = new ArrayList<File>();
	private Context mContext;
	/**
	 * Directory currently listed. It starts at external storage and changes on folder taps and on
	 * backClick.
	 */
	private File mFile;
	/**
	 * The selected file and its row (mPos) are set together on a file tap, and both are cleared
	 * (null and -1) whenever the directory changes.
	 */
	private File mSelectorFile;
	private int mPos = -1;
	private FileSelector.IUpdate mUpdate;

	public FileSelectorAdapter(Context context, FileSelector.IUpdate update) {
		mContext = context;
		mUpdate = update;
		init();
	}

	/**
	 * Update dir: lists sub directories and .dat files
	 * 
	 * @param files
	 *            directory to list
	 */
	private void update(File files) {
		// A non-directory argument leaves the list and the callback untouched. When listFiles
		// returns null (an unreadable directory), the list stays empty but the path is still
		// reported.
		if (files.isDirectory()) {
			mContents.clear();
			File[] fs = files.listFiles();
			if (fs != null) {
				for (File f : fs) {
					if (f.isDirectory()) {
						mContents.add(f);
					} else {
						// The match is case-sensitive, so a file named "A.DAT" is not listed.
						if (f.getName().endsWith(".dat")) {
							mContents.add(f);
						}
					}
				}
			}
			mUpdate.update(files.getAbsolutePath());
		}
	}

	private void init() {
		mFile = Environment.getExternalStorageDirectory();
		update(mFile);
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		return mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder mHolder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.file_selector_item, null);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			mHolder = new Holder();
			mHolder.icon = icon;
			mHolder.text = text;
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		// Highlighting is by position, which is why every directory change resets mPos to -1:
		// otherwise the same row index would stay grey in the new listing.
		if (position == mPos) {
			convertView.setBackgroundColor(Color.GRAY);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}

		final File file = mContents.get(position);
		if (file.isFile()) {
			mHolder.icon.setImageResource(R.drawable.ic_dat);
		} else {
			mHolder.icon.setImageResource(R.drawable.ic_folder);
		}
		mHolder.text.setText(file.getName());

		// The listener goes on the icon and the text, not on the row, so only those two views
		// react to taps.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (file.isDirectory()) {
					mFile = file;
					mPos = -1;
					update(mFile);
					notifyDataSetChanged();
					mSelectorFile = null;
				} else {
					mSelectorFile = file;
					mPos = position;
					notifyDataSetChanged();
				}
			}
		};

		mHolder.icon.setOnClickListener(listener);
		mHolder.text.setOnClickListener(listener);
		return convertView;
	}

	public File getSelectorFile() {
		return mSelectorFile;
	}

	class Holder {
		ImageView icon;
		TextView text;
	}

	/**
	 * Go up one directory
	 * 
	 * @return false when already at the storage root, true otherwise
	 */
	public boolean backClick() {
		// If it is the root directory, that is, return
		if (mFile.getAbsolutePath().equals(
				Environment.getExternalStorageDirectory().getAbsolutePath())) {
			return false;
		}

		// Clearing the row and file selection here means getSelectorFile never returns a file from
		// a directory that is no longer shown.
		mPos = -1;
		mFile = mFile.getParentFile();
		update(mFile);
		notifyDataSetChanged();
		mSelectorFile = null;

		return true;
	}
}
