/*
 * Lists nearby Wi-Fi networks from a scan and walks the phone through joining one of them, going
 * by way of the fixed "01" access point first when it was seen in the scan. Scan results arrive
 * through LocalLinkConnectHandler, which filters them into mLocalWifiList for the list adapter; a
 * tap or a context-menu choice leads to LinkWifi, which registers the supplicant-state receiver
 * and arms a 12 second timeout. The receiver's onConnect callback, gated by mConnectStatus, routes
 * either to oniTwinkleWiFi01Connected, which polls for a usable address and then links on to the
 * chosen network, or to onLocalSSIDConnected, which saves the credentials and address.
 * onLocalWifiConnectedRunnable then ends the flow by reporting success to the host or by opening
 * the count dialog built in showAlert. The fields ssid, password, ip and isAddLights carry one
 * attempt across these callbacks and are cleared in onDestroyView.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.LocalLinkListAdapter;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.reciever.WiFiStateChangeDetailReceiver;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own item-click, long-click, refresh and connect listener, so every callback reads
 * and writes the fields below, all on the handler created in init.
 */
public class LocalLinkConnect extends BaseFragment implements AdapterView.OnItemClickListener,
        WiFiStateChangeDetailReceiver.IConnect,
        AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private BaseAdapter mAdapter;
    /**
     * Filtered copy of the scan list that backs the adapter; positions from clicks index straight
     * into it, so it must match what the adapter shows.
     */
    private List<ScanResult> mLocalWifiList;
    private ListView mLocalLinkList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout localLink;
    private LinearLayout directLink;

    private LocalLinkConnectHandler mHandler;
    private WiFiStateChangeDetailReceiver mReceiver;
    private APList apList;
    private WiFiService service;
    /**
     * ssid and password name the network the user finally wants, never the 01 hop; ip holds the
     * address read while on the 01 network, in the "/a.b.c.d" form it is compared against.
     */
    private String ssid;
    private String password;
    private String ip;
    /**
     * Set by the Add New Lights menu item; it makes the 01 poll load the saved password and sends
     * the finished flow to the add-mode count dialog, after which it is cleared.
     */
    private boolean isAddLights;
    /**
     * Becomes true once the poll sees the phone on the 01 network, so a late supplicant event
     * still naming 01 while LinkWifi moves on to the target does not restart the 01 flow.
     */
    private boolean isITwinkleWiFi01Connected;
    /**
     * Bounds for value in the count dialog: range mode steps from 10 to 100 in tens, add mode from
     * 1 to 100 in ones, its floor being MIN_VALUE / 10 = 1.
     */
    private static final int MAX_VALUE = 100;
    private static final int MIN_VALUE = 10;
    private int value = MIN_VALUE;
    /**
     * Guards registerReceiver and unRegister so the receiver is registered at most once and never
     * unregistered twice.
     */
    private boolean isRegistered = false;

    /**
     * Only CONNECTING lets onConnect act; the other states make supplicant events be ignored until
     * LinkWifi starts a new attempt.
     */
    private ConnectStatus mConnectStatus = ConnectStatus.IDLE;

    /**
     * Reset button in the activity's top bar, looked up through the activity rather than the
     * inflated view; hidden while dialogs or the add flow run.
     */
    private ImageView mReset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The receiver calls back onConnect; it is only registered later, by LinkWifi.
        mReceiver = new WiFiStateChangeDetailReceiver(this);
        mBack.setImageResource(R.drawable.menu_bar_back);
        mReset = (ImageView) mActivity.findViewById(R.id.include_top_reset);
        view = inflater.inflate(R.layout.fm_local_link_connect, container, false);
        // Views must be bound before init, since the scan handler it installs drives the refresh
        // layout, the list and the link buttons.
        findViews();
        init();
        return view;
    }

    private void findViews() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.local_link_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(Color.rgb(25, 124, 194));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mLocalLinkList = (ListView) view.findViewById(R.id.local_link_list);

        localLink = (LinearLayout) view.findViewById(R.id.state_on_local_link);
        directLink = (LinearLayout) view.findViewById(R.id.state_on_direct_link);
        // Both link buttons go to the base fragment's shared click handler; enableWidgets also
        // makes them unclickable during scans.
        localLink.setOnClickListener(mOnActHandleListener);
        directLink.setOnClickListener(mOnActHandleListener);
        ((ImageView) view.findViewById(R.id.state_on_local_link_image))
                .setImageResource(R.drawable.leader_local_link_reverse);

        mLocalLinkList.setOnItemClickListener(this);
        mLocalLinkList.setOnItemLongClickListener(this);
    }

    private void init() {
        apList = APList.getInstance();
        mHandler = new LocalLinkConnectHandler();
        service = mApplication.getService();
        // Routes the service's scan-start and scan-finish messages to this fragment's handler
        // until onDestroyView detaches it.
        service.setWifiScanReceiverHandler(mHandler);
        service.startScan();
        // Posts a start message locally so the spinner shows and the widgets lock at once.
        mHandler.sendEmptyMessage(BApplication.WIFI_SCAN_START);
        // Tells the host this list is in front; onDestroyView undoes it.
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).setIsLocalLinkFragmentFront(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a scan is refreshing, when the list may be about to be rebuilt.
        if (mSwipeRefreshLayout.isRefreshing()) return;
        if (parent == mLocalLinkList) {
            ScanResult result = mLocalWifiList.get(position);
            if (mApplication != null) {
                WiFiService service = mApplication.getService();
                if (service != null) {
                    // A saved password lets the connect start right away; null or empty falls
                    // through to the password dialog.
                    String password = DBAdapter.getInstance(mActivity).getPasswordBySSIS(
                            result.SSID);
                    if (password != null && !password.isEmpty()) {
                        ssid = result.SSID;
                        this.password = password;
                        Log.d("sys111", "click ssid = " + ssid);
                        // When the 01 access point was in the scan, the phone joins it first and
                        // only then the chosen network; the target ssid and password are stored
                        // above so the later steps can find them.
                        if (APList.getInstance().isITwinkleWiFi01Exit()) {
                            // Already on 01: skip the connect and go straight to the address poll.
                            if (checkCurrentSSID("iTwinkle WiFi 01")) {
                                oniTwinkleWiFi01Connected();
                            } else {
                                service.disConnectNetwork();
                                LinkWifi("iTwinkle WiFi 01", "20152015");
                                Log.d("sys111", "link to " + "iTwinkle WiFi 01");
                            }
                        } else {
                            // Already on the target network: finish at once, with no delay before
                            // the result runnable.
                            if (checkCurrentSSID(ssid)) {
                                onLocalSSIDConnected(false);
                            } else {
                                service.disConnectNetwork();
                                LinkWifi(ssid, password);
                                Log.d("sys111", "link to " + ssid);
                            }
                        }
                    } else {
                        alert(result.SSID);
                    }
                }
            }
        }

    }

    private boolean checkCurrentSSID(String ssid) {
        // WifiInfo.getSSID wraps a readable SSID in double quotes, so they are stripped before
        // comparing; a reported "HomeNet" with its quotes becomes HomeNet.
        String currentSSID = service.getCurrentWifiInfo().getSSID().replace("\"", "");
        Log.d("sys111", "currentSSID = " + currentSSID);
        return (currentSSID.equals(ssid));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembers which row was pressed; the menu built below and onContextItemSelected both
        // read this field.
        ssid = mLocalWifiList.get(position).SSID;
        // The listener is replaced on each long press so the menu it builds reflects the row just
        // pressed.
        mLocalLinkList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, 0, 0, "Forget Network");
                String ip = DBAdapter.getInstance(mActivity).getIPBySsid(ssid);
                Log.d("sys111", "IP in DB = " + ip);
                // Add New Lights is offered only for a network with a stored address, only while
                // the 01 access point is in the scan, and never for the 01 network itself.
                if (ip != null && (!ip.isEmpty()) && APList.getInstance().isITwinkleWiFi01Exit()) {
                    if (!ssid.equals("iTwinkle WiFi 01")) {
                        menu.add(0, 1, 1, "Add New Lights");
                    }
                }
            }
        });

        // Returning false leaves the long press unconsumed, so the list goes on to show the
        // context menu.
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu choices are dropped while scanning, as taps are.
        if (mSwipeRefreshLayout.isRefreshing()) return false;
        switch (item.getItemId()) {
            // Forget clears the saved network from preferences, the database and the application's
            // current ssid, password and address; a null or empty ssid does nothing.
            case 0:
                if (ssid != null && !ssid.isEmpty()) {
                    Log.d("sys111", "delete : " + ssid);
                    SharePreferenceUtil.removeSSID(mActivity);
                    DBAdapter.getInstance(mActivity).deleteSSID(ssid);
                    SharePreferenceUtil.setLocalWifiOk(mActivity, false);
                    mApplication.setSsid(null);
                    mApplication.setPassword(null);
                    mApplication.setIP(null);
                    Log.d("sys111", "local ssid set null");
                }
                break;

            // Add lights does not set password here; the 01 poll loads it from the database
            // because isAddLights is true.
            case 1:
                mReset.setVisibility(View.INVISIBLE);
                isAddLights = true;
                if (checkCurrentSSID("iTwinkle WiFi 01")) {
                    oniTwinkleWiFi01Connected();
                } else {
                    String targetSSID = "iTwinkle WiFi 01";
                    String password = "20152015";
                    // LinkWifi disconnects the current network itself before adding the 01 one.
                    LinkWifi(targetSSID, password);
                    Log.d("sys111", "Link to " + targetSSID);
                }
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for a password for a network with none saved; the dialog cannot be cancelled by back,
     * and back and reset stay hidden until either button closes it.
     */
    private void alert(final String ssid) {
        mReset.setVisibility(View.INVISIBLE);
        mBack.setVisibility(View.INVISIBLE);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog);
        View view = View.inflate(mActivity, R.layout.dialog_wifi_alert_view, null);
        dialog.setCancelable(false);
        dialog.getWindow().setContentView(view);
        dialog.show();

        final EditText input = (EditText) view.findViewById(R.id.password_input);
        ImageView cancel = (ImageView) view.findViewById(R.id.password_cancel);
        ImageView confirm = (ImageView) view.findViewById(R.id.password_confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mReset.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.VISIBLE);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The typed password is not checked or saved here; saveLocalData stores it only
                // after the connection succeeds, and only if non-empty.
                String password = input.getText().toString();
                LocalLinkConnect.this.ssid = ssid;
                LocalLinkConnect.this.password = password;
                mReset.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.VISIBLE);
                // Same route as a tap with a saved password: through 01 when it was seen,
                // otherwise straight to the network.
                if (APList.getInstance().isITwinkleWiFi01Exit()) {
                    LinkWifi("iTwinkle WiFi 01", "20152015");
                    Log.d("sys111", "link to " + "iTwinkle WiFi 01");
                } else {
                    LinkWifi(ssid, password);
                    Log.d("sys111", "link to " + ssid);
                }

            }
        });
    }

    /**
     * Starts one connect attempt: listen for supplicant changes, drop the current network, add the
     * new one, arm the 12 second timeout and show the host's progress dialog.
     */
    private void LinkWifi(String ssid, String password) {
        if (mApplication != null) {
            // Registration happens only when not already registered, so on the second hop from the
            // 01 poll the caller refreshes the receiver's SSID itself.
            registerReceiver(ssid);
            WiFiService service = mApplication.getService();
            if (service != null) {
                service.disConnectNetwork();
                service.addNetWork(service.CreateWifiInfo(ssid, password, 3));
                // Each call posts another timeout; the success paths cancel them with
                // removeCallbacks, which drops every pending copy of that runnable.
                mHandler.postDelayed(connectTimeoutRunnable, 12 * 1000);
                mConnectStatus = ConnectStatus.CONNECTING;
                showProgress();
                Log.d("sys111", "showProgress...");
            }
        }

    }

    /**
     * Runs after the final network is joined: the range count dialog when no 01 access point was
     * seen, a failure toast when the network has no stored address, the add count dialog in the
     * add flow, or the host's success callback otherwise.
     */
    private Runnable onLocalWifiConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity instanceof DuctLeader) {
                ((DuctLeader) mActivity).cancelDialog();
            }
            if (!APList.getInstance().isITwinkleWiFi01Exit()) {
                mReset.setVisibility(View.INVISIBLE);
                showAlert(false);
                Log.d("sys111", "local network has not exist yet,should create it.");
            } else {
                String saveIp = DBAdapter.getInstance(mActivity).getIPBySsid(ssid);
                if (!APList.getInstance().isITwinkleWiFi01Exit() || saveIp == null
                        || saveIp.isEmpty()) {
                    Toast.makeText(mActivity, R.string.code_fail, Toast.LENGTH_SHORT).show();
                } else {
                    // In the add flow the count dialog opens in add mode; the flag is cleared so a
                    // later connect reports success instead.
                    if (isAddLights) {
                        isAddLights = false;
                        showAlert(true);
                    } else {
                        if (mActivity instanceof DuctLeader) {
                            ((DuctLeader) mActivity).onSuccess();
                        }
                        Log.d("sys111", "local network has already exist" + " ssid = " + ssid
                                + "ip = " + saveIp);
                    }

                }
            }
            // Clears every pending post on the handler, including any timeout and queued scan
            // messages, then ends the attempt.
            mHandler.removeCallbacksAndMessages(null);
            mConnectStatus = ConnectStatus.IDLE;
        }
    };

    private void showProgress() {
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).showDialog(null, Gravity.CENTER);
        }
    }

    /**
     * Fires 12 seconds after LinkWifi, or when the 01 poll gives up, unless a success path removed
     * it; it resets the attempt and tells the user the connect failed.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mConnectStatus = ConnectStatus.IDLE;
            mReset.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
            isITwinkleWiFi01Connected = false;
            unRegister();
            if (mActivity instanceof DuctLeader) {
                ((DuctLeader) mActivity).cancelDialog();
            }
            Toast.makeText(mActivity, R.string.local_wifi_fail, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Receives the service's scan messages on the UI thread; a finish message rebuilds the list in
     * place so the adapter keeps the same data object.
     */
    private class LocalLinkConnectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BApplication.WIFI_SCAN_START:
                    // Only the first start message locks the widgets; repeated starts while
                    // spinning change nothing.
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(true);
                        enableWidgets(false);
                    }
                    break;

                case BApplication.WIFI_SCAN_FINISH:
                    Log.d("sys111", "WIFI_SCAN_FINISH");
                    mSwipeRefreshLayout.setRefreshing(false);
                    enableWidgets(true);
                    if (mLocalWifiList == null) {
                        mLocalWifiList = new ArrayList<ScanResult>();
                    } else {
                        // Cleared rather than replaced, so the list the adapter was given stays
                        // the same object.
                        mLocalWifiList.clear();
                    }
                    for (ScanResult result : apList.getAPList()) {
                        // Networks whose SSID contains the tested prefix are hidden, except the
                        // exact 01 name; an SSID with that prefix ending in 02 is dropped, while
                        // any SSID without the prefix is kept.
                        if (!result.SSID.contains("iTwinkle WiFi")) {
                            mLocalWifiList.add(result);
                        } else if(result.SSID.equals("iTwinkle WiFi 01")){
                            mLocalWifiList.add(result);
                        }
                    }

                    if (mAdapter == null) {
                        mAdapter = new LocalLinkListAdapter(mActivity, mLocalWifiList);
                    } else {
                        ((LocalLinkListAdapter) mAdapter).setData(mLocalWifiList);
                        mAdapter.notifyDataSetChanged();
                    }

                    // Attached only once; later finishes refresh through setData and
                    // notifyDataSetChanged.
                    if (mLocalLinkList.getAdapter() == null) {
                        mLocalLinkList.setAdapter(mAdapter);
                    }
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        value = MIN_VALUE;
        // Unregister before dropping the reference, since only this field can unregister the
        // receiver.
        unRegister();
        mReceiver = null;
        if (service != null) {
            // Stops the service from sending scan messages to this fragment's handler.
            service.setWifiScanReceiverHandler(null);
        }
        mHandler.removeCallbacks(connectTimeoutRunnable);
        // Also drops the 01 poll, the result runnable and queued scan messages, so none of them
        // touch views after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        mConnectStatus = ConnectStatus.IDLE;
        ssid = null;
        password = null;
        ip = null;
        isITwinkleWiFi01Connected = false;
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).setIsLocalLinkFragmentFront(false);
        }
    }

    private void registerReceiver(String ssid) {
        // The SSID is given to the receiver only on first registration; a second call while
        // registered leaves it as it was.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mReceiver.setSSID(ssid);
            mActivity.registerReceiver(mReceiver, filter);
            isRegistered = true;
        }
    }

    private void unRegister() {
        if (isRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            isRegistered = false;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe already shows the spinner, so only the scan and the widget lock are needed
        // here; WIFI_SCAN_FINISH unlocks them.
        if (service != null) {
            service.startScan();
        }
        enableWidgets(false);
    }

    /**
     * Locks navigation and the two link buttons while a scan runs, so the view isn't left
     * mid-update.
     */
    private void enableWidgets(boolean enable) {
        mReset.setClickable(enable);
        mBack.setClickable(enable);
        directLink.setClickable(enable);
        localLink.setClickable(enable);
    }

    @Override
    public void onConnect() {
        // Only events during a CONNECTING attempt are handled, and each path below leaves
        // CONNECTING at once, so repeated events are ignored.
        if (mConnectStatus == ConnectStatus.CONNECTING) {
            if (service != null) {
                WifiInfo info = service.getCurrentWifiInfo();
                String current_ssid = info.getSSID().replace("\"", "");
                // An empty SSID is ignored and a later event can still match.
                if (current_ssid != null && !current_ssid.isEmpty()) {
                    // The 01 hop is recognised by name; matching the target ssid ends the attempt.
                    if (current_ssid.equals("iTwinkle WiFi 01") && !isITwinkleWiFi01Connected) {
                        oniTwinkleWiFi01Connected();
                    } else if (current_ssid.equals(ssid)) {
                        onLocalSSIDConnected(true);
                    }
                }
            }

        }
    }

    /**
     * Handles arrival on the 01 access point: the ordinary timeout is cancelled and the poll
     * below, starting 3 seconds later, takes over its role.
     */
    private void oniTwinkleWiFi01Connected() {
        mConnectStatus = ConnectStatus.CONNECTED_01;
        mHandler.removeCallbacks(connectTimeoutRunnable);
        showProgress();
        mHandler.postDelayed(new Runnable() {
            // Each wait below runs this again half a second later, not spinning on the handler's
            // thread, for at most the 12 second connect limit in all.
            private int polls = 0;

            @Override
            public void run() {
                // Wait until the phone reports being on the "01" access point; if it never does,
                // the connect timeout ends the attempt.
                String currentSSID = service.getCurrentWifiInfo().getSSID();
                if (!currentSSID.contains("01")) {
                    // polls is shared with the address wait below, so time spent here shortens
                    // that wait.
                    mHandler.postDelayed(++polls < 24 ? this : connectTimeoutRunnable, 500);
                    return;
                }
                isITwinkleWiFi01Connected = true;
                // Poll the connection address until its last octet is usable; at the limit the
                // checks below judge the address there is.
                int last_ip_num = 0;
                ip = service.getConnIp(1);
                String last_ip = ip == null ? "" : ip.substring(ip.lastIndexOf(".") + 1);
                try {
                    last_ip_num = Integer.parseInt(last_ip);
                } catch (Exception e) {
                }
                // Octets below 50 or exactly 100 keep the poll going: 73 passes, while 7 and 100
                // wait, until the shared 24 tries run out.
                if ((last_ip_num < 50 || last_ip_num == 100) && ++polls < 24) {
                    mHandler.postDelayed(this, 500);
                    return;
                }

                Log.d("sys111", "ip = " + ip);
                // An address beginning /0 abandons the attempt here; the timeout was already
                // removed, so nothing else ends it.
                if (ip != null && ip.startsWith("/0")) {
                    isITwinkleWiFi01Connected = false;
                    Toast.makeText(mActivity, R.string.invalid_ip, Toast.LENGTH_SHORT).show();
                    if (mActivity instanceof DuctLeader) {
                        ((DuctLeader) mActivity).cancelDialog();
                    }
                    unRegister();
                } else {
                    // An address outside the five listed ones lets the phone move on from 01 to
                    // the stored target network.
                    if (ip != null && !ip.equals("/192.168.1.1") && !ip.equals("/192.168.1.2")
                            && !ip.equals("/192.168.1.3") && !ip.equals("/192.168.1.4")
                            && !ip.equals("/192.168.1.5")) {
                        Log.d("sys111", "link to local wifi..." + ssid);
                        // Sets the target SSID on the receiver directly, because registerReceiver
                        // will not while it is still registered.
                        mReceiver.setSSID(ssid);
                        if (isAddLights) {
                            password = DBAdapter.getInstance(mActivity).getPasswordBySSIS(ssid);
                        }
                        // LinkWifi sets CONNECTING again, so the next supplicant event naming the
                        // target reaches onLocalSSIDConnected.
                        LinkWifi(ssid, password);
                    } else {
                        // One of the five listed addresses: clear the stored address for this
                        // network and the local flag, and reset the add flow.
                        if (mActivity instanceof DuctLeader) {
                            ((DuctLeader) mActivity).cancelDialog();
                        }
                        mReset.setVisibility(View.VISIBLE);
                        Toast.makeText(mActivity, R.string.not_in_local_link_mode,
                                Toast.LENGTH_LONG).show();
                        mApplication.setIP(null);
                        SharePreferenceUtil.setLocalWifiOk(mActivity, false);
                        DBAdapter.getInstance(mActivity).updateIP(ssid, "");
                        isAddLights = false;
                        isITwinkleWiFi01Connected = false;
                    }

                }
            }
        }, 3000);

    }

    /**
     * Ends an attempt on the target network: the timeout is cancelled, the credentials and any
     * usable address are saved, and the result runnable is posted 2 seconds later when reached
     * through a supplicant event, or at once when already connected.
     */
    private void onLocalSSIDConnected(boolean isNeedDelay) {
        mConnectStatus = ConnectStatus.CONNECTED_SSID;
        mHandler.removeCallbacks(connectTimeoutRunnable);
        isITwinkleWiFi01Connected = false;
        saveLocalData();
        if (isNeedDelay) {
            mHandler.postDelayed(onLocalWifiConnectedRunnable, 2000);
        } else {
            mHandler.post(onLocalWifiConnectedRunnable);
        }
        // Unregistered after posting; the posted runnable does not use the receiver.
        unRegister();
    }

    private void saveLocalData() {
        // Saves only when both ssid and password are non-empty, to preferences, the database and
        // the application object.
        if (ssid != null && !ssid.isEmpty() && password != null && !password.isEmpty()) {
            Log.d("sys111", "save password for : " + ssid);
            SharePreferenceUtil.setLocalWifiOk(mActivity, true);
            mApplication.setSsid(ssid);
            mApplication.setPassword(password);
            SharePreferenceUtil.saveSSID(mActivity, ssid, password);
            DBAdapter.getInstance(mActivity).saveSSID(ssid, password);
            // The address is stored only when non-empty and not one of the five listed ones;
            // otherwise the saved address for this network is left unchanged.
            if (ip != null && !ip.isEmpty() && !ip.equals("/192.168.1.1") && !ip.equals("/192.168.1.2")
                    && !ip.equals("/192.168.1.3") && !ip.equals("/192.168.1.4")
                    && !ip.equals("/192.168.1.5")) {
                mApplication.setIP(ip);
                DBAdapter.getInstance(mActivity).updateIP(ssid, ip);
            }
        }
    }

    /**
     * Count dialog currently shown; its buttons dismiss it through this field.
     */
    private Dialog mAlertDialog;

    /**
     * Count chooser shown at the bottom, filling the screen below the title bar; isAdd picks
     * stepping by one from 1 or by ten through "1 - N" ranges, and OK hands value to the host as
     * the bundle's count.
     */
    private void showAlert(final boolean isAdd) {
        mBack.setVisibility(View.INVISIBLE);
        mReset.setVisibility(View.INVISIBLE);
        mAlertDialog = new Dialog(mActivity, R.style.dialog);
        mAlertDialog.setCancelable(false);
        View v = LayoutInflater.from(mActivity).inflate(
                R.layout.dialog_local_link_choose_count_view, null);
        mAlertDialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        final ImageView prev = (ImageView) v.findViewById(R.id.prev);
        final ImageView next = (ImageView) v.findViewById(R.id.next);
        final TextView text = (TextView) v.findViewById(R.id.text);
        // Add mode starts at 1. Range mode starts at 10, the "1 - 10" the layout shows.
        if (isAdd) {
            value = 1;
            text.setText("" + value);
        } else {
            value = MIN_VALUE;
        }

        ImageView ok = (ImageView) v.findViewById(R.id.dialog_loacl_link_alert_view_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no address or one of the five listed ones, a start address from getStartIp
                // is used, given the slash prefix the other checks expect.
                if (ip == null || ip.equals("/192.168.1.1") || ip.equals("/192.168.1.2")
                        || ip.equals("/192.168.1.3") || ip.equals("/192.168.1.4")
                        || ip.equals("/192.168.1.5")) {
                    ip = "/" + getStartIp();
                    Log.d("sys111", "start ip = " + ip);
                }

                // An address beginning /0 cancels the add flow and forgets the address instead of
                // starting the multi-link.
                if (!ip.startsWith("/0")) {
                    mApplication.setIP(ip);
                    SharePreferenceUtil.setLocalWifiOk(mActivity, true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("count", value);
                    if (mActivity instanceof DuctLeader) {
                        ((DuctLeader) mActivity).onMultyLink(BApplication.FLAG_LOCAL_SCAN, bundle);
                    }
                } else {
                    isAddLights = false;
                    ip = null;
                    Toast.makeText(mActivity, R.string.invalid_ip, Toast.LENGTH_SHORT).show();
                }
                mAlertDialog.dismiss();
                mReset.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.VISIBLE);
            }
        });

        ImageView cancel = (ImageView) v.findViewById(R.id.dialog_loacl_link_alert_view_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                mBack.setVisibility(View.VISIBLE);
                mReset.setVisibility(View.VISIBLE);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAdd) {
                    // The add-mode floor is MIN_VALUE / 10, so from 1 prev does nothing and from 5
                    // it gives 4.
                    if (value > MIN_VALUE / 10) {
                        value--;
                        text.setText("" + value);
                    }
                } else {
                    // Range mode steps down by ten to no lower than 10: 30 becomes 20, shown as 1
                    // - 20.
                    if (value > MIN_VALUE) {
                        value = value - 10;
                        updateText(text);
                    }
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both modes stop at MAX_VALUE: add mode reaches 100 in ones, range mode goes from
                // 90 to 100 and a further press does nothing.
                if (value < MAX_VALUE) {
                    if (isAdd) {
                        value++;
                        text.setText("" + value);
                    } else {
                        value = value + 10;
                        updateText(text);
                    }
                }
            }
        });

        setDialogSize(mAlertDialog, Gravity.BOTTOM);
        mAlertDialog.show();
    }

    /**
     * Maps each tens value from 10 to 100 to its "1 - N" label; other values leave the text empty,
     * but range mode only ever holds those tens.
     */
    private void updateText(TextView text) {
        String textString = "";
        switch (value) {
            case 10:
                textString = "1 - 10";
                break;
            case 20:
                textString = "1 - 20";
                break;
            case 30:
                textString = "1 - 30";
                break;
            case 40:
                textString = "1 - 40";
                break;
            case 50:
                textString = "1 - 50";
                break;
            case 60:
                textString = "1 - 60";
                break;
            case 70:
                textString = "1 - 70";
                break;
            case 80:
                textString = "1 - 80";
                break;
            case 90:
                textString = "1 - 90";
                break;
            case 100:
                textString = "1 - 100";
                break;
        }
        text.setText(textString);
    }

    /**
     * Sizes the dialog to the full screen width and the screen height minus the host's title bar,
     * with no dimming behind; the host must be a DuctLeader, as it is cast unchecked.
     */
    private void setDialogSize(Dialog dg, int gravity) {
        Window dialogWindow = dg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = mInfo.getHeightPixels() - ((DuctLeader) mActivity).getTitleBarHeight();
        lp.width = mInfo.getWidthPixels();
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setGravity(gravity);
        dialogWindow.setAttributes(lp);
    }

    /**
     * IDLE between attempts, CONNECTING while LinkWifi waits for a supplicant event, and one of
     * the two connected states while the 01 poll or the result runnable runs.
     */
    private enum ConnectStatus {
        IDLE,
        CONNECTING,
        CONNECTED_01,
        CONNECTED_SSID
    }

}
