/*
 * Lists lights for reset and, in super reset, also AP entries placed before them, with a check
 * image on each row and one selection at a time. The check listener decides whether a light may be
 * chosen: super reset allows any, otherwise LightList.canBeRemoved must accept its number. A valid
 * check moves the selection, turns the row icon orange and calls IEnable with true; unchecking
 * clears the selection and calls it with false; a refused check is reverted and a toast is shown.
 * mPos lets getView restore the icon and the check state when rows are recycled.
 */
package com.welbera.itwinkle.wifi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.bean.Light;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.interfaces.IEnable;
import com.welbera.itwinkle.wifi.widget.DoubleStatusImageView;

public class ResetLinkedAdapter extends BaseAdapter {
    private Context mContext;
    private LightList mLightList;
    private APList mApList;

    /**
     * Index of the selected row, -1 when none.
     */
    private int mPos = -1;

    /**
     * Read by getCount and getItem on every call, so changing it changes which entries the list
     * covers.
     */
    private boolean isSuperReset;

    public void setIsSuperReset(boolean isSuperReset) {
        this.isSuperReset = isSuperReset;
    }

    /**
     * Light from the most recent accepted check.
     */
    private Light mTempLight;
    private IEnable iEnable;

    public ResetLinkedAdapter(Context context, LightList list, APList apList, boolean isSuperReset, IEnable iEnable) {
        mContext = context;
        mLightList = list;
        this.iEnable = iEnable;
        mApList = apList;
        this.isSuperReset = isSuperReset;
    }

    @Override
    public int getCount() {
        // Super reset counts the AP entries plus the lights; otherwise only the lights.
        return isSuperReset ? (mLightList.getLightList().size() + mApList.getITwinkleWiFiList().size()) : mLightList.getLightList().size();
    }

    @Override
    public Object getItem(int position) {
        // In super reset the AP entries come first: with 2 AP entries and 3 lights, positions 0–1
        // are APs and positions 2–4 are lights at index position − 2.
        int apCount = isSuperReset ? mApList.getITwinkleWiFiList().size() : 0;
        return position < apCount ? mApList.getITwinkleWiFiList().get(position) : mLightList.getLightList().get(position - apCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.reset_list_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            DoubleStatusImageView checkImg = (DoubleStatusImageView) convertView.findViewById(R.id.check);
            holder = new Holder();
            holder.imageView = imageView;
            holder.textView = textView;
            holder.checkImg = checkImg;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The tags let the listener reach other rows' views through the parent; rows out of view
        // are not found.
        holder.checkImg.setTag("check" + position);
        holder.imageView.setTag("image" + position);
        Light tmpLight = (Light) getItem(position);
        holder.textView.setText(tmpLight.getSsid());
        // The orange icon and the check mark together mark the selected row.
        holder.imageView.setImageResource(position == mPos ? R.drawable.reset_light_oranage : R.drawable.light_white);
        holder.checkImg.setChecked(position == mPos);
        final Light light = tmpLight;
        final Holder fHolder = holder;

        holder.checkImg.setOnCheckChangedListener(new DoubleStatusImageView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean isCheck) {
                if (isCheck && (isSuperReset//super reset can check any light
                        || mLightList.canBeRemoved(light.getNum()))) {
                    if (mPos != position) {
                        // Unchecks the previously selected row if it is on screen; otherwise only
                        // the stored index changes.
                        DoubleStatusImageView oldCheck = (DoubleStatusImageView) parent.findViewWithTag("check" + mPos);
                        if (oldCheck != null && oldCheck.isChecked()) {
                            oldCheck.setChecked(false);
                        }
                        mPos = position;
                        mTempLight = light;
                    }
                    ImageView imageView = (ImageView) parent.findViewWithTag("image" + position);
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.reset_light_oranage);
                    }
                    iEnable.enable(true);
                } else if (isCheck && (
                        isSuperReset ||
                                !mLightList.canBeRemoved(light.getNum()))) {
                    fHolder.checkImg.setChecked(false);
                    Toast.makeText(mContext, R.string.reset_should_start_from_little, Toast.LENGTH_LONG).show();
                } else {
                    // Unchecking restores the white icon, clears mPos and reports enable(false).
                    // mTempLight keeps the last selection.
                    mPos = -1;
                    ImageView imageView = (ImageView) parent.findViewWithTag("image" + position);
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.light_white);
                    }
                    iEnable.enable(false);
                }
            }
        });
        return convertView;
    }

    public Light getCheck() {
        // resetPos does not clear this either, so it can still hold a light while getCheckPos is
        // -1.
        return mTempLight;
    }

    public int getCheckPos() {
        // -1 when no row is selected.
        return mPos;
    }

    public void resetPos() {
        // Clears the index only; the rows keep their look until they are rebound.
        mPos = -1;
    }


    class Holder {
        ImageView imageView;
        TextView textView;
        DoubleStatusImageView checkImg;
    }
}
