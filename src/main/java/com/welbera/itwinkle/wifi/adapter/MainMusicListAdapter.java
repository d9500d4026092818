/*
 * Shows a list of Music names, one TextView per row, and colors the row at a chosen position blue
 * while every other row is gray. highLight stores that position and forces a redraw, so getView
 * reapplies the colors from the stored index each time a row is bound rather than relying on any
 * per-view state.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.Music;

import java.util.List;

public class MainMusicListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Music> mMusics;
    /**
     * Index of the highlighted row; -1 matches no position, so every row starts gray.
     */
    private int mPos = -1;

    public MainMusicListAdapter(Context context, List<Music> musics) {
        mContext = context;
        mMusics = musics;
    }

    @Override
    public int getCount() {
        return mMusics.size();
    }

    @Override
    public Object getItem(int position) {
        return mMusics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view carries its Holder as a tag, so findViewById runs only when a row is
        // first inflated.
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.main_music_list_item, null);
            TextView textView = (TextView) convertView.findViewById(R.id.view);
            holder = new Holder();
            holder.textView = textView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.textView.setTag("text" + position);
        if (position == mPos) {
            holder.textView.setTextColor(mContext.getResources().getColor(R.color.text_blue));
        } else {
            holder.textView.setTextColor(mContext.getResources().getColor(R.color.text_gray));
        }
        Music music = mMusics.get(position);
        holder.textView.setText(music.mName);
        return convertView;

    }

    public void highLight(int pos) {
        // notifyDataSetChanged rebinds each visible row, so the previous highlight turns gray and
        // pos turns blue.
        mPos = pos;
        notifyDataSetChanged();
    }

    class Holder {
        TextView textView;
    }
}
