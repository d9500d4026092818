/*
 * Shows a grid of WiFi items in which, while enabled, the user taps items to build an ordered
 * selection: each tapped item switches to its selected image and shows its order number. Taps
 * update the visible views through position tags, record the order in clickList and post the
 * position to the supplied Handler. getView rebuilds the same state from clickList when cells are
 * rebound. progress and alpha change single cells by posting to the UI thread, so they can be
 * called from other threads, and enable gates all tap handling.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.WiFiItem;
import com.welbera.itwinkle.wifi.interfaces.IOnTap;

import java.util.ArrayList;
import java.util.List;

public class MultyLinkGridAdapter extends BaseAdapter {
    private Activity mActivity;
    /**
     * For each item, index 0 is the unselected image and index 1 the selected image.
     */
    private int[][] mRes;
    private List<WiFiItem> mItems;
    private Handler mHandler;
    /**
     * Last tapped position; a repeat tap on it skips the view updates and only posts the message.
     */
    private int clickPos = -1;
    /**
     * Number shown for the first item tapped; later ones count up from it.
     */
    private int firstTetx;
    private boolean isOrder;
    /**
     * Position whose spinner is visible, -1 for none.
     */
    private int mShowProgress = -1;
    /**
     * Starts false, so taps do nothing until enable(true) is called.
     */
    private boolean mEnabled = false;
    private List<Integer> clickList;
    private IOnTap iOnTap;

    public MultyLinkGridAdapter(Activity activity, List<WiFiItem> items, int[][] res, Handler handler, int _firstText) {
        mActivity = activity;
        mItems = items;
        mRes = res;
        mHandler = handler;
        firstTetx = _firstText;
        clickList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public WiFiItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only swaps the list; the grid shows the new items once it is notified of the change.
     */
    public void setData(List<WiFiItem> items) {
        mItems = items;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.multy_link_list_item, null);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.view);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder = new Holder();
            holder.image = imageView;
            holder.text = textView;
            holder.progress = progressBar;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.image.setTag("image" + position);
        holder.progress.setTag("progress" + position);
        /**
         * Every position the user clicked is kept in clickList, so recycled views
         * restore their clicked state and order number.
         */
        if (clickList.contains(position)) {
            holder.image.setImageResource(mRes[position][1]);
            holder.text.setVisibility(View.VISIBLE);
            // With firstTetx 1 and taps on positions 4 then 2, position 4 shows 1 and position 2
            // shows 2.
            holder.text.setText("" + (firstTetx + clickList.indexOf(position)));
        } else {
            holder.image.setImageResource(mRes[position][0]);
            holder.text.setVisibility(View.GONE);
        }
        if (position == mShowProgress) {
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }
        holder.text.setTag("text" + position);
        holder.text.setTextColor(Color.GRAY);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnabled) {
                    if (clickPos != position) {
                        // The cell may be off screen, so each lookup by tag can return null.
                        ImageView imageView = (ImageView) parent.findViewWithTag("image" + position);
                        if (imageView != null) {
                            imageView.setImageResource(mRes[position][1]);
                        }
                        TextView textView = (TextView) parent.findViewWithTag("text" + position);
                        // The number is set only while the label is hidden, so an item tapped
                        // again keeps its first number; clickList.size() before the add below
                        // equals the index that getView later uses.
                        if (textView != null && textView.getVisibility() == View.GONE) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText("" + (firstTetx + clickList.size()));
                        }
                        clickPos = position;
                        //clickPos's the pos that user recent manipulated.
                        if (!clickList.contains(position)) {
                            clickList.add(position);
                        }
                    }
                    // The position travels as the message object, with what set to 0.
                    Message message = mHandler.obtainMessage(0, position);
                    mHandler.sendMessage(message);
                }
            }
        };
        // The image and the label share one listener, so a tap on either selects the item.
        holder.image.setOnClickListener(onClickListener);
        holder.text.setOnClickListener(onClickListener);
        return convertView;
    }

    /**
     * Hides the spinner at the previously shown position, shows it at position, and records
     * position so getView keeps the spinner after recycling.
     */
    public void progress(final int position, final ViewGroup parent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = (ProgressBar) parent.findViewWithTag("progress" + mShowProgress);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                progressBar = (ProgressBar) parent.findViewWithTag("progress" + position);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                mShowProgress = position;
            }
        });
    }

    public void alpha(final int position, final ViewGroup parent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the cell's image to full opacity; nothing happens when the cell is not on
                // screen.
                ImageView iv = (ImageView) parent.findViewWithTag("image" + position);
                if (iv != null) {
                    iv.setAlpha(1.f);
                }
            }
        });
    }

    public void enable(boolean enable) {
        mEnabled = enable;
    }

    class Holder {
        ImageView image;
        TextView text;
        ProgressBar progress;
    }
}
