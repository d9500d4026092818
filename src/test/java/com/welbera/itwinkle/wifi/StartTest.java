/*
 * Robolectric tests for Welcome's splash and guide, the first-run flag kept in shared preferences,
 * the hand-over to DuctLeader and which WiFi state fragment it shows. A last test checks that
 * every R constant matches a packaged resource of the same name and type. Timed steps are reached
 * by moving the looper clock with AppTestSupport.idleFor, and AppTestSupport.next asserts which
 * activity was started next.
 */
package com.welbera.itwinkle.wifi;

import static com.welbera.itwinkle.wifi.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.fragments.WiFiStateOff;
import com.welbera.itwinkle.wifi.fragments.WiFiStateOn;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: the splash, the guide on the first run, and DuctLeader's WiFi state screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	@After
	public void tearDown() {
		AppTestSupport.tearDown();
	}

	@Test
	public void firstRunShowsTheGuideAndTickedOkStoresItAndOpensDuctLeader() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		View splash = welcome.findViewById(R.id.welcome_bg);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
		assertTrue(splash.isShown());
		assertFalse(pager.isShown());

		// After one second the splash gives way to a four-page guide.
		AppTestSupport.idleFor(1000);
		assertFalse(splash.isShown());
		assertTrue(pager.isShown());
		assertEquals(4, pager.getAdapter().getCount());
		RadioGroup dots = (RadioGroup) welcome.findViewById(R.id.radioGroup);
		int[] checks = { R.id.check1, R.id.check2, R.id.check3, R.id.check4 };
		// Walking from the last page to the first checks that the dots follow the page in either
		// direction.
		for (int page = 3; page >= 0; page--) {
			pager.setCurrentItem(page, false);
			assertEquals(checks[page], dots.getCheckedRadioButtonId());
		}
		CheckBox showNextTime = (CheckBox) welcome.findViewById(R.id.activity_welcome_show_next_time);
		assertFalse(showNextTime.isShown());
		pager.setCurrentItem(3, false);
		// The show-next-time box appears only once the last page is current and the looper has
		// run.
		AppTestSupport.idle();
		assertTrue(showNextTime.isShown());

		showNextTime.setChecked(true);
		welcome.findViewById(R.id.welcome_ok).performClick();
		// A ticked OK clears the first-run flag, so the next start skips the guide.
		assertFalse(SharePreferenceUtil.isFirstRunApp(app()));
		assertTrue(welcome.isFinishing());
		AppTestSupport.next(welcome, DuctLeader.class);
	}

	@Test
	public void okUntickedKeepsTheGuideForTheNextRun() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AppTestSupport.idleFor(1000);
		welcome.findViewById(R.id.welcome_ok).performClick();
		// An unticked OK leaves the flag set, so the guide shows again next time.
		assertTrue(SharePreferenceUtil.isFirstRunApp(app()));
		AppTestSupport.next(welcome, DuctLeader.class);
	}

	@Test
	public void laterRunGoesFromTheSplashStraightToDuctLeader() {
		SharePreferenceUtil.firstRunApp(app());
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertTrue(welcome.findViewById(R.id.welcome_bg).isShown());
		assertFalse(welcome.findViewById(R.id.pager).isShown());
		// The splash lasts exactly one second: nothing has started at 0.9 s, and the activity is
		// finishing at 1 s.
		AppTestSupport.idleFor(900);
		assertNull(shadowOf(welcome).peekNextStartedActivity());
		AppTestSupport.idleFor(100);
		assertTrue(welcome.isFinishing());
		AppTestSupport.next(welcome, DuctLeader.class);
	}

	@Test
	public void theAppStaysInFrontWhenTheSplashItLeftIsDestroyed() {
		SharePreferenceUtil.firstRunApp(app());
		ActivityController<Welcome> splash = Robolectric.buildActivity(Welcome.class).setup();
		AppTestSupport.idleFor(1000);
		AppTestSupport.next(splash.get(), DuctLeader.class);
		splash.pause().stop().destroy();
		// Destroying the splash after the hand-over must leave the application's front flag true.
		assertTrue(app().getFront());
	}

	@Test
	public void ductLeaderShowsTheWiFiStateThatWifiManagerReports() throws Exception {
		// WiFi is off before the start, so DuctLeader opens on the WiFi-off screen.
		AppTestSupport.wifiManager().setWifiEnabled(false);
		SharePreferenceUtil.firstRunApp(app());
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AppTestSupport.idleFor(1000);
		ActivityController<DuctLeader> screen = Robolectric.buildActivity(DuctLeader.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		DuctLeader leader = screen.get();
		assertTrue(shown(leader, R.id.state_off_link_following) instanceof WiFiStateOff);

		// OK opens the system's WiFi picker; the user turns WiFi on there and comes back
		leader.findViewById(R.id.fm_wifi_state_off_ok).performClick();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(leader).getNextStartedActivity().getAction());
		AppTestSupport.wifiManager().setWifiEnabled(true);
		// The full lifecycle back to resume is what makes DuctLeader read the WiFi state again.
		screen.pause().stop().restart().start().resume();
		AppTestSupport.idle();
		assertTrue(shown(leader, R.id.state_on_link_following) instanceof WiFiStateOn);
		assertTrue(text(leader, R.id.state_on_link_following).contains("not yet"));

		AppTestSupport.connectTo("iTwinkle WiFi 01");
		// A fresh start on a light's network shows the connected text.
		DuctLeader onLight = AppTestSupport.startApp();
		assertTrue(text(onLight, R.id.state_on_link_following).contains("Already connected"));
	}

	@Test
	public void everyRConstantNamesItsResourceAndEveryUsedOneResolves() throws Exception {
		Resources res = app().getResources();
		Set<String> used = new HashSet<String>();
		// Matches both R.type.name in code and @type/name or @+id/name in resources; "@+id/list"
		// gives the use "id.list". R.java, public.xml and ids.xml are skipped because they declare
		// names rather than use them.
		Matcher uses = Pattern.compile("(?:R\\.|@\\+?)(\\w+)[./](\\w+)").matcher(read(new File("src/main/java"), "R.java")
				+ read(new File("src/main/res"), "public.xml") + read(new File("src/main/res"), "ids.xml"));
		while (uses.find()) {
			used.add(uses.group(1) + "." + uses.group(2));
		}
		for (Class<?> type : R.class.getDeclaredClasses()) {
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			for (Field field : type.getFields()) {
				if (field.getType() != int.class) {
					continue;
				}
				int id = field.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					// no resource at all: allowed only where neither the code nor a resource uses it
					String what = type.getSimpleName() + "." + field.getName();
					assertFalse(what + " is used but missing", used.contains(what));
					continue;
				}
				// The message carries the type and the id in hex, so a mismatch can be traced to
				// its constant.
				assertEquals(type.getSimpleName() + " 0x" + Integer.toHexString(id), field.getName(), name);
				assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
			}
		}
	}

	/** The text of every file under dir but those named skip. */
	private static String read(File dir, String skip) throws Exception {
		StringBuilder text = new StringBuilder();
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				text.append(read(f, skip));
			} else if (!f.getName().equals(skip) && !f.getName().endsWith(".png")) {
				text.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			}
		}
		return text.toString();
	}

	private static Fragment shown(DuctLeader leader, int textId) {
		// Asserts that the WiFi state text is showing before the fragment is returned.
		assertTrue(leader.findViewById(textId).isShown());
		return leader.getFragmentManager().findFragmentById(R.id.duct_leader_content);
	}

	private static String text(DuctLeader leader, int id) {
		return ((TextView) leader.findViewById(id)).getText().toString();
	}
}
