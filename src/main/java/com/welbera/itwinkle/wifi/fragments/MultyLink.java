/*
 * Guides one device through taking a numbered place in a chain of WiFi networks. onCreateView
 * drops the current WiFi and a second later starts a scan; the scan-finish message picks the
 * index, registers a network-state receiver and joins a device network in Background mode. Joining
 * "iTwinkle WiFi" shows the index picker; OK sends a password and a colour command, then
 * SetNumThread sends flash commands over UDP and posts step messages to the handler. A "Password"
 * reply through onReceive triggers one retry, then failure. Success saves the AP, may wait for a
 * reconnect to "iTwinkle WiFi 01" (message 4), and hands the result to the activity; end-of-flow
 * runnables park in mBackTaskRunnable while stopped and run again from onStart.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.BaseActivity;
import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.bean.WiFiItem;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.SendObject;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.interfaces.IUDPReceive;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives UDP text replies through IUDPReceive.onReceive, button taps through onClick and decade
 * selection through onCheckedChanged; every view change from other threads goes through handler.
 */
public class MultyLink extends BaseFragment implements IUDPReceive, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Each command in SetNumThread is sent TIMES times, DELAY ms apart, so one command takes about
     * 5 × 200 = 1000 ms before the gap that follows it; DELAY is also the period of the password
     * and colour timers.
     */
    private static final int TIMES = 5;// number of times to send a command
    private static final int DELAY = 200;// the interval between sending commands
    /**
     * Handler message codes, kept apart from the step messages 0 to 4 that the same handler
     * switches on.
     */
    private static final int CODE_SUCCESS = 5;
    private static final int CODE_RETRY = 6;
    private static final int CODE_FAIL = 7;
    private static final int CODE_WRONG_PASSWORD = 8;

    private WiFiService service;
    private DBAdapter mDBaAdapter;
    /**
     * Gets one entry on the first OK press; once it is non-empty, later OK presses return early,
     * so the setup runs once per created view.
     */
    private List<WiFiItem> mData;
    private RadioGroup mGroup;
    private TextView mText;
    private ImageView mOk;
    private ImageView mPrev;
    private ImageView mNext;
    private RadioButton button1;
    private RadioButton button2;
    private RadioButton button3;
    private RadioButton button4;
    private RadioButton button5;
    private RadioButton button6;
    private RadioButton button7;
    private RadioButton button8;
    private RadioButton button9;
    private RadioButton button10;
    private ImageView mLightIcon;
    private ImageView mInitIcon_iv;
    private LinearLayout show;
    private LinearLayout alert;
    private LinearLayout step;
    private ImageView mShow_1;
    private ImageView mShow_2;
    private RelativeLayout mInitFrame;
    private TextView mNoLight_tv;

    /**
     * Guards the "iTwinkle WiFi" case in mReceiver so the picker is shown and the first colour
     * command sent only on the first connect.
     */
    private boolean isWifiLinked = false;
    private boolean isRegistered = false;
    /**
     * Must be true before a connect to "iTwinkle WiFi 01" counts as step 4 in mReceiver.
     */
    private boolean isOkPressed = false;
    /**
     * Set by scanRunnable and cleared on the first scan-finish message, so that message is handled
     * once per started scan.
     */
    private boolean isScanStarted = false;
    /**
     * Set before each command the worker sends and cleared by onReceive, so one "Password" reply
     * is counted per command at most.
     */
    private boolean isSending = false;
    /**
     * True between onStop and onStart; while set, the timeout, fail and finish runnables store
     * themselves in mBackTaskRunnable instead of touching views.
     */
    private boolean isViewBack = false;
    /**
     * True while waiting, after success, to rejoin "iTwinkle WiFi 01"; onStop drops the pending
     * timeout and onStart issues the join again with a fresh one.
     */
    private boolean isConnecting = false;

    /**
     * Chosen position, 1 to 100; it sets the number in the device SSID, picks which network the
     * device repeats and gives the IP offset in SetNumThread.
     */
    private int firstIndex = 1;
    private int animCount = 0;

    private TextView step1;
    private TextView step2;
    private TextView step3;
    private TextView step4;

    private int minValue = 1;
    private int maxValue = 10;
    private APList mAPList;
    private ArrayList<WiFiItem> items;

    private int minIndex;// the index the next light should take
    /**
     * Alternates 0 and 1: the first "Password" reply sets it to 1 and retries, the second sets it
     * back to 0 and fails.
     */
    private int codeCount = 0;
    /**
     * Counts password writes made by the setPassword timer; it returns to 0 when that timer
     * cancels.
     */
    private int resetPasswordCount = 0;
    private AnimationSet outAnim;
    private AnimationSet inAnim;
    private Bundle mArgBundle;
    /**
     * Counts colour-command writes; the timer in changeColor cancels itself when this reaches 4.
     */
    private int redRepeat;
    /**
     * Worker now sending; while non-null, sendSetting starts no other. The success message and
     * onReceive set it back to null.
     */
    private SetNumThread mSetNumThread;

    @Override
    public void setArguments(Bundle args) {
        // An "index" argument preselects the position. The bundle is kept so the scan-finish step
        // applies it again, and handed to super so a recreated fragment gets it back.
        super.setArguments(args);
        if (args != null && args.containsKey("index")) {
            firstIndex = args.getInt("index");
        }
        mArgBundle = args;
    }

    /**
     * Keeps the screen on until onDestroyView, hands this fragment as IUDPReceive to SendObject so
     * replies reach onReceive, and builds the view; the scan is posted last so every field it uses
     * already exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDBaAdapter = DBAdapter.getInstance(mActivity);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        service = mApplication.getService();
        SendObject.getInstance().startWatch(this);
        mAPList = APList.getInstance();
        items = new ArrayList<WiFiItem>();
        mData = new ArrayList<WiFiItem>();

        view = inflater.inflate(R.layout.fm_multy_link, container, false);
        initAnim();
        findViews();
        mBack.setVisibility(View.VISIBLE);
        mBack.setImageResource(R.drawable.menu_bar_back);

        // disconnect first, then scan for iTwinkle WiFi
        mType = ConnectType.None;
        // Without the service, the system WifiManager is used to disconnect, but scanRunnable then
        // does nothing, so no scan starts.
        if (service != null) {
            service.disConnectNetwork();
        } else {
            WifiManager manager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            manager.disconnect();
        }

        // The activity's dialog stays up while scanning and joining; cancelDialog in the
        // no-device, connect, fail, timeout and finish paths closes it.
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).showBack();
            ((DuctLeader) mActivity).hideReset();
            ((DuctLeader) mActivity).showDialog(null, 0x51);
        }
        // The scan starts one second later; onDestroyView removes this callback if the view goes
        // first.
        handler.postDelayed(scanRunnable, 1000);
        return view;
    }

    /**
     * outAnim moves a view from its place to one parent width right while fading out; inAnim moves
     * from one parent width left to its place while fading in. Both take 1 s and keep their end
     * state, so the two cue images stay swapped until animRunnable swaps them again.
     */
    private void initAnim() {
        outAnim = new AnimationSet(true);
        Animation transOauteAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        Animation alphaOutAnim = new AlphaAnimation(1, 0);
        outAnim.addAnimation(alphaOutAnim);
        outAnim.addAnimation(transOauteAnim);
        outAnim.setDuration(1000);
        outAnim.setFillAfter(true);
        outAnim.setFillBefore(true);

        inAnim = new AnimationSet(true);
        Animation transInAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        Animation alphaInAnim = new AlphaAnimation(0, 1);
        inAnim.addAnimation(transInAnim);
        inAnim.addAnimation(alphaInAnim);
        inAnim.setDuration(1000);
        inAnim.setFillAfter(true);
        inAnim.setFillBefore(true);
    }

    /**
     * mText is looked up before formatFirstIndex runs, which needs it; the step list, alert and
     * cue images start hidden and are shown by the connect and OK paths.
     */
    private void findViews() {
        mBack.setVisibility(View.VISIBLE);
        mInitFrame = (RelativeLayout) view.findViewById(R.id.initLayout);
        mInitIcon_iv = (ImageView) view.findViewById(R.id.fm_multy_link_init_icon_iv);
        mNoLight_tv = (TextView) view.findViewById(R.id.fm_multy_link_no_light_tv);
        mGroup = (RadioGroup) view.findViewById(R.id.group);
        mOk = (ImageView) view.findViewById(R.id.ok);
        mPrev = (ImageView) view.findViewById(R.id.prev);
        mNext = (ImageView) view.findViewById(R.id.next);
        mText = (TextView) view.findViewById(R.id.text);
        alert = (LinearLayout) view.findViewById(R.id.alert);
        formatFirstIndex();
        mOk.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mPrev.setOnClickListener(this);
        alert.setVisibility(View.GONE);
        mGroup.setOnCheckedChangeListener(this);
        button1 = (RadioButton) mGroup.findViewById(R.id.check1);
        button2 = (RadioButton) mGroup.findViewById(R.id.check2);
        button3 = (RadioButton) mGroup.findViewById(R.id.check3);
        button4 = (RadioButton) mGroup.findViewById(R.id.check4);
        button5 = (RadioButton) mGroup.findViewById(R.id.check5);
        button6 = (RadioButton) mGroup.findViewById(R.id.check6);
        button7 = (RadioButton) mGroup.findViewById(R.id.check7);
        button8 = (RadioButton) mGroup.findViewById(R.id.check8);
        button9 = (RadioButton) mGroup.findViewById(R.id.check9);
        button10 = (RadioButton) mGroup.findViewById(R.id.check10);
        mLightIcon = (ImageView) view.findViewById(R.id.light);
        show = (LinearLayout) view.findViewById(R.id.showLayout);
        show.setVisibility(View.GONE);
        step = (LinearLayout) view.findViewById(R.id.stepLayout);
        step.setVisibility(View.GONE);
        step1 = (TextView) view.findViewById(R.id.step1);
        step2 = (TextView) view.findViewById(R.id.step2);
        step3 = (TextView) view.findViewById(R.id.step3);
        step4 = (TextView) view.findViewById(R.id.step4);
        mShow_1 = (ImageView) view.findViewById(R.id.show_1);
        mShow_2 = (ImageView) view.findViewById(R.id.show_2);
        mShow_1.setVisibility(View.INVISIBLE);
        mShow_2.setVisibility(View.INVISIBLE);
        loadImageViewBitmap(mInitIcon_iv, R.drawable.coding_cue_lightcolor);
        loadImageViewBitmap(mShow_1, R.drawable.link_cue_10m);
        loadImageViewBitmap(mShow_2, R.drawable.link_cue_wall);
    }

    /**
     * Pads the index to two digits: 7 shows "07", 42 shows "42", 100 shows "100".
     */
    private void formatFirstIndex() {
        if (firstIndex < 10) {
            mText.setText("0" + String.valueOf(firstIndex));
        } else {
            mText.setText(String.valueOf(firstIndex));
        }
    }

    /**
     * Prev stops at 1 and Next at 100. RadioGroup.check calls onCheckedChanged only when the
     * checked id changes, so stepping from 10 to 11 moves to the second decade, whose handler
     * keeps 11 because it is inside 11 to 20.
     */
    @Override
    public void onClick(View v) {
        if (v == mPrev) {
            if (firstIndex > 1) {
                firstIndex--;
            }
            formatFirstIndex();
            checkRadioButton();
        } else if (v == mNext) {
            if (firstIndex < 100) {
                firstIndex++;
            }
            formatFirstIndex();
            checkRadioButton();
        } else if (v == mOk) {
            // Set before the early return, so a repeated tap still marks OK and hides Back.
            isOkPressed = true;
            mBack.setVisibility(View.INVISIBLE);
            if (mData.size() >= 1)
                return;
            // remember the currently connected WiFi
            WiFiService service = mApplication.getService();
            // The same WiFiItem is reused: its mSSID is replaced below with the device SSID, so
            // the entries in mData and items both carry that SSID, while mMac keeps the BSSID read
            // here.
            WiFiItem item = new WiFiItem();
            WifiInfo info = service.getCurrentWifiInfo();
            item.mSSID = info.getSSID();
            item.mMac = info.getBSSID();
            item.mIndex = firstIndex;
            mData.add(item);
            if (mActivity instanceof DuctLeader)
                ((DuctLeader) mActivity).showDialog(null, 0x51);

            item.mSSID = "iTwinkle WiFi " + getNumberText(firstIndex);
            items.add(item);
            alert.setVisibility(View.GONE);
            mLightIcon.setVisibility(View.GONE);
            // Message 0 shows the step list.
            handler.sendEmptyMessage(0);
            mShow_1.setVisibility(View.VISIBLE);
            // The first cue swap comes after 5 s; animRunnable then posts itself every 5 s until
            // the views are cleared.
            handler.postDelayed(animRunnable, 5000);
            // The fourth step applies only when index 1 is set and no home SSID is stored, the
            // same case in which the success message waits for a rejoin of "iTwinkle WiFi 01".
            if (firstIndex == 1 && (mApplication.getSsid() == null || mApplication.getSsid().isEmpty())) {
                step4.setVisibility(View.VISIBLE);
            }

            // Timing after OK: password writes start at 500 ms, the colour command at 1.5 s and
            // the settings thread at 3 s.
            setPassword();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    changeColor(false);
                }
            }, 1500);

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendSetting();
                }
            }, 3000);
        }
    }

    /**
     * Builds the command from the stored password; the timer first fires at 500 ms and then every
     * DELAY ms. Ticks 1 to 4 write, so writes land at 500, 700, 900 and 1100 ms, and tick 5 resets
     * the counter and cancels. With no service nothing is sent.
     */
    private void setPassword() {
        String password = SharePreferenceUtil.getPwd(mActivity);
        final String cmd = CMDObject.getCmd("2015", password, "");
        if (service != null) {
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (resetPasswordCount < 4) {
                        resetPasswordCount++;
                        service.write(cmd, true);
                    } else {
                        resetPasswordCount = 0;
                        timer.cancel();
                    }
                }
            }, 500, DELAY);
        }
    }

    /**
     * The true branch builds the command with a fixed second argument and runs right after the
     * device network is joined; the false branch builds it from the activity and runs after OK.
     * The timer writes at 0, 200, 400 and 600 ms, then cancels and resets redRepeat.
     */
    private void changeColor(boolean isFirst) {
        String command;
        short[] cmd = {0x38, (short) 0xfe, 0x00, 0x00, 0x0f};
        if (isFirst) {
            command = CMDObject.getCmd(cmd, "2015");
            Log.d("sys111", command);

        } else {
            command = CMDObject.getCmd(mActivity, cmd);
            Log.d("sys111", command);
        }
        final String finalCommand = command;
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                service.write(finalCommand);
                redRepeat++;
                if (redRepeat == 4) {
                    redRepeat = 0;
                    timer.cancel();
                }
            }
        }, 0, DELAY);
    }

    /**
     * Checks the decade that holds firstIndex, for example 37 checks the fourth button (31 to 40);
     * outside 1 to 100 the check is left as it is.
     */
    private void checkRadioButton() {
        if (firstIndex >= 1 && firstIndex <= 10) {
            mGroup.check(R.id.check1);
        } else if (firstIndex >= 11 && firstIndex <= 20) {
            mGroup.check(R.id.check2);
        } else if (firstIndex >= 21 && firstIndex <= 30) {
            mGroup.check(R.id.check3);
        } else if (firstIndex >= 31 && firstIndex <= 40) {
            mGroup.check(R.id.check4);
        } else if (firstIndex >= 41 && firstIndex <= 50) {
            mGroup.check(R.id.check5);
        } else if (firstIndex >= 51 && firstIndex <= 60) {
            mGroup.check(R.id.check6);
        } else if (firstIndex >= 61 && firstIndex <= 70) {
            mGroup.check(R.id.check7);
        } else if (firstIndex >= 71 && firstIndex <= 80) {
            mGroup.check(R.id.check8);
        } else if (firstIndex >= 81 && firstIndex <= 90) {
            mGroup.check(R.id.check9);
        } else if (firstIndex >= 91 && firstIndex <= 100) {
            mGroup.check(R.id.check10);
        }
    }

    /**
     * Made with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment; the worker and timer threads post here to change views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The receiver is registered before joining so the CONNECTED broadcast is caught.
                // An "index" argument wins over the next free index from LightList.
                case BApplication.WIFI_SCAN_FINISH:
                    Log.d("sys111", "scan finish");
                    if (isScanStarted) {
                        isScanStarted = false;
                        registerReceiver();

                        minIndex = LightList.getInstance().nextLightShouldBe();
                        Bundle args = mArgBundle;
                        if (args != null && args.containsKey("index")) {
                            firstIndex = args.getInt("index");
                        } else {
                            firstIndex = minIndex;
                        }
                        checkRadioButton();
                        formatFirstIndex();
                        // Joins the device network in Background mode, with a 15 s timeout that
                        // connectFinish cancels once mReceiver sees the connect; if none was
                        // found, the dialog closes and the no-device text replaces the icon.
                        WiFiItem iTwinkleWiFi = mAPList.getITwinkleWiFi();
                        if (iTwinkleWiFi != null) {
                            if (service != null) {
                                mType = ConnectType.Background;
                                service.addNetWork(service.CreateWifiInfo(iTwinkleWiFi.mSSID,
                                        "20152015", 3));
                                handler.postDelayed(connectionTimeOutRunnable, 15000);
                                Log.d("sys111", "start to link " + iTwinkleWiFi.mSSID);
                            }
                        } else {
                            if (mActivity instanceof DuctLeader)
                                ((DuctLeader) mActivity).cancelDialog();
                            mInitIcon_iv.setVisibility(View.INVISIBLE);
                            mNoLight_tv.setVisibility(View.VISIBLE);
                        }
                        // Unhooks the scan handler so later scans no longer post here.
                        service.setWifiScanReceiverHandler(null);
                    }
                    break;
                // Steps 1 to 3 come from SetNumThread at about one third, two thirds and the end
                // of its commands, and step 4 from mReceiver; each marks its line done and
                // brightens the next (0xFF888888 is opaque grey, 0xCC888888 slightly transparent).
                case 0:
                    step.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    step1.setTextColor(getResources().getColor(R.color.text_blue));
                    step1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_step_done, 0, 0, 0);
                    // Same two-digit padding as formatFirstIndex, so 5 shows as 05.
                    step1.setText("SSID iTwinkle WiFi " + String.format("%02d", firstIndex) + " set done");
                    step2.setTextColor(0xFF888888);
                    step3.setTextColor(0xCC888888);
                    break;
                case 2:
                    step2.setTextColor(getResources().getColor(R.color.text_blue));
                    step2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_step_done, 0, 0, 0);
                    step2.setText("Linked WiFi set done");
                    step3.setTextColor(0xFF888888);
                    if (firstIndex == 1) {
                        step4.setTextColor(0xCC888888);
                    }
                    break;
                case 3:
                    step3.setTextColor(getResources().getColor(R.color.text_blue));
                    step3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_step_done, 0, 0, 0);
                    step3.setText("IP set done");
                    if (firstIndex == 1) {
                        step4.setTextColor(0xFF888888);
                    }
                    break;
                case 4:
                    step4.setTextColor(getResources().getColor(R.color.text_blue));
                    step4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_step_done, 0, 0, 0);
                    step4.setText("Light reboot finished");
                    handler.post(codeFinishRunnable);
                    break;
                // Saves the new AP. For index 1 without a stored home SSID the finish waits for
                // message 4 after rejoining "iTwinkle WiFi 01", with a 60 s timeout; otherwise it
                // finishes now. Clearing mSetNumThread lets a later sendSetting start a new
                // worker.
                case CODE_SUCCESS:
                    WiFiItem newItem = new WiFiItem();
                    newItem.mSSID = "iTwinkle WiFi " + getNumberText(firstIndex);
                    newItem.mIndex = firstIndex;
                    DBAdapter.getInstance(mActivity).saveAp(newItem);
                    // connect the default AP, will call handler when connected to the exact AP
                    if (firstIndex == 1
                            && (mApplication.getSsid() == null || mApplication.getSsid().isEmpty())) {
                        service.addNetWork(service.CreateWifiInfo("iTwinkle WiFi 01",
                                "20152015", 3));
                        handler.postDelayed(connectionTimeOutRunnable, 60000);
                        isConnecting = true;
                    } else {
                        handler.post(codeFinishRunnable);
                    }

                    String ssid = mApplication.getSsid();

                    // store IP address in the database
                    if (ssid != null && ssid.length() != 0) {
                        mDBaAdapter.updateIP(ssid, mApplication.getIp());
                    }
                    mSetNumThread = null;
                    break;
                // onReceive has already interrupted the worker and cleared mSetNumThread, so
                // sendSetting below starts a fresh thread after the step lines return to their
                // pending text.
                case CODE_RETRY:
                    Toast.makeText(mActivity, R.string.code_retry, Toast.LENGTH_SHORT).show();
                    step1.setText("Now sending command to set SSID");
                    step1.setTextColor(0xFF888888);
                    step1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_1_step, 0, 0, 0);
                    step2.setText("Now sending command to set linked WiFi");
                    step2.setTextColor(0xCC888888);
                    step2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_2_step, 0, 0, 0);
                    step3.setText("Now sending command to set IP");
                    step3.setTextColor(0x99888888);
                    step3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_3_step, 0, 0, 0);
                    sendSetting();
                    break;
                // Posted as a runnable so it can store itself for onStart when the fragment is
                // stopped.
                case CODE_FAIL:
                    this.post(new CodeFailRunnable(false));
                    break;
            }
        };
    };

    /**
     * Ends the flow after failure: restores Back and Reset, clears the application IP if the
     * database holds none for the home SSID, then, unless stopped, stops the cue animation, hides
     * the steps, closes the dialog, informs the activity and shows a toast chosen by the flag.
     */
    private class CodeFailRunnable implements Runnable {

        private boolean isWrongPassword;

        public CodeFailRunnable(boolean isWrongPassword) {
            this.isWrongPassword = isWrongPassword;
        }

        @Override
        public void run() {
            mBack.setVisibility(View.VISIBLE);
            mReset.setVisibility(View.VISIBLE);
            String ssid = mApplication.getSsid();
            if (ssid != null && ssid.length() != 0) {
                if (TextUtils.isEmpty(mDBaAdapter.getIPBySsid(ssid))) {
                    mApplication.setIP(null);
                }
            }
            if (isViewBack) {
                // Kept for onStart, which posts it one second after the fragment is visible again.
                mBackTaskRunnable = this;
            } else {
                handler.removeCallbacks(animRunnable);
                if (mShow_2 != null && mShow_1 != null) {
                    mShow_1.setVisibility(View.INVISIBLE);
                    mShow_2.setVisibility(View.INVISIBLE);
                }
                step.setVisibility(View.INVISIBLE);

                if (mActivity instanceof DuctLeader) {
                    ((DuctLeader) mActivity).cancelDialog();
                    ((DuctLeader) mActivity).onMultyLink(0x09, null);
                }

                if (isWrongPassword) {
                    Toast.makeText(mActivity, "wrong password", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.code_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Even counts slide show_1 out and show_2 in, odd counts the reverse; when onDestroyView has
     * cleared the views it returns without posting again, which ends the loop.
     */
    private Runnable animRunnable = new Runnable() {

        @Override
        public void run() {
            if (mShow_1 == null || mShow_2 == null)
                return;
            mShow_1.setVisibility(View.VISIBLE);
            mShow_2.setVisibility(View.VISIBLE);

            if (animCount % 2 == 0) {
                mShow_1.startAnimation(outAnim);
                mShow_2.startAnimation(inAnim);
            } else {
                mShow_2.startAnimation(outAnim);
                mShow_1.startAnimation(inAnim);
            }
            animCount++;
            handler.postDelayed(animRunnable, 5000);
        }
    };

    /**
     * Hooks handler to the scan results before starting the scan, so WIFI_SCAN_FINISH arrives in
     * handleMessage, where isScanStarted lets it be handled once.
     */
    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            if (service != null) {
                service.setWifiScanReceiverHandler(handler);
                service.startScan();
                isScanStarted = true;
                Log.d("sys111", "start scan...");
            }
        }
    };

    /**
     * Runs off the main thread: builds the command list, sends each entry over UDP to
     * service.getConnIp(0), and reports progress and success through handler messages.
     */
    private class SetNumThread extends Thread {

        @Override
        public void run() {
            // With no stored home SSID or password, the fixed placeholder values here are used
            // instead.
            String local_ssid = mApplication.getSsid();
            if (local_ssid == null || local_ssid.equals("")) {
                local_ssid = "iTwinkle WiFi -1";
            }
            String local_pass = mApplication.getPassword();
            if (local_pass == null || local_pass.equals("")) {
                local_pass = "20152015";
            }
            String local_ip = mApplication.getIp();
            if (local_ip == null || local_ip.equals("")) {
                local_ip = "192.168.1.1";
            } else {
                // Drops the first character of the stored IP before it is used.
                local_ip = local_ip.substring(1);
            }
            ArrayList<String> commands = new ArrayList<String>();
            // Only with a stored IP: a value of the form /A.B.C.D gives DHCP_CLIENT_START
            // A.B.C.200 and DHCP_CLIENT_END A.B.C.249, adding two commands for ten in all instead
            // of eight.
            if (mApplication.getIp() != null && !mApplication.getIp().equals("")) {
                String localIP = mApplication.getIp().substring(1);
                commands.add(CMDObject.getCmd("flash set DHCP_CLIENT_START "
                        + localIP.substring(0, localIP.lastIndexOf(".")) + ".200"));
                commands.add(CMDObject.getCmd("flash set DHCP_CLIENT_END "
                        + localIP.substring(0, localIP.lastIndexOf(".")) + ".249"));
            }
            commands.add(CMDObject.getCmd("flash set WLAN0_SSID \"iTwinkle WiFi "
                    + getNumberText(firstIndex) + "\""));
            commands.add(CMDObject.getCmd("flash set WLAN0_WPA_PSK 20152015"));
            // Index 1 repeats the home network with its password; any higher index repeats the
            // previous device, so index 3 repeats "iTwinkle WiFi " + getNumberText(2) with the
            // fixed passphrase, forming a chain.
            commands.add(CMDObject.getCmd("flash set REPEATER_SSID1 \"" +
                    (firstIndex - 1 == 0 ? local_ssid : "iTwinkle WiFi "
                            + getNumberText(firstIndex - 1)) + "\""));
            commands.add(CMDObject.getCmd("flash set WLAN0_VAP4_SSID \"" +
                    (firstIndex - 1 == 0 ? local_ssid : "iTwinkle WiFi "
                            + getNumberText(firstIndex - 1)) + "\""));
            commands.add(CMDObject.getCmd("flash set WLAN0_VAP4_WLAN_DISABLED 0"));
            commands.add(CMDObject.getCmd("flash set WLAN0_VAP4_ENCRYPT 4"));
            commands.add(CMDObject.getCmd("flash set WLAN0_VAP4_WPA_PSK "
                    + "\""
                    + (firstIndex - 1 == 0 ? local_pass : "20152015") + "\""));
            // The device IP comes from plusIP with offset firstIndex − 1, so index 1 gets offset
            // 0.
            commands.add(CMDObject.getCmd("flash set IP_ADDR "
                    + plusIP(local_ip, firstIndex - 1)));
            commands.add(CMDObject.getCmd("reboot"));

            // Read once, so every command in this run goes to the same target.
            String ip = service.getConnIp(0);
            for (int j = 0, length = commands.size(); j < length; j++) {
                String command = commands.get(j);
                isSending = true;
                // If interrupted here, the inner loop breaks, and the interrupt() call makes the
                // next sleep below throw at once, so the outer loop breaks as well.
                for (int i = 0; i < TIMES; i++) {
                    SendObject.getInstance().send(ip, command);
                    try {
                        Thread.sleep(DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // onReceive has cleared the field already; a retry thread started since
                        // is not cleared.
                        if (mSetNumThread == this) mSetNumThread = null;
                        interrupt();
                        Log.d("sys111", "thread interrupted in inner for");
                        break;
                    }
                }
                // Commands are 2 s apart and the last, the reboot, waits 4 s; ten commands take
                // about 10 × 1 + 9 × 2 + 4 = 32 s.
                try {
                    if (j == (length - 1)) {
                        Thread.sleep(4000);
                    } else {
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (mSetNumThread == this) mSetNumThread = null;
                    // A caught InterruptedException clears the interrupt flag; setting it again
                    // makes isInterrupted() below true, so success is not sent.
                    interrupt();
                    Log.d("sys111", "thread interrupted in out for");
                    break;
                }
                // With ten commands, steps fire after j = 3, 6 and 9; with eight, after j = 2, 4
                // and 7.
                if (j == (length / 3)) {
                    handler.sendEmptyMessage(1);
                }
                if (j == (length / 3 * 2)) {
                    handler.sendEmptyMessage(2);
                }
                if (j == (length - 1)) {
                    handler.sendEmptyMessage(3);
                }
            }

            if (!isInterrupted()) {
                handler.sendEmptyMessage(CODE_SUCCESS);
            }
        }
    }

    /**
     * Starts a worker only when none is active, so the 3 s post after OK and a retry cannot run
     * two at once.
     */
    private void sendSetting() {
        if (mSetNumThread == null) {
            mSetNumThread = new SetNumThread();
            mSetNumThread.start();
        }
    }

    /**
     * Choosing a decade moves firstIndex to its first number unless it is already inside, for
     * example 57 with the third button becomes 21, while 25 stays; the first button resets only
     * values above 10, to 1.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mGroup) {
            switch (checkedId) {
                case R.id.check1:
                    minValue = 1;
                    maxValue = 10;
                    if (firstIndex > maxValue) {
                        firstIndex = 1;
                    }
                    break;
                case R.id.check2:
                    minValue = 1;
                    maxValue = 20;
                    if (firstIndex > maxValue || firstIndex <= 10) {
                        firstIndex = 11;
                    }
                    break;
                case R.id.check3:
                    minValue = 1;
                    maxValue = 30;
                    if (firstIndex > maxValue || firstIndex <= 20) {
                        firstIndex = 21;
                    }
                    break;
                case R.id.check4:
                    minValue = 1;
                    maxValue = 40;
                    if (firstIndex > maxValue || firstIndex <= 30) {
                        firstIndex = 31;
                    }
                    break;
                case R.id.check5:
                    minValue = 1;
                    maxValue = 50;
                    if (firstIndex > maxValue || firstIndex <= 40) {
                        firstIndex = 41;
                    }
                    break;
                case R.id.check6:
                    minValue = 1;
                    maxValue = 60;
                    if (firstIndex > maxValue || firstIndex <= 50) {
                        firstIndex = 51;
                    }
                    break;
                case R.id.check7:
                    minValue = 1;
                    maxValue = 70;
                    if (firstIndex > maxValue || firstIndex <= 60) {
                        firstIndex = 61;
                    }
                    break;
                case R.id.check8:
                    minValue = 1;
                    maxValue = 80;
                    if (firstIndex > maxValue || firstIndex <= 70) {
                        firstIndex = 71;
                    }
                    break;
                case R.id.check9:
                    minValue = 1;
                    maxValue = 90;
                    if (firstIndex > maxValue || firstIndex <= 80) {
                        firstIndex = 81;
                    }
                    break;
                case R.id.check10:
                    minValue = 1;
                    maxValue = 100;
                    if (firstIndex > maxValue || firstIndex <= 90) {
                        firstIndex = 91;
                    }
                    break;
            }
            updateText(checkedId);
            formatFirstIndex();
        }
    }

    /**
     * Shows the range label only on the checked button and blanks the other nine.
     */
    private void updateText(int checkedId) {
        switch (checkedId) {
            case R.id.check1:
                button1.setText("1\n|\n10");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check2:
                button1.setText("");
                button2.setText("11\n|\n20");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check3:
                button1.setText("");
                button2.setText("");
                button3.setText("21\n|\n30");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check4:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("31\n|\n40");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check5:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("41\n|\n50");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check6:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("51\n|\n60");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check7:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("61\n|\n70");
                button8.setText("");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check8:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("71\n|\n80");
                button9.setText("");
                button10.setText("");
                break;
            case R.id.check9:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("81\n|\n90");
                button10.setText("");
                break;
            case R.id.check10:
                button1.setText("");
                button2.setText("");
                button3.setText("");
                button4.setText("");
                button5.setText("");
                button6.setText("");
                button7.setText("");
                button8.setText("");
                button9.setText("");
                button10.setText("91\n|\n100");
                break;
        }
    }

    /**
     * Posted after 15 s from scan finish, 60 s after success, or 40 s from onStart. It unregisters
     * the receiver so later network changes are ignored, stores itself while stopped, and
     * otherwise closes the dialog, informs the activity and shows a timeout toast.
     */
    private Runnable connectionTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            mBack.setVisibility(View.VISIBLE);
            mReset.setVisibility(View.VISIBLE);
            unRegister();
            if (isViewBack) {
                mBackTaskRunnable = this;
            } else {
                if (service != null) {
                    service.getCurrentWifiInfo().getSSID().replaceAll("\"", "");
                    if (mActivity instanceof DuctLeader) {
                        ((DuctLeader) mActivity).cancelDialog();
                        ((DuctLeader) mActivity).onMultyLink(0x09, null);
                    }
                    Toast.makeText(mActivity, R.string.connect_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    handler.removeCallbacks(connectionTimeOutRunnable);
                }
            }
        }
    };

    /**
     * Stores itself while stopped; otherwise it cancels the timeout, stops the cue animation, and
     * passes items under "data" and firstIndex under "index" to the activity.
     */
    private Runnable codeFinishRunnable = new Runnable() {

        @Override
        public void run() {
            if (isViewBack) {
                mBackTaskRunnable = this;
            } else {
                connectFinish();
                handler.removeCallbacks(animRunnable);
                if (mShow_2 != null && mShow_1 != null) {
                    mShow_1.setVisibility(View.INVISIBLE);
                    mShow_2.setVisibility(View.INVISIBLE);
                }
                step.setVisibility(View.INVISIBLE);

                if (mActivity instanceof DuctLeader)
                    ((DuctLeader) mActivity).cancelDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", items);
                bundle.putInt("index", firstIndex);
                if (mActivity instanceof BaseActivity) {
                    ((BaseActivity) mActivity).onMultyLink(BApplication.FLAG_MULTY_TO_ORDER, bundle);
                }
            }
        }
    };

    /**
     * Cancels the pending join timeout and closes the dialog; used on the first connect to the
     * device network and at finish.
     */
    private void connectFinish() {
        handler.removeCallbacks(connectionTimeOutRunnable);
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).cancelDialog();
        }
    }

    /**
     * Holds one deferred runnable; a later one replaces an earlier one, and onStart posts and
     * clears it.
     */
    private Runnable mBackTaskRunnable;

    /**
     * isRegistered makes both calls repeat-safe, so a timeout unregistering first and
     * onDestroyView unregistering again does not trip unregisterReceiver on a receiver no longer
     * registered.
     */
    private void registerReceiver() {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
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

    /**
     * Acts only on network-state broadcasts that report CONNECTED while mType is Background; the
     * WiFi on/off action it also receives fails the action check.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "android.net.wifi.STATE_CHANGE")) {
                NetworkInfo info = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiInfo wifiInfo = null;
                    String ssid = null;
                    if (service != null) {
                        wifiInfo = service.getCurrentWifiInfo();
                        // getSSID returns the name in quotes, so they are stripped before the name
                        // is matched.
                        ssid = wifiInfo.getSSID().replaceAll("\"", "");
                    }
                    Log.d("sys111", "MultyLink : wifi state connected"
                            + ssid);
                    if (mType == ConnectType.Background) {
                        if (ssid == null || ssid.isEmpty())
                            return;
                        switch (ssid) {
                            // Any other network is left and "iTwinkle WiFi 01" is joined instead,
                            // so the phone is pushed back to the chain.
                            default:
                                if (service != null) {
                                    service.disConnectNetwork();
                                    service.addNetWork(service
                                            .CreateWifiInfo("iTwinkle WiFi 01",
                                                    "20152015", 3));
                                }
                                break;
                            case "iTwinkle WiFi 01":
                                // Before OK this connect is ignored; after OK it ends Background
                                // mode, so further connects are ignored, and message 4 completes
                                // the flow.
                                if (isOkPressed) {
                                    isConnecting = false;
                                    mType = ConnectType.None;
                                    handler.sendEmptyMessage(4);
                                }
                                break;
                            case "iTwinkle WiFi":
                                if (isWifiLinked)
                                    return;
                                isWifiLinked = true;
                                mInitFrame.setVisibility(View.GONE);
                                show.setVisibility(View.VISIBLE);
                                alert.setVisibility(View.VISIBLE);
                                connectFinish();
                                changeColor(true);
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Only replies starting with "Password" matter: the worker is interrupted, then the first such
     * reply while a command is sending retries and the second fails, alternating through
     * codeCount.
     */
    @Override
    public void onReceive(String data) {
        Log.i("sys111", "receive data--->" + data);
        if (data.startsWith("Password")) {
            if (mSetNumThread != null && !mSetNumThread.isInterrupted()) {
                mSetNumThread.interrupt();
                // Cleared here, before the retry message, so sendSetting starts a fresh thread.
                mSetNumThread = null;
            }
            if (isSending) {
                isSending = false;
                if (codeCount == 0) {
                    codeCount = 1;
                    handler.sendEmptyMessage(CODE_RETRY);
                } else if (codeCount == 1) {
                    codeCount = 0;
                    handler.sendEmptyMessage(CODE_FAIL);
                }
            }
        }
    }

    /**
     * Posts any stored runnable one second after the fragment is visible again. A rejoin still
     * waiting gets a fresh join and a 40 s timeout, since onStop removed the old one.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mBackTaskRunnable != null) {
            handler.postDelayed(mBackTaskRunnable, 1000);
            mBackTaskRunnable = null;
        }
        isViewBack = false;
        if (isConnecting) {
            service.addNetWork(service.CreateWifiInfo("iTwinkle WiFi 01",
                    "20152015", 3));
            handler.postDelayed(connectionTimeOutRunnable, 40000);
        }
    }

    /**
     * Only the rejoin timeout is removed here; other timeouts still run and store themselves
     * because isViewBack is now set.
     */
    @Override
    public void onStop() {
        super.onStop();
        isViewBack = true;
        if (isConnecting) {
            handler.removeCallbacks(connectionTimeOutRunnable);
        }
    }

    /**
     * Returns the flow flags and index to their starting values so a new view starts at index 1,
     * unhooks the scan handler, frees the cue bitmaps and clears the image fields, which stops
     * animRunnable, removes pending callbacks, closes the dialog and receiver and clears the
     * keep-screen-on flag set in onCreateView.
     */
    @Override
    public void onDestroyView() {
        firstIndex = 1;
        animCount = 0;
        minValue = 1;
        maxValue = 10;
        isWifiLinked = false;
        isOkPressed = false;
        isViewBack = false;
        isConnecting = false;
        mArgBundle = null;
        if (service != null) {
            service.setWifiScanReceiverHandler(null);
        }
        recycleImageViewBitmap(mInitIcon_iv);
        recycleImageViewBitmap(mShow_1);
        recycleImageViewBitmap(mShow_2);
        mShow_1 = null;
        mShow_2 = null;
        handler.removeCallbacks(scanRunnable);
        handler.removeCallbacks(connectionTimeOutRunnable);
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).cancelDialog();
        }
        unRegister();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    /**
     * Background is set when the device network is joined at scan finish and lets mReceiver react
     * to connects; None, set at creation and after step 4, makes it ignore them.
     */
    private enum ConnectType {
        Background,
        None;
    }

    private ConnectType mType = ConnectType.None;

}
