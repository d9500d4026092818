/*
 * Shows a fixed list of system patterns, each row an image, a label and a check box, and keeps at
 * most one row checked. Tapping a row's image moves the check from the old row to the tapped one
 * in the visible views, which it finds through their position tags. It then records the new index
 * and reports the tap through IOnTap. Because the checked index is also kept in mPos, getView
 * restores the check whenever rows are rebound or recycled.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.interfaces.IOnTap;

public class MainSystemPatternListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Each row holds a drawable resource at index 0 and a string resource at index 1; a 0 drawable
     * marks a row whose image and label are hidden.
     */
    private int[][] mRes;
    private IOnTap onTap;
    /**
     * Index of the checked row, -1 when none.
     */
    private int mPos = -1;

    public MainSystemPatternListAdapter(Context context, int[][] id, IOnTap onTap) {
        mContext = context;
        mRes = id;
        this.onTap = onTap;
    }

    @Override
    public int getCount() {
        return mRes.length;
    }

    @Override
    public Object getItem(int position) {
        return mRes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.main_system_pattern_list_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.item);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check);
            holder = new Holder();
            holder.imageView = imageView;
            holder.textView = textView;
            holder.checkBox = checkBox;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        if (mRes[position][0] == 0) {
            // INVISIBLE rather than GONE keeps the empty row at its normal size.
            holder.imageView.setVisibility(View.INVISIBLE);
            holder.textView.setVisibility(View.INVISIBLE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(mRes[position][0]);
            holder.textView.setText(mRes[position][1]);
        }
        if (mPos == position) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // The tag lets the click handler find this row's check box through the parent; a row
        // scrolled out of view is not found, which the null checks allow for.
        holder.checkBox.setTag("check" + position);
        // Consuming every touch keeps the user from toggling the box directly, so checking happens
        // only through the image click below.
        holder.checkBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != mPos) {
                    // While mPos is -1 the tag "check-1" matches nothing and oldCheck is null.
                    CheckBox oldCheck = (CheckBox) parent.findViewWithTag("check" + mPos);
                    if (oldCheck != null) {
                        oldCheck.setChecked(false);
                    }
                    CheckBox newCheck = (CheckBox) parent.findViewWithTag("check" + position);
                    if (newCheck != null) {
                        newCheck.setChecked(true);
                    }
                    mPos = position;
                }
                // Reported on every image tap, including a repeat tap on the row already checked.
                onTap.onTap(position);
            }
        });
        return convertView;
    }

    class Holder {
        ImageView imageView;
        TextView textView;
        CheckBox checkBox;
    }
}
