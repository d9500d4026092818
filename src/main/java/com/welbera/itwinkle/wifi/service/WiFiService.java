package com.welbera.itwinkle.wifi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.MusicCommand;
import com.welbera.itwinkle.wifi.cmds.SendObject;
import com.welbera.itwinkle.wifi.fragments.ResetFragment;
import com.welbera.itwinkle.wifi.interfaces.IUDPReceive;
import com.welbera.itwinkle.wifi.reciever.WifiScanReceiver;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's WiFi (through WifiManager) and the commands to the light (through SendObject) for
 * the screens, which reach it through BApplication.getService().
 */
public class WiFiService extends Service {

	/**
	 * SSID of a light's own access point; numbered ones end in " NN".
	 */
	private static final String LIGHT_SSID = "iTwinkle WiFi";
	/**
	 * Password the light takes on its unnumbered access point.
	 */
	private static final String LIGHT_PWD = "2015";
	/**
	 * writeRay sends each line TIMES times, DELAY ms apart.
	 */
	private static final int TIMES = 5;
	private static final int DELAY = 200;

	private LocalBind iBind = new LocalBind();

	private WifiManager mWifiManager;

	private WifiScanReceiver mWifiScanReceiver;

	/**
	 * Networks added through addNetWork, which clear removes.
	 */
	private List<Integer> mNetIds = new ArrayList<Integer>();

	/**
	 * Sends in order, off the caller's thread, as Android allows no network on the main thread.
	 */
	private ExecutorService mSender = Executors.newSingleThreadExecutor();

	private Thread mWriteRayThread;

	@Override
	public void onCreate() {
		super.onCreate();
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return iBind;
	}

	@Override
	public void onDestroy() {
		stopWriteRayThread();
		if (mWifiScanReceiver != null) {
			unregisterReceiver(mWifiScanReceiver);
			mWifiScanReceiver = null;
		}
		mSender.shutdown();
		super.onDestroy();
	}

	/**
	 * Runs on every connect. The scan receiver is registered once, and keeps APList and LightList
	 * up to date. The light's replies are read as they come, for the receiver a screen watches
	 * with, so none waits in the socket for a later screen.
	 */
	public void initialize() {
		SendObject.getInstance().startWatch(null);
		if (mWifiScanReceiver == null) {
			mWifiScanReceiver = new WifiScanReceiver();
			registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}

	/**
	 * The handler gets message 10 (BApplication.WIFI_SCAN_FINISH) after each scan; null detaches it.
	 */
	public void setWifiScanReceiverHandler(Handler handler) {
		mWifiScanReceiver.setHandler(handler);
	}

	/**
	 * True when the WiFi switch is on.
	 */
	public boolean getWiFiStatus() {
		return mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	/**
	 * True when the phone is on a light's own access point, numbered or not.
	 */
	public boolean isiTwinkleWifiConnected() {
		return getConnectSSID().startsWith(LIGHT_SSID);
	}

	/**
	 * The current SSID without the quotes that WifiInfo puts around it.
	 */
	public String getConnectSSID() {
		return getCurrentWifiInfo().getSSID().replace("\"", "");
	}

	public WifiInfo getCurrentWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/**
	 * The results come to WifiScanReceiver.
	 */
	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	/**
	 * A configuration for the network: type 1 open, 2 WEP, 3 WPA/WPA2 with a passphrase.
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (type == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/**
	 * Adds the network and joins it, leaving the others.
	 */
	public void addNetWork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		mNetIds.add(netId);
		mWifiManager.enableNetwork(netId, true);
	}

	public void disConnectNetwork() {
		mWifiManager.disconnect();
	}

	/**
	 * Forgets the networks that addNetWork added.
	 */
	public void clear() {
		for (int netId : mNetIds) {
			mWifiManager.removeNetwork(netId);
		}
		mNetIds.clear();
	}

	/**
	 * 0: the gateway's address, 1: the phone's own, from the DHCP lease, as "/a.b.c.d" the way
	 * InetAddress.toString() writes it ("/0.0.0.0" without a lease). Null when WifiManager has
	 * no DHCP info.
	 */
	public String getConnIp(int which) {
		DhcpInfo info = mWifiManager.getDhcpInfo();
		if (info == null) {
			return null;
		}
		int ip = which == 0 ? info.gateway : info.ipAddress;
		// DhcpInfo holds the first octet in the lowest byte.
		return "/" + (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
	}

	/**
	 * The phone's own address, dotted, e.g. "192.168.1.120".
	 */
	public String getLocalIp() {
		String ip = getConnIp(1);
		return ip == null ? null : ip.substring(1);
	}

	/**
	 * Sends to the light: the gateway while on a light's own access point or when no address is
	 * stored, else the address BApplication holds (stored in DBAdapter for the saved SSID).
	 */
	public void write(String cmd) {
		String ip = ((BApplication) getApplication()).getIp();
		if (ip == null || ip.isEmpty() || isiTwinkleWifiConnected()) {
			ip = getConnIp(0);
		}
		send(ip, cmd);
	}

	/**
	 * With toGateway, sends to the gateway, the light whose access point the phone is on,
	 * whatever address is stored; else as write(String).
	 */
	public void write(String cmd, boolean toGateway) {
		if (toGateway) {
			send(getConnIp(0), cmd);
		} else {
			write(cmd);
		}
	}

	/**
	 * Sends a frame of byte values, taking each value's low byte, with the password the light
	 * expects: the fixed one on its unnumbered access point, the stored one elsewhere.
	 */
	public void write(short[] cmd) {
		short[] frame = new short[cmd.length];
		for (int i = 0; i < cmd.length; i++) {
			frame[i] = (short) (cmd[i] & 0xFF);
		}
		String pwd = getConnectSSID().equals(LIGHT_SSID) ? LIGHT_PWD : SharePreferenceUtil.getPwd(this);
		write(CMDObject.getCmd(frame, pwd));
	}

	private void send(final String ip, final String cmd) {
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				SendObject.getInstance().send(ip, cmd);
			}
		});
	}

	/**
	 * Nothing in the app sets the item type: every item plays as the default one.
	 */
	public MusicCommand.ItemType getItemType() {
		return MusicCommand.ItemType.Default;
	}

	/**
	 * Nothing in the app sets the style: it stays green.
	 */
	public MusicCommand.Style getStyle() {
		return MusicCommand.Style.GREEN;
	}

	/**
	 * Sends the lines one after another to the light whose access point the phone is on, each
	 * TIMES times, and after each a gap: 1 s, and 100 ms more per light above number 10 as the
	 * custom pattern sender spaces its frames. After each line the handler gets
	 * ResetFragment.MSG_TIME_ADD, after the last RESET_FINISH. The light's replies go to receive,
	 * which stops the sender on a "Password" reply through stopWriteRayThread.
	 */
	public synchronized void writeRay(final String[] cmds, final Handler handler, IUDPReceive receive, int num) {
		stopWriteRayThread();
		SendObject.getInstance().startWatch(receive);
		final String ip = getConnIp(0);
		final long gap = 1000 + (num > 10 ? (num - 10) * 100 : 0);
		mWriteRayThread = new Thread() {
			@Override
			public void run() {
				try {
					for (String cmd : cmds) {
						for (int i = 0; i < TIMES; i++) {
							SendObject.getInstance().send(ip, cmd);
							sleep(DELAY);
						}
						sleep(gap);
						if (isInterrupted()) return;
						handler.sendEmptyMessage(ResetFragment.MSG_TIME_ADD);
					}
					if (!isInterrupted()) {
						handler.sendEmptyMessage(ResetFragment.RESET_FINISH);
					}
				} catch (InterruptedException e) {
					// stopped: nothing more is sent or reported
				}
			}
		};
		mWriteRayThread.start();
	}

	public synchronized void stopWriteRayThread() {
		if (mWriteRayThread != null) {
			mWriteRayThread.interrupt();
			mWriteRayThread = null;
		}
	}

	/**
	 * Local binder: clients in this process get the service instance directly.
	 */
	public class LocalBind extends Binder {
		public WiFiService getService() {
			return WiFiService.this;
		}
	}

}
