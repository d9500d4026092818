package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the GifDrawable of the android-gif-drawable library, whose native decoder cannot
 * load on the JVM that runs the tests. It keeps the GIF's first frame, drawn over its bounds, and
 * tracks the playing state and loop count the app sets; it does not step through the frames.
 */
public class GifDrawable extends Drawable {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Bitmap mFrame;
	private final int mWidth;
	private final int mHeight;
	/** Like an animated image, it plays from the moment it is made. */
	private boolean mPlaying = true;
	private int mLoopCount;

	/**
	 * @throws IOException if the resource is not a GIF
	 */
	public GifDrawable(Resources res, int id) throws IOException {
		byte[] data = readAll(res.openRawResource(id));
		if (data.length < 10 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			throw new IOException("Not a GIF: " + res.getResourceName(id));
		}
		// The logical screen size follows the six signature bytes, little-endian.
		mWidth = (data[6] & 0xff) | (data[7] & 0xff) << 8;
		mHeight = (data[8] & 0xff) | (data[9] & 0xff) << 8;
		mFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public void start() {
		mPlaying = true;
		invalidateSelf();
	}

	public void pause() {
		mPlaying = false;
		invalidateSelf();
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * @param loopCount how many times the animation runs, 0 for ever
	 */
	public void setLoopCount(int loopCount) {
		mLoopCount = loopCount;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mFrame != null) {
			canvas.drawBitmap(mFrame, null, getBounds(), mPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
