package com.welbera.itwinkle.wifi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A round cell of a pattern grid. It draws its colour and hands its touches to the tap listener,
 * which hears single taps and, as a SimpleOnGestureListener is also a double-tap listener, double
 * taps.
 */
public class RoundView extends Round {
    private GestureDetector mDetector;

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBg(int color) {
        setImgColor(color);
    }

    /**
     * Replaces the listener set before. Without one, touches are not handled.
     */
    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        mDetector = new GestureDetector(getContext(), listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDetector != null) {
            return mDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
