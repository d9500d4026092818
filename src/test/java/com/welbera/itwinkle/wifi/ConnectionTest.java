/*
 * Drives the connection screens under Robolectric, starting from the launcher screen as a
 * returning user. Before each test the app's singletons are cleared and WiFiService is bound. Each
 * test then fakes the WiFi state through WifiManager's shadow and clicks through DuctLeader's
 * fragments. It checks which fragment is shown, which top-bar buttons are visible, what network
 * the app adds, and which activities it starts.
 */
package com.welbera.itwinkle.wifi;

import static com.welbera.itwinkle.wifi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.fragments.DirectConnectionFragment;
import com.welbera.itwinkle.wifi.fragments.DirectLink;
import com.welbera.itwinkle.wifi.fragments.LocalLinkReady;
import com.welbera.itwinkle.wifi.fragments.WiFiLeader;
import com.welbera.itwinkle.wifi.fragments.WiFiStateOff;
import com.welbera.itwinkle.wifi.fragments.WiFiStateOn;
import com.welbera.itwinkle.wifi.fragments.WifiLinkComplete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The connection screens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Before
	public void before() throws Exception {
		// Without this, a test would see the access point list, database adapter and pattern
		// sender that an earlier test left behind.
		setUp();
	}

	@After
	public void after() {
		// SendObject is a process-wide singleton, so it is released after each test as well as
		// before.
		tearDown();
	}

	private static Fragment shown(DuctLeader leader) {
		// Tests tell the screens apart by the class of the fragment in DuctLeader's content
		// container.
		return leader.getFragmentManager().findFragmentById(R.id.duct_leader_content);
	}

	private static int visibility(DuctLeader leader, int id) {
		return leader.findViewById(id).getVisibility();
	}

	private static String text(DuctLeader leader, int id) {
		return ((TextView) leader.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsWiFiOff() {
		// WiFi has to be off before startApp, since DuctLeader picks its first fragment as it
		// opens.
		wifiManager().setWifiEnabled(false);
		DuctLeader leader = startApp();
		assertTrue(shown(leader) instanceof WiFiStateOff);
		assertTrue(text(leader, R.id.state_off_link_following).contains("Not Connected"));
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_about));
		assertEquals(View.GONE, visibility(leader, R.id.include_top_back));
		// Only "not visible" is checked, which INVISIBLE and GONE both satisfy.
		assertNotEquals(View.VISIBLE, visibility(leader, R.id.include_top_reset));
		// Its button opens the system's WiFi picker.
		click(leader, R.id.fm_wifi_state_off_ok);
		// Robolectric records the started intent without opening anything, so only its action can
		// be checked.
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(leader).getNextStartedActivity().getAction());
	}

	@Test
	public void homeShowsWiFiOnAndWhetherOnALightsAccessPoint() throws Exception {
		// The SSID carries quotes as WifiInfo reports it. After getConnectSSID strips them, "Home"
		// does not start with the light's SSID.
		connectTo("\"Home\"");
		DuctLeader leader = startApp();
		assertTrue(shown(leader) instanceof WiFiStateOn);
		assertTrue(text(leader, R.id.state_on_link_following).contains("not yet"));
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_about));
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_reset));
		assertEquals(View.GONE, visibility(leader, R.id.include_top_back));

		// OK leads on with back shown and about hidden; back returns and swaps them again.
		click(leader, R.id.leader_link_ok);
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_back));
		assertEquals(View.GONE, visibility(leader, R.id.include_top_about));
		click(leader, R.id.include_top_back);
		assertTrue(shown(leader) instanceof WiFiStateOn);
		assertEquals(View.GONE, visibility(leader, R.id.include_top_back));
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_about));
	}

	@Test
	public void homeShowsOnALightsAccessPoint() throws Exception {
		// A numbered SSID still counts, because the service checks only the prefix.
		connectTo("\"iTwinkle WiFi 01\"");
		DuctLeader leader = startApp();
		assertTrue(text(leader, R.id.state_on_link_following).contains("Already connected"));
	}

	private static void click(DuctLeader leader, int id) {
		leader.findViewById(id).performClick();
		// Running the main looper lets the fragment change caused by the click finish before
		// anything is asserted.
		idle();
	}

	/** WiFi on, OK, then the direct-link choice: DirectLink lists the lights a scan finds. */
	private static ListView directLink(DuctLeader leader) {
		click(leader, R.id.leader_link_ok);
		assertTrue(shown(leader) instanceof DirectConnectionFragment);
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_back));
		assertEquals(View.GONE, visibility(leader, R.id.include_top_about));
		click(leader, R.id.fm_direct_connection_connect_layout);
		assertTrue(shown(leader) instanceof DirectLink);
		// Of the three access points found, only the two whose SSIDs start with the light's name
		// are expected as rows.
		scan(ap("Home"), ap("iTwinkle WiFi"), ap("iTwinkle WiFi 01"));
		return (ListView) leader.findViewById(R.id.fm_direct_link_lv);
	}

	private static String row(ListView list, int position) {
		// Passing no recycled view builds a fresh row; the row's root view is read as the TextView
		// itself.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static void pick(ListView list, int position) {
		// The position doubles as the id, matching an adapter that uses positions as ids.
		list.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void directLinkJoinsThePickedLightAndOpensMain() throws Exception {
		connectTo("\"Home\"");
		DuctLeader leader = startApp();
		ListView list = directLink(leader);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("iTwinkle WiFi", row(list, 0));
		assertEquals("iTwinkle WiFi 01", row(list, 1));

		// Pulling to refresh scans again.
		shadowOf(wifiManager()).setScanResults(Arrays.asList(ap("iTwinkle WiFi 01")));
		SwipeRefreshLayout pull = (SwipeRefreshLayout) leader.findViewById(R.id.fm_direct_link_refresh_layout);
		// Setting refreshing from code does not call the listener, so onRefresh is called directly
		// after the next scan's results are set.
		pull.setRefreshing(true);
		((DirectLink) shown(leader)).onRefresh();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		// The spinner stops once the new scan results reach the list.
		assertFalse(pull.isRefreshing());

		pick(list, 0);
		// CreateWifiInfo stores the SSID and key inside quotes, as the system expects them.
		WifiConfiguration added = wifiManager().getConfiguredNetworks().get(0);
		assertEquals("\"iTwinkle WiFi 01\"", added.SSID);
		assertEquals("\"20152015\"", added.preSharedKey);
		// addNetWork enables the network it just added, so the last enabled id matches.
		assertEquals(added.networkId, (int) shadowOf(wifiManager()).getLastEnabledNetwork().first);

		// Joining is faked by switching WifiInfo to the light and sending the supplicant
		// broadcast. idleFor then lets the app's delayed check run.
		connectTo("\"iTwinkle WiFi 01\"");
		app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		idleFor(3000);
		assertTrue(shown(leader) instanceof WifiLinkComplete);
		// The phone's address is stored with the leading slash that getConnIp writes.
		assertEquals("/" + PHONE, app().getIp());
		assertEquals(View.GONE, visibility(leader, R.id.include_top_reset));

		click(leader, R.id.complete_next);
		// Main's first screen is ControlTest's: only its start is checked here.
		Intent main = shadowOf(leader).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void directLinkTimesOutWithoutAConnection() throws Exception {
		connectTo("\"Home\"");
		DuctLeader leader = startApp();
		pick(directLink(leader), 0);
		// Nothing joins after the pick, so after ten seconds of looper time the timeout toast
		// appears and DirectLink stays shown.
		idleFor(10000);
		assertEquals(leader.getString(R.string.connect_time_out), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(leader) instanceof DirectLink);
	}

	@Test
	public void aboutOpensTheIntroductionWhosePagesPage() {
		DuctLeader leader = startApp();
		click(leader, R.id.include_top_about);
		About about = next(leader, About.class);
		about.findViewById(R.id.introduction).performClick();
		Introduction intro = next(about, Introduction.class);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		RadioGroup dots = (RadioGroup) intro.findViewById(R.id.radioGroup);
		// There are three pages, and each page change checks the matching dot.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertEquals(R.id.check2, dots.getCheckedRadioButtonId());
		pager.setCurrentItem(2);
		assertEquals(R.id.check3, dots.getCheckedRadioButtonId());
		intro.findViewById(R.id.introduction_ok).performClick();
		// Finishing is checked through isFinishing, since Robolectric does not destroy the
		// activity on its own.
		assertTrue(intro.isFinishing());
		about.findViewById(R.id.back).performClick();
		assertTrue(about.isFinishing());
	}

	private static void host(DuctLeader leader, Fragment f) {
		// Places a fragment straight into the content container, to test screens that DuctLeader
		// reaches in other ways.
		leader.getFragmentManager().beginTransaction().replace(R.id.duct_leader_content, f).commit();
		idle();
	}

	@Test
	public void wiFiLeaderAndLocalLinkReadyButtonsLeadOnInDuctLeader() throws Exception {
		connectTo("\"Home\"");
		DuctLeader leader = startApp();
		host(leader, new WiFiLeader());
		click(leader, R.id.leader_link_ok);
		assertTrue(shown(leader) instanceof DirectConnectionFragment);
		assertEquals(View.VISIBLE, visibility(leader, R.id.include_top_back));
		assertEquals(View.GONE, visibility(leader, R.id.include_top_about));

		host(leader, new LocalLinkReady());
		click(leader, R.id.state_on_direct_link);
		assertTrue(shown(leader) instanceof DirectConnectionFragment);

		// Both local-link buttons hand over to LocalLinkConnect, whose screen is LinkTest's: only the
		// hand-over is checked, and the looper is not run again to build that screen.
		host(leader, new LocalLinkReady());
		// The private flag that the hand-over sets is read by reflection. It is reset to false
		// before each button, so each click proves itself.
		Field front = DuctLeader.class.getDeclaredField("isLocalLinkFragmentFront");
		front.setAccessible(true);
		for (int id : new int[] { R.id.local_link_connect, R.id.state_on_local_link }) {
			leader.setIsLocalLinkFragmentFront(false);
			leader.findViewById(id).performClick();
			assertTrue(front.getBoolean(leader));
		}
		// The about button stays hidden after the hand-over to the local link.
		assertEquals(View.GONE, visibility(leader, R.id.include_top_about));
	}
}
