/*
 * Draws one filled circle in the paint's colour, centred in the view and sized to fit inside the
 * padding; setImgColor changes the colour and asks for a redraw. Measuring takes the width from
 * the parent and then derives the height from it.
 */
package com.welbera.itwinkle.wifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round dot of one colour, as wide as the view. Unless its height is fixed the view is square.
 */
public class Round extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Round(Context context) {
        super(context);
    }

    public Round(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImgColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Height starts equal to the width, so with an UNSPECIFIED height the view comes out
        // square.
        int height = width;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // AT_MOST keeps the square unless the space is smaller: width 200 with at most 150
            // gives 200 by 150.
            height = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the smaller inner side, so the dot stays within the padding: 200 by 150 with 10
        // padding all round leaves 180 by 130, radius 65.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Padding as large as the view leaves a radius of zero or less, and nothing is drawn.
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        }
    }
}
