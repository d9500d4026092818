package com.welbera.itwinkle.wifi;

import static com.welbera.itwinkle.wifi.AppTestSupport.ap;
import static com.welbera.itwinkle.wifi.AppTestSupport.app;
import static com.welbera.itwinkle.wifi.AppTestSupport.connectTo;
import static com.welbera.itwinkle.wifi.AppTestSupport.idle;
import static com.welbera.itwinkle.wifi.AppTestSupport.idleFor;
import static com.welbera.itwinkle.wifi.AppTestSupport.lightPassword;
import static com.welbera.itwinkle.wifi.AppTestSupport.scan;
import static com.welbera.itwinkle.wifi.AppTestSupport.startApp;
import static com.welbera.itwinkle.wifi.AppTestSupport.toInt;
import static com.welbera.itwinkle.wifi.AppTestSupport.waitFor;
import static com.welbera.itwinkle.wifi.AppTestSupport.wifiManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.bean.Light;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.bean.WiFiItem;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.fragments.BaseFragment;
import com.welbera.itwinkle.wifi.fragments.DirectConnectionFragment;
import com.welbera.itwinkle.wifi.fragments.LocalLinkConnect;
import com.welbera.itwinkle.wifi.fragments.LocalLinkReady;
import com.welbera.itwinkle.wifi.fragments.MultyLink;
import com.welbera.itwinkle.wifi.fragments.MultyLinkOrder;
import com.welbera.itwinkle.wifi.fragments.MultyLinkSwitch;
import com.welbera.itwinkle.wifi.fragments.MultyToDirectLink;
import com.welbera.itwinkle.wifi.fragments.ScanIp;
import com.welbera.itwinkle.wifi.fragments.WifiLinkComplete;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.ScanThread;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import light.LightStandIn;

/** Local link, the free-address scan and the multi-light link, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	private static final String HOME = "HomeNet";
	private WiFiService service;
	private LightStandIn light;
	private DuctLeader leader;

	@Before
	public void setUp() throws Exception {
		service = AppTestSupport.setUp();
		light = new LightStandIn(AppTestSupport.LIGHT);
	}

	@After
	public void tearDown() {
		AppTestSupport.tearDown();
		light.stop();
	}

	@Test
	public void localLinkAsksThePasswordJoinsTheHomeNetworkAndHandsOnToTheScan() throws Exception {
		ListView list = toLocalLink(R.id.local_link_connect);
		// the lights' own access point is left out of the home networks
		assertEquals(1, list.getAdapter().getCount());

		Dialog ask = pick(list);
		((EditText) ask.findViewById(R.id.password_input)).setText("");
		ask.findViewById(R.id.password_confirm).performClick();
		idleFor(12000); // the phone does not join with an empty key
		assertEquals(leader.getString(R.string.local_wifi_fail), ShadowToast.getTextOfLatestToast());
		assertNull(DBAdapter.getInstance(leader).getPasswordBySSIS(HOME));

		Dialog count = joinHome(list);
		assertEquals("secret123", DBAdapter.getInstance(leader).getPasswordBySSIS(HOME));
		assertEquals(Arrays.asList(HOME, "secret123"), Arrays.asList(SharePreferenceUtil.getSSID(leader)));
		assertTrue(SharePreferenceUtil.getLocalWifiOk(leader));
		count.findViewById(R.id.dialog_loacl_link_alert_view_ok).performClick();
		idle();
		// the start address comes from the phone's (.100 gives .150), in the form SendObject takes
		assertEquals("/127.0.0.150", app().getIp());
		assertTrue(current() instanceof ScanIp);
	}

	@Test
	public void theHopThroughLightOneWaitsForTheAddressWithoutHoldingTheScreenThenJudgesIt() throws Exception {
		ListView list = toLocalLink(R.id.local_link_connect);
		// a nearby network with the lights' prefix but no number is no light
		scan(ap(HOME), ap("iTwinkle WiFi 01"), ap("iTwinkle WiFi Guest"));
		hopThroughLightOne(list);
		address("0.0.0.0"); // light 01 is joined, but no address comes
		// were the wait held the looper, this would give the address after 3 s to end the test
		Thread unstick = new Thread(() -> {
			try { Thread.sleep(3000); address("127.0.0.120"); } catch (Exception e) { }
		});
		unstick.start();
		idleFor(3000);
		unstick.interrupt();
		assertTrue(!configured(HOME));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleFor(12000);
		waitFor(toast(R.string.invalid_ip));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// again, and the address comes: on to the home network, whose address is kept
		hopThroughLightOne(list);
		address("127.0.0.120");
		idleFor(3000);
		join(HOME);
		idleFor(2000);
		assertEquals("/127.0.0.120", app().getIp());
		assertTrue(current() instanceof WifiLinkComplete);
	}

	/** Picks the home network, gives its password and joins light 01 on the way. */
	private void hopThroughLightOne(ListView list) throws Exception {
		Dialog ask = pick(list);
		((EditText) ask.findViewById(R.id.password_input)).setText("secret123");
		ask.findViewById(R.id.password_confirm).performClick();
		idle();
		assertTrue(configured("iTwinkle WiFi 01"));
		join("iTwinkle WiFi 01");
	}

	/** The phone's own address on the network it is on, as DHCP gives it. */
	private static void address(String phone) throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = toInt(AppTestSupport.LIGHT);
		dhcp.ipAddress = toInt(phone);
		shadowOf(wifiManager()).setDhcpInfo(dhcp);
	}

	@Test
	public void addressScanShowsItsErrorWhenStoppedAndOnSuccessStoresTheStartAndGoesOn() throws Exception {
		ListView list = toLocalLink(R.id.local_link_connect);
		Dialog count = joinHome(list);
		count.findViewById(R.id.next).performClick();
		assertEquals("1 - 20", ((TextView) count.findViewById(R.id.text)).getText().toString());
		count.findViewById(R.id.dialog_loacl_link_alert_view_ok).performClick();
		idle();
		assertEquals(20, ((ProgressBar) leader.findViewById(R.id.fm_scan_progressBar)).getMax());
		idleFor(1000); // the scan starts
		leader.onBackPressed();
		waitFor(toast(R.string.error_ip_scan));

		// again, with the password now known; nothing answers on the loopback addresses
		scan(ap(HOME));
		list = (ListView) leader.findViewById(R.id.local_link_list);
		pick(list);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_loacl_link_alert_view_ok).performClick();
		idleFor(1000);
		waitFor(() -> current() instanceof MultyLink);
		assertEquals("/127.0.0.150", app().getIp());
		assertEquals(10, DBAdapter.getInstance(leader).getCountBySSID(HOME));
	}

	@Test
	public void multiLightLinkSetsTheFirstLightUpAndOrdersIt() throws Exception {
		connectTo(HOME);
		leader = startApp();
		leader.findViewById(R.id.leader_link_ok).performClick();
		idle();
		leader.findViewById(R.id.fm_direct_connection_code_multy_layout).performClick();
		idle();
		MultyLink link = toLightSetup(ap(HOME), ap("iTwinkle WiFi"));
		waitLong(() -> "IP set done".equals(text(R.id.step3)), 45);
		assertEquals("SSID iTwinkle WiFi 01 set done", text(R.id.step1));
		assertEquals(Arrays.asList("flash set WLAN0_SSID \"iTwinkle WiFi 01\"", "flash set WLAN0_WPA_PSK 20152015",
				"flash set REPEATER_SSID1 \"iTwinkle WiFi -1\"", "flash set WLAN0_VAP4_SSID \"iTwinkle WiFi -1\"",
				"flash set WLAN0_VAP4_WLAN_DISABLED 0", "flash set WLAN0_VAP4_ENCRYPT 4",
				"flash set WLAN0_VAP4_WPA_PSK \"20152015\"", "flash set IP_ADDR 192.168.1.1", "reboot"), lines());

		// the light reboots as "iTwinkle WiFi 01"; the phone joins it and the order screen shows it
		waitFor(() -> configured("iTwinkle WiFi 01"));
		join("iTwinkle WiFi 01");
		assertTrue(current() instanceof MultyLinkOrder);
		assertEquals("1", text(R.id.otherText));
		leader.findViewById(R.id._continue).performClick();
		idle();
		assertSame(link, current());
		assertEquals("02", text(R.id.text));
	}

	@Test
	public void aLaterLightChainsToTheOneBefore() throws Exception {
		toLightSetupFromHome(ap(HOME), ap("iTwinkle WiFi"), ap("iTwinkle WiFi 01"));
		// all sent, it goes to the order screen with no rejoin
		waitLong(() -> current() instanceof MultyLinkOrder, 60);
		assertEquals(Arrays.asList("flash set DHCP_CLIENT_START 127.0.0.200", "flash set DHCP_CLIENT_END 127.0.0.249",
				"flash set WLAN0_SSID \"iTwinkle WiFi 02\"", "flash set WLAN0_WPA_PSK 20152015",
				"flash set REPEATER_SSID1 \"iTwinkle WiFi 01\"", "flash set WLAN0_VAP4_SSID \"iTwinkle WiFi 01\"",
				"flash set WLAN0_VAP4_WLAN_DISABLED 0", "flash set WLAN0_VAP4_ENCRYPT 4",
				"flash set WLAN0_VAP4_WPA_PSK \"20152015\"", "flash set IP_ADDR 127.0.0.151", "reboot"), lines());
	}

	@Test
	public void aLightHoldingAnotherPasswordRefusesTheSettingsRetriedOnceThenFailed() throws Exception {
		lightPassword(light, "7777");
		joinHome(toLocalLink(R.id.state_on_local_link)).findViewById(R.id.dialog_loacl_link_alert_view_ok).performClick();
		idleFor(1000);
		waitFor(() -> current() instanceof MultyLink);
		// the stopped sending thread prints its trace to System.err first: holding that stream
		// lets the retry come before the thread has ended, and the retry must still be sent
		synchronized (System.err) {
			toLightSetup(ap(HOME), ap("iTwinkle WiFi"));
			waitLong(() -> ShadowToast.showedToast(leader.getString(R.string.code_retry)), 15);
		}
		waitLong(toast(R.string.code_fail), 15);
		assertTrue(ShadowToast.showedToast(leader.getString(R.string.code_retry)));
		assertTrue(current() instanceof LocalLinkConnect);
		assertNull(app().getIp());
		assertEquals("7777", light.getPassword());
		assertEquals(Collections.emptyList(), light.getSettings());
	}

	@Test
	public void startAddressFollowsThePhonesAndPlusIpAddsToTheLastPart() throws Exception {
		connectTo(HOME);
		leader = startApp();
		leader.findViewById(R.id.leader_link_ok).performClick();
		idle();
		Fragment f = current();
		assertTrue(f instanceof DirectConnectionFragment);
		Method start = BaseFragment.class.getDeclaredMethod("getStartIp");
		Method plus = BaseFragment.class.getDeclaredMethod("plusIP", String.class, int.class);
		start.setAccessible(true);
		plus.setAccessible(true);
		String[][] cases = { { "127.0.0.20", "127.0.0.110" }, { "127.0.0.100", "127.0.0.150" },
				{ "127.0.0.199", "127.0.0.150" }, { "127.0.0.230", "127.0.0.50" } };
		for (String[] c : cases) {
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.gateway = toInt(AppTestSupport.LIGHT);
			dhcp.ipAddress = toInt(c[0]);
			shadowOf(wifiManager()).setDhcpInfo(dhcp);
			assertEquals(c[0], c[1], start.invoke(f));
		}
		assertEquals("127.0.0.159", plus.invoke(f, "127.0.0.150", 9));
	}

	@Test
	public void scanThreadNeedsARunOfMissesAndStopsAtTheBroadcastAddress() {
		final List<String> seen = new ArrayList<String>();
		ScanThread.Scan scan = new ScanThread.Scan() {
			public void success(String ip) { seen.add("success " + ip); }
			public void fail() { seen.add("fail"); }
			public void progress(int p) { seen.add("" + p); }
		};
		LightList.getInstance().clearList();
		// nothing listens on port 139 of these loopback addresses; the start is rounded to tens
		new ScanThread(3, "127.0.0.157", scan).run();
		assertEquals(Arrays.asList("1", "2", "3", "success 127.0.0.150"), seen);

		seen.clear();
		for (int i = 1; i <= 5; i++) {
			LightList.getInstance().addLight(new Light(i, "iTwinkle WiFi 0" + i, "b" + i));
		}
		new ScanThread(3, "127.0.0.250", scan).run(); // 250 + 5 lights in use = the broadcast address
		assertEquals(Arrays.asList("fail"), seen);
		LightList.getInstance().clearList();
	}

	@Test
	public void multyLinkSwitchAndMultyToDirectLinkWorkWhenHosted() throws Exception {
		connectTo(HOME);
		leader = startApp();
		Bundle bundle = lightThreeFound();

		MultyLinkSwitch choose = new MultyLinkSwitch();
		choose.setArguments(bundle);
		host(choose);
		leader.findViewById(R.id.multy_link_switch_local_link).performClick();
		leader.findViewById(R.id.multy_link_switch_direct_link).performClick();
		idle();
		assertSame(choose, current()); // DuctLeader takes flags 5 and 6 nowhere

		service.addNetWork(service.CreateWifiInfo("Earlier", "20152015", 3));
		MultyToDirectLink direct = new MultyToDirectLink();
		direct.setArguments(bundle);
		host(direct);
		// the networks added before are forgotten and the first light's access point is joined
		assertTrue(configured("iTwinkle WiFi 03"));
		assertTrue(!configured("Earlier"));
		int receivers = shadowOf(app()).getRegisteredReceivers().size();
		join("iTwinkle WiFi 03");
		assertEquals(receivers - 1, shadowOf(app()).getRegisteredReceivers().size());
	}

	/** The "data" argument the link screens take: one light found, "iTwinkle WiFi 03". */
	private static Bundle lightThreeFound() {
		LinkedList<WiFiItem> items = new LinkedList<WiFiItem>();
		WiFiItem item = new WiFiItem();
		item.mSSID = "iTwinkle WiFi 03";
		items.add(item);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", items);
		return bundle;
	}

	@Test
	public void orderScreenFinishJoinsLightOneWhenNoHomeNetworkIsSaved() throws Exception {
		connectTo(HOME);
		leader = startApp();
		Bundle bundle = new Bundle();
		bundle.putInt("index", 3);
		MultyLinkOrder order = new MultyLinkOrder();
		order.setArguments(bundle);
		host(order);
		assertEquals("3", text(R.id.otherText));

		// the saved home network is empty: Finish joins light 01 and the link completes
		leader.findViewById(R.id._finish).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		join("iTwinkle WiFi 01");
		assertTrue(current() instanceof WifiLinkComplete);
	}

	@Test
	public void linkScreensLeftEarlyReleaseTheirReceiverAndCloseWithNoService() throws Exception {
		connectTo(HOME);
		leader = startApp();
		Bundle bundle = lightThreeFound();
		int receivers = shadowOf(app()).getRegisteredReceivers().size();
		MultyToDirectLink direct = new MultyToDirectLink();
		direct.setArguments(bundle);
		host(direct);
		host(new LocalLinkReady()); // left before the light is joined
		assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());

		// the service goes away; MultyLink opens without it and is left
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(true);
		app().unbind();
		host(new MultyLink());
		host(new LocalLinkReady());
		assertTrue(current() instanceof LocalLinkReady);
	}

	// ---- the phone's side

	/** From the app's start: LocalLinkReady hosted in DuctLeader, its button, then a scan. */
	private ListView toLocalLink(int button) throws Exception {
		connectTo("Cafe");
		leader = startApp();
		host(new LocalLinkReady());
		leader.findViewById(button).performClick();
		idle();
		assertTrue(current() instanceof LocalLinkConnect);
		scan(ap(HOME), ap("iTwinkle WiFi"));
		return (ListView) leader.findViewById(R.id.local_link_list);
	}

	/** Picks the home network, gives its password, joins it; returns the light-count dialog. */
	private Dialog joinHome(ListView list) throws Exception {
		Dialog ask = pick(list);
		((EditText) ask.findViewById(R.id.password_input)).setText("secret123");
		ask.findViewById(R.id.password_confirm).performClick();
		idle();
		join(HOME);
		idleFor(2000);
		return ShadowDialog.getLatestDialog();
	}

	private Dialog pick(ListView list) {
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** MultyLink scans, joins the unset light's access point, and OK starts its settings. */
	private MultyLink toLightSetup(android.net.wifi.ScanResult... aps) throws Exception {
		MultyLink link = (MultyLink) current();
		scan(aps); // what the phone finds when MultyLink starts its scan
		idleFor(1000);
		idle();
		assertTrue(configured("iTwinkle WiFi"));
		join("iTwinkle WiFi");
		pass(1000); // the light flashes red
		leader.findViewById(R.id.ok).performClick();
		pass(3000); // the password and the colour are sent before the settings
		return link;
	}

	/** The home network joined through the local link, then MultyLink as in toLightSetup. */
	private void toLightSetupFromHome(android.net.wifi.ScanResult... aps) throws Exception {
		ListView list = toLocalLink(R.id.state_on_local_link);
		joinHome(list).findViewById(R.id.dialog_loacl_link_alert_view_ok).performClick();
		idleFor(1000);
		waitFor(() -> current() instanceof MultyLink);
		toLightSetup(aps);
	}

	/** The phone is on ssid, and the system says so. */
	private void join(String ssid) throws Exception {
		connectTo(ssid);
		app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(state);
		idle();
	}

	private boolean configured(String ssid) {
		for (WifiConfiguration c : wifiManager().getConfiguredNetworks()) {
			if (c.SSID.equals("\"" + ssid + "\"")) return true;
		}
		return false;
	}

	private List<String> lines() {
		return new ArrayList<String>(new LinkedHashSet<String>(light.getSettings()));
	}

	private void host(Fragment f) {
		leader.getFragmentManager().beginTransaction().replace(R.id.duct_leader_content, f).commit();
		idle();
	}

	private Fragment current() {
		return leader.getFragmentManager().findFragmentById(R.id.duct_leader_content);
	}

	private String text(int id) {
		return ((TextView) leader.findViewById(id)).getText().toString();
	}

	private Callable<Boolean> toast(final int id) {
		return () -> leader.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Lets ms pass on the app's clock and the real one together, for its timers and threads. */
	private static void pass(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			idleFor(100);
			Thread.sleep(100);
		}
	}

	/** As waitFor, for the settings thread's real pauses (about 3 s a line). */
	private static void waitLong(Callable<Boolean> cond, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			idle();
			Thread.sleep(50);
		}
	}
}
