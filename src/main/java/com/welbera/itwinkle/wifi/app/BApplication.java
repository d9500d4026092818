/*
 * Keeps app-wide connection state: the current SSID, its password and base IP, the restored light
 * state and a bound WiFiService. onCreate reads the saved SSID first and then uses it to look up
 * the IP and password in the database. getService returns null until bind() has run and the system
 * has delivered onServiceConnected, which stores the service and calls initialize; a disconnect
 * clears it again. setFront keeps a running count of live activities, so the front flag stays true
 * while any activity is alive.
 */
package com.welbera.itwinkle.wifi.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class BApplication extends Application {

    private String ssid;
    private String password;
    private String mBaseIp = null;
    private WiFiService mWiFiService;
    private boolean isFront = false;
    private int frontCount;
    /**
     * When false, as set here, onCreate installs the crash handler.
     */
    private boolean DEBUG = false;
    private LightState mLightState;

    public static final int RECIEVE_POTR = 1281;
    /**
     * The FLAG and WIFI_SCAN codes below all take distinct values from 1 to 11.
     */
    public static final int FLAG_DIRECT = 2; //直连
    public static final int FLAG_LOCAL = 1; //以局域网连接成功
    public static final int FLAG_LOCAL_SCAN = 8;

    //多灯组网用
    public static final int FLAG_MULTY_TO_ORDER = 3;
    public static final int FLAG_MULTY_TO_SWITCH = 4;
    public static final int FLAG_MULTY_LOCAL_LINK = 5;
    public static final int FLAG_MULTY_DIRECT_LINK = 6;
    public static final int FLAG_ORDER_CONTINUE = 7;
    public static final int FLAG_MULTY_WRONG_PASSWORD = 9;

    //APlist统一管理用
    public static final int WIFI_SCAN_FINISH = 10;
    public static final int WIFI_SCAN_START = 11;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!DEBUG) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(getApplicationContext());
        }
        ssid = SharePreferenceUtil.getSSID(this)[0];
        // Both lookups use the SSID read just above, so they must follow it; the null checks
        // before logging allow for the SSID or IP being absent.
        mBaseIp = DBAdapter.getInstance(this).getIPBySsid(ssid);
        password = DBAdapter.getInstance(this).getPasswordBySSIS(ssid);

        // 从SharedPreferences中恢复全局灯光状态
        String json = SharePreferenceUtil.getLightState(this);
        // This fills the LightState singleton from the saved JSON, or with defaults when the
        // string is null, but only if no instance exists yet.
        mLightState = LightState.getInstance(json);

        if (ssid != null) {
            Log.d("sys111", ssid);
        }
        if (mBaseIp != null) {
            Log.d("sys111", mBaseIp);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void bind(){
        Intent service = new Intent(this,WiFiService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the connection arrives
        // asynchronously, so getService can still return null right after this call.
        bindService(service,mServiceConnection,BIND_AUTO_CREATE);
    }
    public void unbind(){
        // unbindService does not trigger onServiceDisconnected, so mWiFiService keeps its last
        // reference after this.
        unbindService(mServiceConnection);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIP(String ip) {
        this.mBaseIp = ip;
    }

    public String getIp() {
        return mBaseIp;
    }

    /**
     * Each activity reports true when created and false when destroyed; the app is in front while
     * any of them is alive.
     */
    public void setFront(boolean created) {
        // For example, two activities created gives a count of 2. One destroyed leaves 1, still
        // front. The second destroyed leaves 0, and the app is no longer front.
        frontCount += created ? 1 : -1;
        isFront = frontCount > 0;
    }

    public boolean getFront() {
        return isFront;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWiFiService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to WiFiService.LocalBind works because the binder comes from this app's own
            // service.
            mWiFiService = ((WiFiService.LocalBind)service).getService();
            mWiFiService.initialize();
        }
    };
    public WiFiService getService(){
        return mWiFiService;
    }
}
