package com.welbera.itwinkle.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.SendObject;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.CustomPatternCMDThread;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import light.LightStandIn;

/**
 * The phone's side of the app's jobs under Robolectric: the system's binding of the app's own
 * WiFiService, the WiFi that WifiManager reports, and the way in through the launcher screen.
 */
public final class AppTestSupport {

	/** Where the light stand-in listens; the phone reaches it as its gateway. */
	public static final String LIGHT = "127.0.0.2";
	/** The phone's own address on that network, also on loopback. */
	public static final String PHONE = "127.0.0.100";

	private AppTestSupport() {
	}

	public static BApplication app() {
		return (BApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Clears the app's process-wide singletons, which outlive one test's Application, and hands
	 * the system's service binding the app's own WiFiService.
	 */
	public static WiFiService setUp() throws Exception {
		for (Object[] f : new Object[][] { { APList.class, "mInstance" },
				{ DBAdapter.class, "mAdapter" }, { CustomPatternCMDThread.class, "customPatternCMDThread" } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		SendObject.getInstance().release();
		LightState.release();
		LightState.getInstance(null);
		WiFiService service = Robolectric.setupService(WiFiService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WiFiService.class),
				service.onBind(null));
		return service;
	}

	public static void tearDown() {
		SendObject.getInstance().release();
	}

	public static WifiManager wifiManager() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** WiFi on and joined to ssid, whose gateway is the light stand-in. */
	public static void connectTo(String ssid) throws Exception {
		wifiManager().setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName(PHONE));
		shadowOf(wifiManager()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = toInt(LIGHT);
		dhcp.ipAddress = toInt(PHONE);
		shadowOf(wifiManager()).setDhcpInfo(dhcp);
	}

	/** An address as DhcpInfo holds it: the first byte lowest. */
	public static int toInt(String address) throws Exception {
		byte[] b = InetAddress.getByName(address).getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	public static ScanResult ap(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = "00:00:00:00:00:" + String.format("%02x", ssid.hashCode() & 0xff);
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		r.level = -50;
		r.frequency = 2412;
		return r;
	}

	/** The scan finds these access points, and the system says so. */
	public static void scan(ScanResult... results) {
		shadowOf(wifiManager()).setScanResults(Arrays.asList(results));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until cond holds, for work that other threads post back. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			idle();
			Thread.sleep(20);
		}
	}

	/** Sets the light's password from 2015, as the app's password-change frame does. */
	public static void lightPassword(final LightStandIn light, final String pwd) throws Exception {
		SendObject.getInstance().send("/" + LIGHT, CMDObject.getCmd("2015", pwd, ""));
		waitFor(() -> light.getPassword().equals(pwd));
	}

	/** The activity that from started last, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the app from its launcher screen as a returning user: the splash, then DuctLeader. */
	public static DuctLeader startApp() {
		SharePreferenceUtil.firstRunApp(app());
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		idleFor(1000);
		return next(welcome, DuctLeader.class);
	}
}
