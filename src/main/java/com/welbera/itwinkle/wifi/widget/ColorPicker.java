package com.welbera.itwinkle.wifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue runs clockwise by angle from the right-hand side (red, yellow, green, cyan,
 * blue, magenta), saturation grows from white at the centre to the full hue at the rim. The colour
 * under the finger is worked out from the touch position, the same way the gradients draw it, and
 * handed to the ColorPickerAction. A dot of the center radius in the middle shows the center
 * color.
 */
public class ColorPicker extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.RED};

    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPickerAction mAction;
    private int mCenterColor = Color.WHITE;
    private int mCenterRadius;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPickerAction(ColorPickerAction action) {
        this.mAction = action;
    }

    /**
     * Radius in pixels of the dot that shows the center color; 0 draws no dot.
     */
    public void setCenterRadius(int radius) {
        this.mCenterRadius = radius;
    }

    /**
     * Does not redraw; refresh() does.
     */
    public void setCenterColor(int color) {
        this.mCenterColor = color;
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wheel is round, so the view is kept square.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int side = Math.min(width, height);
        if (side == 0) {
            side = Math.max(width, height);
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = getRadius();
        if (radius > 0) {
            mHuePaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
            mWhitePaint.setShader(new RadialGradient(w / 2f, h / 2f, radius, Color.WHITE,
                    0x00ffffff, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getRadius();
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, mHuePaint);
        canvas.drawCircle(cx, cy, radius, mWhitePaint);
        if (mCenterRadius > 0) {
            mCenterPaint.setColor(mCenterColor);
            canvas.drawCircle(cx, cy, mCenterRadius, mCenterPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getRadius();
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch that starts on the wheel picks; moves may leave it and then take
                // the colour at the rim.
                if (radius <= 0 || Math.hypot(dx, dy) > radius) {
                    return false;
                }
                if (mAction != null) {
                    mAction.onDown(colorAt(dx, dy, radius));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mAction != null) {
                    mAction.onMove(colorAt(dx, dy, radius));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mAction != null) {
                    mAction.onUp(colorAt(dx, dy, radius));
                }
                return true;
            default:
                return true;
        }
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /**
     * The opaque colour drawn at (dx, dy) from the centre: the hue the sweep gradient has at that
     * angle, mixed with the white of the radial gradient by the distance.
     */
    static int colorAt(float dx, float dy, float radius) {
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        float saturation = (float) Math.min(1, Math.hypot(dx, dy) / radius);
        // Between two neighbouring stops one channel is full, one is off and one ramps.
        int sector = Math.min((int) (angle / 60), 5);
        float f = (float) (angle / 60 - sector);
        float[] rgb;
        switch (sector) {
            case 0:
                rgb = new float[]{1, f, 0};
                break;
            case 1:
                rgb = new float[]{1 - f, 1, 0};
                break;
            case 2:
                rgb = new float[]{0, 1, f};
                break;
            case 3:
                rgb = new float[]{0, 1 - f, 1};
                break;
            case 4:
                rgb = new float[]{f, 0, 1};
                break;
            default:
                rgb = new float[]{1, 0, 1 - f};
                break;
        }
        int[] channels = new int[3];
        for (int i = 0; i < 3; i++) {
            channels[i] = Math.round(255 * (1 - saturation + saturation * rgb[i]));
        }
        return Color.rgb(channels[0], channels[1], channels[2]);
    }

    /**
     * Gets the opaque colour under the finger as it goes down, moves and goes up on the wheel.
     */
    public interface ColorPickerAction {
        void onDown(int color);

        void onMove(int color);

        void onUp(int color);
    }
}
