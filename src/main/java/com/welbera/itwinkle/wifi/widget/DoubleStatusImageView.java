/*
 * Shows one of two drawable resources according to a boolean checked state and flips that state on
 * each click. XML attributes give the starting state and both images. A click toggles the flag,
 * redraws through setChecked, then passes the new value to the optional listener.
 */
package com.welbera.itwinkle.wifi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welbera.itwinkle.wifi.R;

public class DoubleStatusImageView extends ImageView {
    private boolean mChecked;
    /**
     * Drawable resource ids. A value of -1 means none was given, and the shown image is then left
     * unchanged for that state.
     */
    private int mCheckedImg;
    private int mUnCheckedImg;
    private OnCheckChangedListener mCheckChangedListener;

    public DoubleStatusImageView(Context context) {
        // Passes no attributes and skips the other constructors, so no image is set and no click
        // toggle is installed.
        super(context, null);
    }

    public DoubleStatusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleStatusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The array is recycled once the three values are copied into fields.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DoubleStatusImageView);
        mChecked = array.getBoolean(R.styleable.DoubleStatusImageView_checked, false);
        mCheckedImg = array.getResourceId(R.styleable.DoubleStatusImageView_checkedImg, -1);
        mUnCheckedImg = array.getResourceId(R.styleable.DoubleStatusImageView_uncheckedImg, -1);
        array.recycle();

        if (mChecked) {
            if (mCheckedImg != -1) {
                setImageResource(mCheckedImg);
            }
        } else {
            if (mUnCheckedImg != -1) {
                setImageResource(mUnCheckedImg);
            }
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before setChecked so the redraw and the listener both see
                // the new state.
                mChecked = !mChecked;
                setChecked(mChecked);//draw

                //notify outside
                if (mCheckChangedListener != null) {
                    mCheckChangedListener.onCheckChanged(mChecked);
                }
            }
        });
    }

    public void setChecked(boolean isChecked) {
        // Direct calls never notify the listener; only clicks do. Images set later with
        // setCheckedImg or setUnCheckedImg appear only on the next call.
        this.mChecked = isChecked;
        if (this.mChecked) {
            if (mCheckedImg != -1) {
                setImageResource(mCheckedImg);
            }
        } else {
            if (mUnCheckedImg != -1) {
                setImageResource(mUnCheckedImg);
            }
        }
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setCheckedImg(int checkedImg) {
        this.mCheckedImg = checkedImg;
    }

    public void setUnCheckedImg(int unCheckedImg) {
        this.mUnCheckedImg = unCheckedImg;
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.mCheckChangedListener = listener;
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(boolean isChecked);
    }
}
