/*
 * Runs the Wi-Fi setup flow as one activity that swaps fragments into a single content container
 * and drives a title bar with back, reset and about buttons. Fragments report user actions through
 * onFragmentClick and onMultyLink, and the activity answers by calling replace, which names each
 * back stack entry after the fragment's class. The back button handlers read the stack depth and
 * the name of the entry just below the top to decide how far to pop and which fragments to remove.
 * startDirectLink asks the service to connect, registers a supplicant-state receiver and arms a
 * ten-second timeout; onConnect cancels that timeout and, three seconds later, saves the
 * connection IP and shows the completion screen. The isFront flag gates every transaction made by
 * replace: onResume and onRestart set it, and onSaveInstanceState, onStop and onDestroy clear it.
 */
package com.welbera.itwinkle.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.SendObject;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.fragments.DirectConnectionFragment;
import com.welbera.itwinkle.wifi.fragments.DirectLink;
import com.welbera.itwinkle.wifi.fragments.LocalLinkConnect;
import com.welbera.itwinkle.wifi.fragments.MultyLink;
import com.welbera.itwinkle.wifi.fragments.MultyLinkOrder;
import com.welbera.itwinkle.wifi.fragments.ResetFragment;
import com.welbera.itwinkle.wifi.fragments.ScanIp;
import com.welbera.itwinkle.wifi.fragments.WiFiStateOff;
import com.welbera.itwinkle.wifi.fragments.WiFiStateOn;
import com.welbera.itwinkle.wifi.fragments.WifiLinkComplete;
import com.welbera.itwinkle.wifi.interfaces.IOnFragmentClickListener;
import com.welbera.itwinkle.wifi.reciever.WiFiStateChangeDetailReceiver;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.ScreenInfo;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class DuctLeader extends BaseActivity implements IOnFragmentClickListener,
        WiFiStateChangeDetailReceiver.IConnect, View.OnClickListener {

    /**
     * Four-character code that showCheckPasswordDialog accepts in place of the stored password;
     * entering it when it differs from the stored one marks the reset as a forgotten-password
     * reset.
     */
    private static final String SUPER_PASSWORD = "2015";
    /**
     * Re-read from the application before most uses and null-checked at each one, because the
     * getter can return null; onResume binds again in that case.
     */
    private WiFiService service;
    private View mTitleBar;
    private ImageView mBack;
    private ImageView mReset;
    private ImageView mAbout;
    private FragmentManager fm;
    private Dialog mProgress;
    private Handler mHandler;
    /**
     * Fragment instances are created once and reused, so the back handlers and onRestart can
     * remove the exact objects that were shown earlier.
     */
    private Fragment mWiFiStateOn;
    private Fragment mWiFiStateOff;
    private Fragment mDirectLink;
    private Fragment mMultyLinkOrder;
    private Fragment mWiFiLinkComplete;
    private Fragment mDirectConnectionFragment;
    private Fragment mLocalLinkConnect;
    private Fragment mResetFragment;
    private WiFiStateChangeDetailReceiver mWiFiStateChangeDetailReceiver;
    /**
     * Tracks whether the supplicant receiver is registered. The register and unregister wrappers
     * use it so that repeated calls do nothing, because unregistering a receiver that is not
     * registered throws.
     */
    private boolean isRegistered;
    /**
     * Cleared once instance state is saved and set again when the activity restarts or resumes.
     * replace drops requests while it is false, which keeps fragment commits from happening after
     * state is saved.
     */
    private boolean isFront = true;
    /**
     * Reset to false when a direct link starts and set to true in onConnect; the timeout runnable
     * reads it.
     */
    private boolean isConnected = false;
    /**
     * True when the most recent replace showed LocalLinkConnect. It stops a second copy from being
     * pushed, and fragments can clear it through the public setter.
     */
    private boolean isLocalLinkFragmentFront;
    /**
     * Stays 0 until the window first gains focus, because it is only measured in
     * onWindowFocusChanged.
     */
    private int mTitleBarHeight;
    /**
     * Set just before Main is started; onRestart reads it to unwind the whole flow when the user
     * comes back.
     */
    private boolean isEnterMain;
    private Fragment mMultyLink;
    private Fragment mScanIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ductleader);
        // findViews must run before init, because init's checkWiFiState calls showAbout, which
        // needs mAbout to be looked up.
        findViews();
        init();
        service = mApplication.getService();

        mHandler = new Handler();
        // Posts one request for garbage collection a second after creation, on the handler's
        // thread.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                System.gc();
            }
        }, 1000);
    }

    /**
     * All three title bar buttons start hidden and this activity handles their clicks; the screens
     * reveal them as needed.
     */
    private void findViews() {
        mTitleBar = findViewById(R.id.top_title_bar);
        mBack = (ImageView) findViewById(R.id.include_top_back);
        mReset = (ImageView) findViewById(R.id.include_top_reset);
        mAbout = (ImageView) findViewById(R.id.include_top_about);

        mBack.setVisibility(View.GONE);
        mReset.setVisibility(View.GONE);
        mAbout.setVisibility(View.GONE);

        mReset.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mAbout.setOnClickListener(this);
    }

    /**
     * Requests the service binding, creates any fragment that does not exist yet, then shows the
     * first screen. That screen is added without a back stack entry, so a depth of 0 later means
     * the initial screen is showing.
     */
    private void init() {

        if (mApplication != null) {
            mApplication.bind();
        }

        if (fm == null) {
            fm = getFragmentManager();
        }
        if (mWiFiStateOn == null) {
            mWiFiStateOn = new WiFiStateOn();
        }
        if (mWiFiStateOff == null) {
            mWiFiStateOff = new WiFiStateOff();
        }
        if (mWiFiLinkComplete == null) {
            mWiFiLinkComplete = new WifiLinkComplete();
        }
        if (mLocalLinkConnect == null) {
            mLocalLinkConnect = new LocalLinkConnect();
        }
        if (mDirectLink == null) {
            mDirectLink = new DirectLink();
        }
        if (mMultyLink == null) {
            mMultyLink = new MultyLink();
        }
        if (mMultyLinkOrder == null) {
            mMultyLinkOrder = new MultyLinkOrder();
        }
        if (mDirectConnectionFragment == null) {
            mDirectConnectionFragment = new DirectConnectionFragment();
        }
        if (mScanIp == null) {
            mScanIp = new ScanIp();
        }
        // show the WiFi state fragment matching the WiFi switch status, if on, judge connect status
        checkWiFiState();
    }

    /**
     * The flag makes this a no-op while the receiver is registered, so each startDirectLink
     * attempt can call it. The two-argument call inside goes to Context's own method, not back
     * into this overload.
     */
    protected void registerReceiver(BroadcastReceiver mReceiver) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(mReceiver, filter);
            isRegistered = true;
        }

    }

    /**
     * Does nothing unless a registration is active; when no link was ever started the receiver
     * field is still null, but the flag is false, so the call is skipped.
     */
    protected void unRegister(BroadcastReceiver mReceiver) {
        if (isRegistered) {
            unregisterReceiver(mReceiver);
            isRegistered = false;
        }
    }

    /**
     * Handles the three title bar buttons; the back button mirrors onBackPressed for depths 1 to 4
     * but differs in some cases.
     */
    @Override
    public void onClick(View v) {

        if (v == mReset) {
            // for super reset
            if (mResetFragment == null) {
                mResetFragment = new ResetFragment();
            }
            Bundle bundle = new Bundle();

            // A depth of 0 means the initial Wi-Fi state screen is showing, so reset there is a
            // super reset that needs confirmation; on any deeper screen the reset fragment opens
            // at once with the flag false.
            if (fm.getBackStackEntryCount() == 0) {
                bundle.putBoolean("super reset", true);
                mResetFragment.setArguments(bundle);

                showSuperResetTipDialog();
            } else {
                bundle.putBoolean("super reset", false);
                mResetFragment.setArguments(bundle);

                replace(mResetFragment, true);
            }

        } else if (v == mBack) {

            // Chooses the unwind by stack depth; depths of 0 and above 4 do nothing.
            int count = fm.getBackStackEntryCount();
            switch (count) {
                // At depth 1, popping returns to the initial screen, so the title bar goes back to
                // its initial look and WiFiStateOn gets a fresh connection flag before it
                // reappears.
                case 1:
                    hideBack();
                    showAbout();
                    mReset.setImageResource(R.drawable.btn_super_reset_bg);
                    // Judge whether have connected to iTwinkle Wi-Fi
                    service = mApplication.getService();
                    if (service != null && service.getWiFiStatus()) {
                        checkIsiTwinkleWifiConnected();
                    } else {

                        ((WiFiStateOn) mWiFiStateOn).setIsiTwinkleWifiConnected(false);
                    }

                    fm.popBackStack();
                    break;
                case 2:
                    showReset();
                    fm.popBackStack();
                    break;
                case 3:
                case 4:
                    // The entry below the top is the screen the user came from, because replace
                    // names each entry after its fragment's class name. Example: with
                    // DirectConnectionFragment, DirectLink and WifiLinkComplete stacked (depth 3),
                    // index 1 gives DirectLink, so the stack pops back to
                    // DirectConnectionFragment.
                    FragmentManager.BackStackEntry backStackEntryAt = fm.getBackStackEntryAt(count - 2);
                    String tag = backStackEntryAt.getName();
                    // These string cases must match the fragments' fully qualified class names;
                    // moving or renaming a fragment class silently changes which branch runs.
                    switch (tag) {
                        case "com.welbera.itwinkle.wifi.fragments.LocalLinkConnect":
                        case "com.welbera.itwinkle.wifi.fragments.DirectConnectionFragment":
                            fm.popBackStack();
                            break;
                        case "com.welbera.itwinkle.wifi.fragments.MultyLink":
                        case "com.welbera.itwinkle.wifi.fragments.DirectLink":
                            // Popping with flag 0 keeps the named entry on top.
                            // popBackStackImmediate returns false when that entry is absent, so
                            // the direct branch is tried first and the local branch second.
                            // Fragments shown through onMultyLink with replace(..., false) are not
                            // undone by a pop, so they are removed explicitly.
                            if (fm.popBackStackImmediate(DirectConnectionFragment.class.getName(), 0)) {
                                fm.beginTransaction().remove(mMultyLinkOrder).commit();
                            } else if (fm.popBackStackImmediate(LocalLinkConnect.class.getName(), 0)) {
                                fm.beginTransaction().remove(mMultyLinkOrder).remove(mMultyLink).remove(mScanIp)
                                        .commit();
                            }

                            break;
                        // Returns to LocalLinkConnect and removes the scan fragment, which the pop
                        // alone may leave behind.
                        case "com.welbera.itwinkle.wifi.fragments.ScanIp":
                            fm.popBackStack(LocalLinkConnect.class.getName(), 0);
                            fm.beginTransaction().remove(mScanIp).commit();
                            break;

                    }
                    // Every depth 3 or 4 case, including an unmatched tag, ends on an inner
                    // screen, so back and reset are shown.
                    showReset();
                    showBack();
                    break;
            }
        } else if (v == mAbout) {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
        }
    }

    /**
     * mResetFragment's arguments are already set by onClick before this dialog opens, so OK only
     * has to show it; Cancel leaves everything unchanged.
     */
    private void showSuperResetTipDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Super Reset").setMessage(R.string.super_reset_tip)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        replace(mResetFragment, true);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).create();
        dialog.show();
    }

    /**
     * There is no confirm button: the input is checked on every text change once it reaches four
     * characters. Example: with a stored password of 1234, typing 1234 opens reset with forget
     * password false; typing SUPER_PASSWORD opens it with true; if the stored password equals
     * SUPER_PASSWORD, typing it gives false.
     */
    public void showCheckPasswordDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_check_password, null);
        final EditText password_et = (EditText) view.findViewById(R.id.dialog_check_password_et);
        Button cancel_bt = (Button) view.findViewById(R.id.dialog_check_password_cancel_bt);
        password_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The stored password is read again on each keystroke, so a change made elsewhere
                // takes effect while the dialog is open.
                String now_password = SharePreferenceUtil.getPwd(DuctLeader.this);
                if (s.toString().length() == 4) {
                    // forget password default number
                    if (s.toString().equals(now_password) || s.toString().equals(SUPER_PASSWORD)) {
                        dialog.dismiss();

                        if (mResetFragment == null) {
                            mResetFragment = new ResetFragment();
                        }
                        Bundle args = new Bundle();
                        args.putBoolean("forget password", s.toString().equals(SUPER_PASSWORD)
                                && !now_password.equals(SUPER_PASSWORD));
                        mResetFragment.setArguments(args);
                        replace(mResetFragment, true);

                    } else {
                        // Clearing the field fires onTextChanged again with length 0, which the
                        // length check ignores, so a wrong entry does not loop.
                        password_et.setText("");
                        Toast.makeText(DuctLeader.this, "wrong password!", Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cancel_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog window is given the full screen's pixel size, no dimming and bottom gravity
        // before it is shown.
        Window dialog_window = dialog.getWindow();
        dialog_window.setContentView(view);
        WindowManager.LayoutParams lp = dialog_window.getAttributes();

        ScreenInfo info = new ScreenInfo(this);
        lp.height = info.getHeightPixels();
        lp.width = info.getWidthPixels();

        dialog_window.setAttributes(lp);
        dialog_window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog_window.setGravity(Gravity.BOTTOM);
        dialog.show();

    }

    public void hideBack() {
        mBack.setVisibility(View.GONE);
    }

    public void showBack() {
        mBack.setVisibility(View.VISIBLE);
    }

    public void showAbout() {
        mAbout.setVisibility(View.VISIBLE);
    }

    public void hideAbout() {
        mAbout.setVisibility(View.GONE);
    }

    /**
     * The loading dialog is built once, cannot be cancelled by the user, and is reused; only its
     * gravity is applied again on each call, and cancelDialog is the only way to close it.
     */
    public void showDialog(Object message, int dialog_pos) {
        if (mProgress == null) {

            View v = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);

            mProgress = new Dialog(this, R.style.dialog);
            mProgress.setCancelable(false);
            mProgress.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setDialogSize(mProgress, dialog_pos);
        mProgress.show();
    }

    /**
     * Sets the gravity of the dialog window and clears its dim flag.
     * 
     * @param dg
     *            to set
     * @param dialog_pos
     *            Gravity.CENTER Gravity.BOTTOM etc
     */
    private void setDialogSize(Dialog dg, int dialog_pos) {
        Window dialogWindow = dg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setGravity(dialog_pos);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Does nothing if the dialog was never built or is already closed, so it can be called more
     * than once.
     */
    public void cancelDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Requests made while isFront is false are dropped, not queued, and the caller is not told.
     */
    private void replace(Fragment f, boolean is_add_back_stack) {
        if (isFront) {
            // A second LocalLinkConnect request while it is already showing is ignored; showing
            // any other fragment clears the guard.
            if (f instanceof LocalLinkConnect && isLocalLinkFragmentFront) {
                return;
            }
            isLocalLinkFragmentFront = f instanceof LocalLinkConnect;
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.duct_leader_content, f);
            if (is_add_back_stack) {
                // The entry name is the full class name, which the back handlers and the
                // popBackStack calls look up.
                ft.addToBackStack(f.getClass().getName());
            }
            ft.commit();
        }
    }

    public void setIsLocalLinkFragmentFront(boolean isLocalLinkFragmentFront) {
        this.isLocalLinkFragmentFront = isLocalLinkFragmentFront;
    }

    /**
     * Pushes the completion screen and leaves only the back button in the title bar.
     */
    public void onSuccess() {
        replace(mWiFiLinkComplete, true);
        showBack();
        hideReset();
        hideAbout();
    }

    public void showReset() {
        mReset.setVisibility(View.VISIBLE);
    }

    public void visibleMenu() {
        mBack.setVisibility(View.VISIBLE);
    }

    public void hideReset() {
        mReset.setVisibility(View.GONE);
    }

    /**
     * Dispatches on the id of the view a hosted fragment reports as clicked.
     */
    @Override
    public void onFragmentClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel returns to WiFiStateOn without a stack entry, after refreshing its
                // connection flag.
                if (mWiFiStateOn == null) {
                    mWiFiStateOn = new WiFiStateOn();
                }
                checkIsiTwinkleWifiConnected();
                replace(mWiFiStateOn, false);
                break;
            case R.id.fm_direct_connection_connect_layout:
                // Direct link
                showBack();
                hideReset();
                replace(mDirectLink, true);
                break;
            case R.id.fm_direct_connection_code_multy_layout:
                // Multi-Device Link
                hideAbout();
                showBack();
                // The stored local-network data is cleared before the multi-device screen is
                // pushed.
                removeLocalDate();

                showBack();
                hideReset();
                replace(mMultyLink, true);
                break;
            case R.id.local_link_connect:
                // Added without a stack entry; the guard in replace makes this a no-op if
                // LocalLinkConnect is already showing.
                replace(mLocalLinkConnect, false);
                break;
            case R.id.leader_link_ok:
                hideAbout();
                showBack();
                mReset.setImageResource(R.drawable.top_bar_reset_selector);
                replace(mDirectConnectionFragment, true);

                break;
            case R.id.complete_next:
                // Set before Main starts so that onRestart unwinds this flow when the user
                // returns.
                isEnterMain = true;
                enterAct(Main.class);
                break;

            case R.id.state_on_local_link:
                hideAbout();
                showBack();
                replace(mLocalLinkConnect, true);
                break;
            case R.id.state_on_direct_link:
                showBack();
                hideAbout();
                replace(mDirectConnectionFragment, true);
                break;
        }

    }

    /**
     * Uses the first element of the stored SSID array as the database key. It resets that row's IP
     * to empty and its count to 0, removes the saved IP, and clears the application's password,
     * SSID and IP.
     */
    private void removeLocalDate() {

        SharePreferenceUtil.setLocalWifiOk(this, false);
        String localSsid = SharePreferenceUtil.getSSID(this)[0];
        // clear ip and count of the item in db
        DBAdapter.getInstance(this).updateIP(localSsid, "");
        DBAdapter.getInstance(this).updateCount(localSsid, 0);
        // remove ip
        SharePreferenceUtil.removeLocalIp(this);
        mApplication.setPassword(null);
        mApplication.setSsid(null);
        mApplication.setIP(null);
        Log.d("sys111", "local ssid set null");
    }

    /**
     * Opens the multi-device screen as a stacked entry and shows the back button.
     */
    public void onMulty() {
        hideAbout();
        mBack.setVisibility(View.VISIBLE);
        replace(mMultyLink, true);
    }

    /**
     * 创建并开始连接
     * 
     * @param SSID
     *            network to link
     */
    public void startDirectLink(String SSID) {

        // If the application or the service is missing, nothing happens, including no dialog and
        // no timeout.
        if (mApplication != null) {
            WiFiService service = mApplication.getService();
            if (service != null) {
                showDialog(null, Gravity.CENTER);
                // The current network is dropped before the new configuration is added.
                service.disConnectNetwork();
                // 注册广播接收器,接收相关热点连接信息的广播
                if (mWiFiStateChangeDetailReceiver == null) {
                    mWiFiStateChangeDetailReceiver = new WiFiStateChangeDetailReceiver(this);
                }
                registerReceiver(mWiFiStateChangeDetailReceiver);
                // Builds the configuration with a fixed passphrase and type argument 3.
                WifiConfiguration configuration = service.CreateWifiInfo(SSID, "20152015", 3);
                service.addNetWork(configuration);
                // The timeout fires after ten seconds unless onConnect removes it first. Resetting
                // isConnected after posting is fine, because the runnable runs later on the same
                // handler.
                mHandler.postDelayed(connectTimeoutRunnable, 10000);
                isConnected = false;
                Log.d("sys111", "start to link " + SSID);
            }
        }

    }

    /**
     * super.onBackPressed is never called, so all back handling happens here and depths above 4
     * are ignored.
     */
    @Override
    public void onBackPressed() {

        int count = fm.getBackStackEntryCount();
        switch (count) {
            case 0:
                // At depth 0 the activity finishes and the list singletons are released.
                finish();
                APList.getInstance().release();
                LightList.getInstance().release();
                break;
            case 1:
                hideBack();
                showAbout();
                mReset.setImageResource(R.drawable.btn_super_reset_bg);
                // Judge whether have connected to iTwinkle Wi-Fi
                if (service != null && service.getWiFiStatus()) {
                    checkIsiTwinkleWifiConnected();
                } else {

                    ((WiFiStateOn) mWiFiStateOn).setIsiTwinkleWifiConnected(false);
                }

                fm.popBackStack();
                break;
            case 2:
                // While the scan screen is visible at depth 2, back does nothing.
                if (mScanIp.isVisible()) {
                    return;
                }
                showReset();
                showBack();
                fm.popBackStack();
                // The order fragment was shown without a stack entry, so the pop does not take it
                // away and it is removed here.
                fm.beginTransaction().remove(mMultyLinkOrder).commit();
                break;
            case 3:
            case 4:
                FragmentManager.BackStackEntry backStackEntryAt = fm.getBackStackEntryAt(count - 2);
                String tag = backStackEntryAt.getName();
                switch (tag) {
                    case "com.welbera.itwinkle.wifi.fragments.LocalLinkConnect":
                    case "com.welbera.itwinkle.wifi.fragments.DirectConnectionFragment":
                        fm.popBackStack();
                        break;
                    case "com.welbera.itwinkle.wifi.fragments.MultyLink":
                    case "com.welbera.itwinkle.wifi.fragments.DirectLink":
                        if (fm.popBackStackImmediate(DirectConnectionFragment.class.getName(), 0)) {
                            fm.beginTransaction().remove(mMultyLinkOrder).commit();
                        } else if (fm.popBackStackImmediate(LocalLinkConnect.class.getName(), 0)) {
                            fm.beginTransaction().remove(mMultyLinkOrder).remove(mMultyLink).remove(mScanIp).commit();
                        }

                        break;
                    // Unlike the title back button, system back leaves the scan screen in place.
                    case "com.welbera.itwinkle.wifi.fragments.ScanIp":
                        return;

                }

                showReset();
                showBack();

                break;
            default:
                break;
        }
    }

    /**
     * Uses the service's Wi-Fi status when the service exists and asks WifiManager directly
     * otherwise. Both screens are shown without a stack entry, and nothing happens if the
     * application is null.
     */
    private void checkWiFiState() {
        if (mApplication != null) {
            service = mApplication.getService();

            boolean state;
            if (service != null) {
                state = service.getWiFiStatus();
            } else {
                state = getWiFiStatus();
            }
            if (state) {
                // show the WiFi on fragment and judge whether have connected to iTwinkle Wi-Fi
                checkIsiTwinkleWifiConnected();
                replace(mWiFiStateOn, false);
                showAbout();
            } else {
                // show the WiFi off fragment
                replace(mWiFiStateOff, false);
                showAbout();
            }
        }

    }

    /**
     * judge whether the WiFi switch is on
     */
    private boolean getWiFiStatus() {
        // Only WIFI_STATE_ENABLED counts as on; enabling, disabling, disabled and unknown all
        // return false.
        boolean wifiOn = false;
        // judge WiFi switch
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            int state = mWifiManager.getWifiState();
            switch (state) {
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiOn = true;
                    break;
            }
        }
        return wifiOn;
    }

    /**
     * judge whether have connected to iTwinkle Wi-Fi
     */
    private void checkIsiTwinkleWifiConnected() {
        // When the service is null, WiFiStateOn's flag keeps its previous value.
        service = mApplication.getService();

        if (service != null) {
            if (service.isiTwinkleWifiConnected()) {
                ((WiFiStateOn) mWiFiStateOn).setIsiTwinkleWifiConnected(true);

            } else {
                ((WiFiStateOn) mWiFiStateOn).setIsiTwinkleWifiConnected(false);
            }
        }
    }

    @Override
    public void onConnect() {
        isConnected = true;
        unRegister(mWiFiStateChangeDetailReceiver);

        mHandler.removeCallbacks(connectTimeoutRunnable);
        // Saving the IP and showing the completion screen both wait three seconds and run on the
        // handler, so saveLocalData reads the connection state at that later moment.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // save IP address
                DuctLeader.this.saveLocalData();
                hideReset();
                cancelDialog();
                // Direct link successful
                replace(mWiFiLinkComplete, true);
            }
        }, 3000);
    }

    /**
     * save local data after the iTwinkle WiFi is connected
     */
    private void saveLocalData() {
        // IP data is only recorded when the current SSID contains "01", and only when getConnIp(1)
        // returns a non-empty value.
        service = mApplication.getService();

        if (service != null) {
            String currentSSID = service.getCurrentWifiInfo().getSSID();
            if (currentSSID.isEmpty()) {
                // Repeats the query until it returns a non-empty SSID; this runs inside the
                // runnable that onConnect posts.
                while (currentSSID.isEmpty()) {
                    currentSSID = service.getCurrentWifiInfo().getSSID();
                }
            }
            if (currentSSID.contains("01")) {

                String localIp = service.getConnIp(1);
                String currentSsid = mApplication.getSsid();
                if (localIp == null || localIp.isEmpty()) {
                    return;
                }
                // If the IP matches any of the five listed values, the application's IP and SSID
                // are cleared. Any other non-empty value is stored in the application and, when
                // the application has an SSID, in that SSID's database row.
                if (!(localIp.equals("/192.168.1.1") || localIp.equals("/192.168.1.2")
                        || localIp.equals("/192.168.1.3") || localIp.equals("/192.168.1.4") || localIp
                            .equals("/192.168.1.5"))) {
                    mApplication.setIP(localIp);

                    if (currentSsid != null && !currentSsid.isEmpty()) {
                        DBAdapter.getInstance(this).updateIP(currentSsid, localIp);
                    }

                } else {
                    mApplication.setIP(null);
                    mApplication.setSsid(null);
                }

            }
        }

    }

    /**
     * Handles navigation requests from the multi-device fragments, keyed by flag, after the base
     * class has seen them.
     */
    @Override
    public void onMultyLink(int flag, Bundle bundle) {
        super.onMultyLink(flag, bundle);

        // The order screen replaces the current one without a stack entry and the back button is
        // hidden.
        if (flag == BApplication.FLAG_MULTY_TO_ORDER) {
            mMultyLinkOrder.setArguments(bundle);
            replace(mMultyLinkOrder, false);
            hideBack();
        } else if (flag == BApplication.FLAG_MULTY_TO_SWITCH || flag == BApplication.FLAG_MULTY_DIRECT_LINK) {
            // nothing to do for these flags
        } else if (flag == BApplication.FLAG_ORDER_CONTINUE) {
            if (mMultyLink == null) {
                mMultyLink = new MultyLink();
            }
            // The reused MultyLink instance gets the new arguments before it is shown again, also
            // without a stack entry.
            mMultyLink.setArguments(bundle);
            replace(mMultyLink, false);
        } else if (flag == BApplication.FLAG_LOCAL_SCAN) {
            if (mScanIp == null) {
                mScanIp = new ScanIp();
            }
            mScanIp.setArguments(bundle);
            // The scan screen is stacked while back and reset are hidden, and the back handlers
            // then leave it in place.
            replace(mScanIp, true);
            hideReset();
            hideBack();
        } else if (flag == 9) {
            showBack();
            showReset();
            hideAbout();
            if (fm.popBackStackImmediate(DirectConnectionFragment.class.getName(), 0)) {
                fm.beginTransaction().remove(mMultyLinkOrder).commit();
            } else if (fm.popBackStackImmediate(LocalLinkConnect.class.getName(), 0)) {
                fm.beginTransaction().remove(mMultyLinkOrder).remove(mMultyLink).remove(mScanIp).commit();
            } else {
                fm.popBackStack();
            }

        }
    }

    /**
     * Normally runs only when onConnect did not remove it within ten seconds; unRegister does
     * nothing if the receiver was already unregistered.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (isFront || !isConnected) {

                cancelDialog();
                unRegister(mWiFiStateChangeDetailReceiver);
                Toast.makeText(DuctLeader.this, R.string.connect_time_out, Toast.LENGTH_SHORT).show();
            }

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatchKeyEvent;
        // A Home key press finishes the activity; every other key goes to the default dispatch.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {

            finish();
            dispatchKeyEvent = true;
        } else {
            dispatchKeyEvent = super.dispatchKeyEvent(event);
        }
        return dispatchKeyEvent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing isFront here stops replace from committing transactions after the state is
        // saved.
        isFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity as able to commit again, then tries to get the service and binds if
        // it is still missing.
        isFront = true;

        if (service == null) {
            service = mApplication.getService();
            if (service == null) {
                mApplication.bind();
            }
        }
        if (service != null) {
            // The connection flag is only refreshed when Wi-Fi is on; otherwise WiFiStateOn keeps
            // its last value.
            if (service.getWiFiStatus()) {

                checkIsiTwinkleWifiConnected();
            }
        }

    }

    @Override
    protected void onRestart() {
        // isFront is set before any replace below, because onRestart runs before onResume.
        isFront = true;
        if (mWiFiStateOn == null) {
            mWiFiStateOn = new WiFiStateOn();
        }
        checkIsiTwinkleWifiConnected();
        if (isEnterMain) {
            isEnterMain = false;
            showReset();
            mReset.setImageResource(R.drawable.btn_super_reset);
            // Pops back through the entry with id 0 inclusive, then removes the three fragments
            // that were shown without stack entries, and resets the title bar to its initial look.
            fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fm.beginTransaction().remove(mMultyLinkOrder).remove(mScanIp).remove(mMultyLink).commit();

            hideBack();
            showAbout();
        } else if (mWiFiStateOn.isVisible() || mWiFiStateOff.isVisible()) {
            // a WiFi state fragment is shown, re-check the WiFi state
            checkWiFiState();
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFront = false;
    }

    /**
     * Unbinds from the service, unregisters the receiver if a link was in progress, and releases
     * the shared singletons.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mApplication != null) {

            mApplication.unbind();
        }
        unRegister(mWiFiStateChangeDetailReceiver);

        SendObject.getInstance().release();
        LightState.release();
        APList.getInstance().release();
        isFront = false;

        System.gc();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The height is measured here because layout has finished by the time the window has
        // focus; getTitleBarHeight returns 0 until this first runs.
        mTitleBarHeight = mTitleBar.getHeight();
    }

    public int getTitleBarHeight() {
        return mTitleBarHeight;
    }

}
