package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Stand-in for the GifImageView of the android-gif-drawable library, whose native decoder cannot
 * load on the JVM that runs the tests. A GIF given as android:src (a raw or drawable resource)
 * becomes a GifDrawable, which getDrawable() returns; any other source is shown as ImageView
 * shows it.
 */
public class GifImageView extends ImageView {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int id = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
		if (id != 0) {
			try {
				setImageDrawable(new GifDrawable(getResources(), id));
			} catch (IOException | Resources.NotFoundException e) {
				// Not a GIF file: ImageView has already set it as a plain drawable.
			}
		}
	}
}
