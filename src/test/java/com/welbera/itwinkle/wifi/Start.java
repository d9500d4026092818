/*
 * Walks the app's start as a user would and prints what each screen shows, asserting little beyond
 * the launcher and the final screen. It resolves the launcher activity that the manifest names and
 * builds it, pages through the guide if Welcome shows it, then follows to DuctLeader. The test
 * passes only if DuctLeader's content fragment is one of the two WiFi state screens. show and
 * collect turn the visible view tree into printed lines of texts, content descriptions and
 * resource names.
 */
package com.welbera.itwinkle.wifi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.fragments.WiFiStateOff;
import com.welbera.itwinkle.wifi.fragments.WiFiStateOn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as a user opens it: the launcher activity that the manifest names, the real
 * BApplication binding the real WiFiService, and what each screen shows on the way to the
 * connection screen. Run: mvn -B -o test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	@After
	public void tearDown() {
		AppTestSupport.tearDown();
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppTestSupport.app().getPackageName());
		// resolveActivity returns null when no activity matches the launcher intent, which the
		// next assertion reports.
		ResolveInfo info = AppTestSupport.app().getPackageManager().resolveActivity(launch, 0);
		assertNotNull("no launcher activity in the manifest", info);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class comes from the resolved name, so the test builds whichever activity the
		// manifest names.
		Activity screen = (Activity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		AppTestSupport.idle();
		System.out.println("[launcher] " + info.activityInfo.name);
		show("splash", screen);

		// One second of looper time is how long the splash lasts before it moves on.
		AppTestSupport.idleFor(1000);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// The guide branch runs only when the first screen is Welcome with its pager shown;
		// otherwise the splash has already handed over.
		if (screen instanceof Welcome && pager != null && pager.isShown()) {
			// A first run: the user pages through the guide, ticks the box and presses OK.
			for (int page = 0; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page, false);
				AppTestSupport.idle();
				show("guide page " + (page + 1), screen);
			}
			((CheckBox) screen.findViewById(R.id.activity_welcome_show_next_time)).setChecked(true);
			screen.findViewById(R.id.welcome_ok).performClick();
		}
		// next asserts that DuctLeader was the activity started and returns it.
		screen = AppTestSupport.next(screen, DuctLeader.class);
		AppTestSupport.idle();
		Fragment shown = screen.getFragmentManager().findFragmentById(R.id.duct_leader_content);
		show("connection screen", screen);
		System.out.println("[WiFiService] " + (AppTestSupport.app().getService() != null ? "bound" : "not bound"));
		assertTrue("the connection screen shows no WiFi state: " + shown,
				shown instanceof WiFiStateOn || shown instanceof WiFiStateOff);
	}

	private static void show(String stage, Activity screen) {
		Fragment fragment = screen.getFragmentManager().findFragmentById(R.id.duct_leader_content);
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("[" + stage + "] " + screen.getClass().getSimpleName()
				+ (fragment != null ? " / " + fragment.getClass().getSimpleName() : "") + texts);
	}

	/** The texts, and the names of the images and controls that have them, of the views shown. */
	private static void collect(View view, StringBuilder texts) {
		// A view that is hidden or has no visible area is skipped together with its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// The length is saved so that a tick mark is added only when this view wrote a line.
		int length = texts.length();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n    text: ").append(((TextView) view).getText().toString().replace("\n", " | "));
		} else if (view.getContentDescription() != null) {
			texts.append("\n    button: ").append(view.getContentDescription());
		} else if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			texts.append("\n    view: ").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof CompoundButton && texts.length() > length) {
			texts.append(((CompoundButton) view).isChecked() ? " [ticked]" : " [ ]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
