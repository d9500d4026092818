/*
 * Runs a Wi-Fi light-reset screen: it scans for networks, lists the lights that can be reset (and,
 * in super-reset mode, access points as well) through ResetLinkedAdapter, and, once OK is pressed,
 * joins the chosen light's network and sends it a series of commands. ResetFragmentHandler is the
 * hub: scan start and finish messages toggle the refresh spinner and rebuild the list, and the
 * service posts progress, finish, retry and failure codes that drive the progress dialog. A
 * receiver for supplicant state changes is handed this fragment as its IConnect listener, so
 * onConnect checks the joined SSID and starts a timed chain. That chain is a repeated password
 * command, then sendColor, then sendReset. Replies starting with "Password" come in through
 * onReceive, which chooses retry, failure or wrong-password handling from mProgress and
 * retryCount.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.itwinkle.wifi.DuctLeader;
import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.ResetLinkedAdapter;
import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.bean.APList;
import com.welbera.itwinkle.wifi.bean.Light;
import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.interfaces.IEnable;
import com.welbera.itwinkle.wifi.interfaces.IUDPReceive;
import com.welbera.itwinkle.wifi.reciever.WiFiStateChangeDetailReceiver;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ResetFragment extends BaseFragment implements View.OnClickListener, IEnable, IUDPReceive, WiFiStateChangeDetailReceiver.IConnect, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message codes handled by ResetFragmentHandler; the handler is passed to the service in
     * sendReset so it can post these codes.
     */
    public static final int MSG_TIME_ADD = 0;
    public static final int RESET_FINISH = 1;
    public static final int RESET_RETRY = 2;
    public static final int RESET_FAIL = 3;
    public static final int RESET_WRONG_PASSWORD = 4;
    /**
     * Maximum of the dialog progress bar; sendColor adds 4 steps, MSG_TIME_ADD adds 3 each, and
     * RESET_FINISH jumps to 13 and then climbs to this value.
     */
    private static final int PB_MAX = 15;
    /**
     * Milliseconds after sendColor starts before sendReset runs, matching the fourth one-second
     * progress step.
     */
    private static final int RESET_DELAY = 4000;
    //数据列表
    private ListView mListViews;
    //重置列表适配器
    private ResetLinkedAdapter mAdapter;
    //ok按钮
    private ImageView mOk;
    //重置列表的灯泡集合
    private LightList mLightList;
    //重置列表的AP集合
    private APList mApList;
    //服务器,重置发送服务
    private WiFiService service;
    //提示
    private TextView mTips_tv;
    //进度条
    private ProgressBar dialog_pb;
    /**
     * Progress shared by sendColor, the handler and onReceive; onReceive compares it with 4 to
     * tell a retryable failure from a wrong password, so any change to the step sizes changes that
     * decision.
     */
    private int mProgress;
    //对话框
    private Dialog mDialog;
    //对话框
    private View mDialogView;
    //对话框按钮
    private Button dialog_bt;
    //对话框文字
    private TextView dialog_tv;
    //刷新
    private SwipeRefreshLayout mSwipeRefreshLayout;
    //handler
    private ResetFragmentHandler mHandler;
    //帮助
    private ImageView mHelp;
    /**
     * These three views are looked up only in super-reset mode; in normal mode they stay null.
     */
    private LinearLayout mSuperResetLayout;
    private ImageView mSuperResetInfo_iv;
    private ImageView mSuperReset_bt;
    //super reset 是否开启
    private boolean isSuperReset;
    /**
     * Counts presses of the super-reset next button through the three-step walkthrough; onClick
     * sets it back to 0 on the third press.
     */
    private int superResetClickCount;
    private WiFiStateChangeDetailReceiver mWiFiStateChangeDetailReceiver;
    /**
     * Guards registerReceiver and unRegister so the receiver is never registered twice; Android
     * throws if an unregistered receiver is unregistered.
     */
    private boolean isRegistered;
    //重置错误重试次数
    private int retryCount;
    //重置的灯泡数量
    private int resetLightNum;
    //提示文本
    private String no_light_tip = "No sets detected for resetting \nPlease press \" < \"to finish and \n exit process";

    /**
     * Counts password-command writes made by the onConnect timer; the timer sets it back to 0 when
     * it cancels, so a later connection starts again from 0.
     */
    private int resetPasswordCount;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with this fragment as its connect listener; it is registered only while a
        // connection attempt is pending.
        mWiFiStateChangeDetailReceiver = new WiFiStateChangeDetailReceiver(this);
        //填充布局
        view = inflater.inflate(R.layout.fm_reset, container, false);
        //设置按钮背景
        mBack.setImageResource(R.drawable.menu_bar_back);
        //判断是否为super reset模式
        isSuperReset = getArguments().getBoolean("super reset");
        //寻找控件
        findViews();
        //开启handler
        if (mHandler == null) {
            // The handler has to exist before startScanUnResetLights, which gives it to the
            // service and sends WIFI_SCAN_START through it.
            mHandler = new ResetFragmentHandler();
        }
        //获取service
        service = mApplication.getService();
        // In super-reset mode the scan is held back until the user has clicked through the
        // walkthrough images; the third press in onClick starts it.
        if (!isSuperReset) {
            startScanUnResetLights();
        }
        //隐藏about按钮
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).hideAbout();
        }
        //灯泡与AP集合对象获取
        mLightList = LightList.getInstance();
        // Both lists are shared singletons that the adapter reads when WIFI_SCAN_FINISH arrives.
        mApList = APList.getInstance();
        return view;
    }

    /**
     * 寻找控件
     */
    private void findViews() {
        // The help icon belongs to the activity's top bar, not to this fragment's layout, which is
        // why it is looked up through mActivity and hidden again in onDestroyView.
        if (mActivity instanceof DuctLeader) {
            ((DuctLeader) mActivity).hideReset();
            ((DuctLeader) mActivity).visibleMenu();
        }
        mHelp = (ImageView) mActivity.findViewById(R.id.include_top_help);
        mHelp.setVisibility(View.VISIBLE);
        mHelp.setOnClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fm_reset_refresh_layout);
        // Spinner colour as RGB(25,124,194).
        mSwipeRefreshLayout.setColorSchemeColors(Color.rgb(25, 124, 194));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListViews = (ListView) view.findViewById(R.id.list);
        mOk = (ImageView) view.findViewById(R.id.ok);
        mTips_tv = (TextView) view.findViewById(R.id.fm_reset_tip_tv);
        // OK stays disabled until a list item is picked and enable(true) is called while no
        // refresh is running.
        mOk.setActivated(false);
        mOk.setEnabled(false);
        mOk.setOnClickListener(this);
        setSpan();
        // Super-reset mode first shows an image walkthrough and hides the list and OK; the third
        // next press in onClick turns them back on.
        if (isSuperReset) {
            mSuperResetLayout = (LinearLayout) view.findViewById(R.id.fm_rest_super_reset_layout);
            mSuperResetLayout.setVisibility(View.VISIBLE);
            mSuperResetInfo_iv = (ImageView) view.findViewById(R.id.fm_reset_super_reset_info_iv);
            mSuperReset_bt = (ImageView) view.findViewById(R.id.fm_reset_super_reset_next_bt);
            loadImageViewBitmap(mSuperResetInfo_iv, R.drawable.super_reset_01);
            mSuperReset_bt.setOnClickListener(this);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mOk.setVisibility(View.GONE);
            superResetClickCount = 0;
        }
    }

    /**
     * 提示文本中的"<"着色
     */
    private void setSpan() {
        // Only the first "<" in the tip text is coloured; the span covers one character, from
        // indexOf("<") to indexOf("<") + 1.
        SpannableString span = new SpannableString(no_light_tip);
        ForegroundColorSpan fcs_prev = new ForegroundColorSpan(getResources().getColor(R.color.text_blue));
        span.setSpan(fcs_prev, no_light_tip.indexOf("<"), no_light_tip.indexOf("<") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTips_tv.setText(span);
    }


    @Override
    public void onDestroyView() {
        // The view-scoped state is cleared here so that a view created again starts from a fresh
        // scan with a new adapter.
        super.onDestroyView();
        mHelp.setVisibility(View.GONE);
        retryCount = 0;
        resetLightNum = 0;
        mAdapter = null;
        connecting = false;
        // The receiver is unregistered before the field is set to null because unRegister passes
        // that field to unregisterReceiver.
        unRegister();
        mHandler.removeCallbacks(connectTimeOutRunnable);
        mWiFiStateChangeDetailReceiver = null;
        // Detaches the handler from the service so later scan results do not reach this destroyed
        // view.
        service.setWifiScanReceiverHandler(null);
    }

    //点击事件
    @Override
    public void onClick(View v) {
        //显示帮助
        if (v == mHelp) {
            // The checks below are separate ifs rather than else-ifs, so each click is tested
            // against every known view.
            showHelpDialog();
        }
        //连接选中的灯泡并开始重置
        if (v == mOk) {
            //注册广播接收器
            registerReceiver();
            //清除本地保存的IP,SSID等数据
            retryCount = 0;
            // Clears the stored SSID's IP and count, the local IP preference and the application's
            // SSID, password and IP, so the phone no longer points at the network it had saved.
            removeLocalDate();
            //获取选中的灯泡
            Light light = mAdapter.getCheck();
            //重置灯泡的个数
            resetLightNum = light.getNum();
            // Resets the dialog to its linking text with the bar visible before the connection
            // attempt starts.
            showDialog();
            mBack.setVisibility(View.INVISIBLE);
            mHelp.setVisibility(View.INVISIBLE);
            // Back and help are hidden so the user cannot leave mid-reset; the timeout, resetFail
            // and the dialog button bring them back.
            if (service == null) {
                service = mApplication.getService();
            }
            //获取灯泡信息
            WifiConfiguration info = service.CreateWifiInfo(light.getSsid(), "20152015", 3);
            //连接到灯泡SSID
            service.addNetWork(info);
            //发送连接超时消息
            mHandler.postDelayed(connectTimeOutRunnable, 10 * 1000);
            //清除灯泡的状态
            if (light.getNum() == 1)
                SharePreferenceUtil.removeLightState(mActivity);
        }
        //重新寻找灯泡
        if (v == dialog_bt) {
            // Dialog button, shown after RESET_FINISH: the light just reset is dropped from the
            // shared list and the screen goes back to choosing.
            mDialog.dismiss();
            unRegister();
            retryCount = 0;
            connecting = false;
            mLightList.getLightList().remove(mAdapter.getCheck());
            mAdapter.resetPos();
            mBack.setVisibility(View.VISIBLE);
            mHelp.setVisibility(View.VISIBLE);
            mOk.setEnabled(false);
            mOk.setActivated(false);
            if (isSuperReset) {
                // In super-reset mode the finished flow leaves the screen through the back button
                // instead of scanning again.
                mBack.performClick();
            } else {
                startScanUnResetLights();
            }
        }
        //super reset
        if (v == mSuperReset_bt) {
            // Walkthrough: press 1 shows image 02, press 2 shows image 03 and swaps the button
            // image, press 3 shows the list and starts the scan.
            superResetClickCount++;
            switch (superResetClickCount) {
                case 1:
                    // Each old bitmap is recycled before the next is loaded so only one
                    // walkthrough image is held at a time.
                    recycleImageViewBitmap(mSuperResetInfo_iv);
                    loadImageViewBitmap(mSuperResetInfo_iv, R.drawable.super_reset_02);
                    break;
                case 2:
                    recycleImageViewBitmap(mSuperResetInfo_iv);
                    loadImageViewBitmap(mSuperResetInfo_iv, R.drawable.super_reset_03);
                    mSuperReset_bt.setImageResource(R.drawable.super_reset_bt_bg);
                    break;
                case 3:
                    superResetClickCount = 0;
                    mSuperResetLayout.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mOk.setVisibility(View.VISIBLE);
                    startScanUnResetLights();
                    break;
                default:
                    break;
            }
        }
    }

    //显示帮助对话框
    private void showHelpDialog() {
        //创建对话框
        Dialog dialog = new Dialog(mActivity, R.style.dialog);
        //加载布局
        View contentView = View.inflate(mActivity, R.layout.dialog_help, null);
        dialog.getWindow().setContentView(contentView);
        //调整大小
        setDialogSize(dialog, 0.8f, Gravity.CENTER);
        dialog.show();

        final ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.dialog_help_viewpage);

        final RadioGroup radioGroup = (RadioGroup) contentView.findViewById(R.id.dialog_help_rg);
        // Super reset has only one help page, so the page indicator is hidden.
        if (isSuperReset) {
            radioGroup.setVisibility(View.GONE);
        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }
        //滑动界面适配器
        HelpViewPagerAdapter adapter = new HelpViewPagerAdapter(loadViews());
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with swipes; only pages 0 and 1 exist.
                switch (position) {
                    case 0:
                        radioGroup.check(R.id.dialog_help_rb_1);
                        break;
                    case 1:
                        radioGroup.check(R.id.dialog_help_rb_2);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    //加载帮助页视图
    private View[] loadViews() {
        //使用layoutInflater将layout转换为两个view对象
        View guideView1 = LayoutInflater.from(mActivity).inflate(R.layout.pager_help_dialog, null, false);
        View guideView2 = LayoutInflater.from(mActivity).inflate(R.layout.pager_help_dialog, null, false);
        View[] pager;
        if (isSuperReset) {
            // Both pages are inflated but super reset uses only the first; the adapter later casts
            // each page to TextView.
            pager = new View[]{guideView1};
        } else {
            pager = new View[]{guideView1, guideView2};
        }
        return pager;
    }

    //寻找未重置灯泡
    private void startScanUnResetLights() {
        // With the service present its scan results come back to mHandler; without it only a plain
        // WifiManager scan is started.
        if (service != null) {
            service.setWifiScanReceiverHandler(mHandler);
            service.startScan();
        } else {
            WifiManager manager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            manager.startScan();
        }
        // Sets the refresh spinner at once; WIFI_SCAN_FINISH clears it when results are handled.
        mHandler.sendEmptyMessage(BApplication.WIFI_SCAN_START);
    }

    //注册广播接收器
    private void registerReceiver() {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            // Supplicant state changes are the only action listened for; the receiver reports the
            // connection through onConnect.
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mActivity.registerReceiver(mWiFiStateChangeDetailReceiver, filter);
            isRegistered = true;
        }
    }

    //注销广播接收器
    private void unRegister() {
        if (isRegistered) {
            mActivity.unregisterReceiver(mWiFiStateChangeDetailReceiver);
            isRegistered = false;
        }
    }

    //移除loacl中存储的数据
    private void removeLocalDate() {
        SharePreferenceUtil.setLocalWifiOk(mActivity, false);
        // Uses the first entry of the stored SSID array as the database key for clearing its IP
        // and count.
        String ssid = SharePreferenceUtil.getSSID(mActivity)[0];
        DBAdapter.getInstance(mActivity).updateIP(ssid, "");
        DBAdapter.getInstance(mActivity).updateCount(ssid, 0);
        SharePreferenceUtil.removeLocalIp(mActivity);
        mApplication.setPassword(null);
        mApplication.setSsid(null);
        mApplication.setIP(null);
        Log.d("sys111", "local ssid set null");
    }

    //显示连接灯泡对话框
    private void showDialog() {
        // The dialog and its view are built once and reused across attempts; later calls only
        // reset text and visibility.
        if (mDialog == null) {
            mDialog = new Dialog(mActivity, R.style.dialog);
        }
        if (mDialogView == null) {
            mDialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_reset_progress, null);
            dialog_tv = (TextView) mDialogView.findViewById(R.id.dialog_reset_tv);
            dialog_pb = (ProgressBar) mDialogView.findViewById(R.id.dialog_reset_progressBar);
            dialog_bt = (Button) mDialogView.findViewById(R.id.dialog_reset_ok_bt);
            // Bar range is 0 to PB_MAX (15).
            dialog_pb.setMax(PB_MAX);
            dialog_bt.setOnClickListener(this);
        }
        dialog_tv.setText(R.string.dialog_reset_tv_linking);
        dialog_pb.setVisibility(View.VISIBLE);
        dialog_bt.setVisibility(View.INVISIBLE);
        mDialog.getWindow().setContentView(mDialogView);
        // Not cancelable, so the dialog closes only through the timeout, resetFail or the finish
        // button.
        mDialog.setCancelable(false);
        setDialogSize(mDialog, 1f, Gravity.BOTTOM);
        mDialog.show();
    }

    //设置对话框大小
    private void setDialogSize(Dialog dialog, float rate, int gravity) {
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Height uses the screen minus the title bar: for example a 1920-pixel screen with a
        // 100-pixel title bar at rate 0.8 gives (1920 - 100) * 0.8 = 1456 pixels, and a 1080-pixel
        // width gives 864. The cast assumes the activity is a DuctLeader.
        lp.height = (int) ((mInfo.getHeightPixels() - ((DuctLeader) mActivity).getTitleBarHeight()) * rate);
        lp.width = (int) (mInfo.getWidthPixels() * rate);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setGravity(gravity);
        dialogWindow.setAttributes(lp);
    }

    /**
     * 连接超时计时器
     */
    private boolean connecting = false;
    /**
     * Runs 10 seconds after OK unless onConnect removes it first; it undoes the attempt by closing
     * the dialog, restoring back, help and OK, clearing progress and the selection, and
     * unregistering the receiver.
     */
    private Runnable connectTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // A new scan starts; message 11 turns on the refresh indicator until its results come.
            service.startScan();
            mHandler.sendEmptyMessage(BApplication.WIFI_SCAN_START);
            mDialog.dismiss();
            mBack.setVisibility(View.VISIBLE);
            mHelp.setVisibility(View.VISIBLE);
            mAdapter.resetPos();
            mOk.setEnabled(false);
            mOk.setActivated(false);
            mProgress = 0;
            dialog_pb.setProgress(mProgress);
            dialog_tv.setText(R.string.dialog_reset_tv_linking);
            Toast.makeText(mActivity, R.string.connect_time_out, Toast.LENGTH_SHORT).show();
            unRegister();
            connecting = false;

        }
    };

    /**
     * 重置失败处理，重新扫描并断开灯泡网络
     */
    private void resetFail(boolean isWrongPassword) {
        // Clears connecting first so a later onConnect can start a new reset run.
        connecting = false;
        mDialog.dismiss();
        mProgress = 0;
        dialog_pb.setProgress(mProgress);
        service.startScan();
        mHandler.sendEmptyMessage(BApplication.WIFI_SCAN_START);
        mAdapter.resetPos();
        // Leaves the light's network after resetting the list selection; the new scan started
        // above refreshes the list.
        service.disConnectNetwork();
        mBack.setVisibility(View.VISIBLE);
        mHelp.setVisibility(View.VISIBLE);
        if (isWrongPassword) {
            Toast.makeText(mActivity, R.string.wrong_password, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mActivity, R.string.error_reset, Toast.LENGTH_LONG).show();
        }
    }

    //接收udp信息
    @Override
    public void onReceive(String data) {
        Log.i("sys111", "receive data--->" + data);
        // Only replies starting with "Password" matter, and only while sendReset has set
        // isSending; clearing isSending means one reply is acted on per send.
        if (data.startsWith("Password") && service != null) {
            service.stopWriteRayThread();
            if (isSending) {
                isSending = false;
                // With sendColor starting from 0, mProgress is 4 when sendReset runs. A reply
                // before any MSG_TIME_ADD (4) is treated as a wrong password; after one
                // MSG_TIME_ADD (7) the first failure retries, and a second failure after a retry
                // goes to RESET_FAIL.
                if (retryCount == 0 && mProgress > 4) {//进度大于四的错误需要重试，否则为密码失败
                    retryCount = 1;
                    mHandler.sendEmptyMessage(RESET_RETRY);
                } else if (retryCount == 1) {//重试仍然错误则返回选择界面
                    retryCount = 0;
                    mHandler.sendEmptyMessage(RESET_FAIL);
                } else if (mProgress <= 4) {//通知传入密码错误信息
                    mHandler.sendEmptyMessage(RESET_WRONG_PASSWORD);
                }
            }
        }
    }

    /**
     * 启用或禁用ok按钮
     */
    @Override
    public void enable(boolean enable) {
        // OK is never enabled while a refresh is running, even if a light is selected.
        if (enable && !mSwipeRefreshLayout.isRefreshing()) {
            mOk.setActivated(true);
            mOk.setEnabled(true);
        } else {
            mOk.setActivated(false);
            mOk.setEnabled(false);
        }
    }


    //连接到灯泡后发送重置密码命令，然后发送颜色
    @Override
    public void onConnect() {
        // Unregistered at once so further supplicant changes do not start a second reset chain.
        unRegister();
        // Waits 1.5 s before reading the current SSID; the quotes Android puts around SSIDs are
        // stripped so it can be compared with the list entry.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String currentSSID = null;
                if (service != null) {
                    WifiInfo wifiInfo = service.getCurrentWifiInfo();
                    currentSSID = wifiInfo.getSSID().replaceAll("\"", "");
                }
                // connecting stops a second chain once one has started, and a check position of -1
                // means nothing is selected.
                if (!connecting && mAdapter != null && mAdapter.getCheckPos() != -1) {
                    String chooseSSID;
                    if (isSuperReset) {
                        int position = mAdapter.getCheckPos();
                        // In super reset, adapter positions list the iTwinkle WiFi access points
                        // first and lights after them; with 2 access points, position 3 maps to
                        // light index 1.
                        if (position < mApList.getITwinkleWiFiList().size()) {
                            chooseSSID = "iTwinkle WiFi";
                        } else {
                            position -= mApList.getITwinkleWiFiList().size();
                            chooseSSID = mLightList.getLightList().get(position).getSsid();
                        }
                    } else {
                        chooseSSID = mLightList.getLightList().get(mAdapter.getCheckPos()).getSsid();
                    }

                    // If the SSIDs do not match nothing happens, and the 10-second timeout is left
                    // to end the attempt.
                    if (chooseSSID.equals(currentSSID)) {
                        connecting = true;
                        mHandler.removeCallbacks(connectTimeOutRunnable);
                        dialog_tv.setText(R.string.dialog_reset_tv_resetting);
                        final String pre = decidePreByBum();
                        final String cmd = CMDObject.getCmd(mActivity, "2015", pre);
                        Log.d("sys111", "reset password");
                        final Timer timer = new Timer();
                        // First write at 1500 ms, then every 400 ms: four writes (at 1.5, 1.9, 2.3
                        // and 2.7 s), and on the fifth run (3.1 s) the timer cancels and sendColor
                        // is posted 1 s later. Timer tasks run on the timer's thread, so UI work
                        // goes back through mHandler.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (resetPasswordCount < 4) {
                                    resetPasswordCount++;
                                    service.write(cmd, true);
                                } else {
                                    resetPasswordCount = 0;
                                    timer.cancel();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog_tv.setText(R.string.dialog_reset_tv_resetting);
                                            sendColor();
                                        }
                                    }, 1000);
                                }
                            }
                        }, 1500, 400);

                    }
                }
            }
        }, 1500);
    }


    //刷新
    @Override
    public void onRefresh() {
        // A pull-to-refresh scan; back, list and help stay unclickable until WIFI_SCAN_FINISH
        // turns them back on.
        startScanUnResetLights();
        enableWidgets(false);
    }

    //启用或禁用部分控件
    private void enableWidgets(boolean enable) {
        mBack.setClickable(enable);
        mListViews.setClickable(enable);
        mHelp.setClickable(enable);
    }

    /**
     * 发送橙色并在之后发送重置命令
     */
    private void sendColor() {
        Log.d("sys111", "connect to wifi and send color");
        // 进度条
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress++;
                dialog_pb.setProgress(mProgress);
            }
        }, 1 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress++;
                dialog_pb.setProgress(mProgress);
            }
        }, 2 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress++;
                dialog_pb.setProgress(mProgress);
            }
        }, 3 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress++;
                dialog_pb.setProgress(mProgress);
                sendReset();
            }
        }, RESET_DELAY);
        // Builds the colour command with the SSID-based prefix and the fixed colour bytes.
        String pre = decidePreByBum();
        final short[] color = {0x38, 0xfe, 0x00, 0x03, 0x0f};
        final String orange = CMDObject.getCmd(pre, color, "2015");
        final Timer timer = new Timer();
        // Writes at 1.0, 1.4, 1.8 and 2.2 s, then cancels when orangeRepeat reaches 4 and sets it
        // back to 0 for the next call, such as a RESET_RETRY.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                service.write(orange, true);
                orangeRepeat++;
                if (orangeRepeat == 4) {
                    orangeRepeat = 0;
                    timer.cancel();
                }
            }
        }, 1 * 1000, 400);
    }

    /**
     * Set by sendReset and cleared by the first "Password" reply in onReceive.
     */
    private boolean isSending;
    /**
     * Counts colour writes in sendColor's timer.
     */
    private int orangeRepeat;

    //根据当前SSID末两位数字决定命令前缀
    private String decidePreByBum() {
        WifiInfo currentWifiInfo = service.getCurrentWifiInfo();
        char ch;
        try {
            String ssid = currentWifiInfo.getSSID().replaceAll("\"", "");
            // Takes the SSID's last two characters as a number, minus 1, plus 32, as a character:
            // an SSID ending in "05" gives 36, so the prefix is "kleCM$". A short or non-numeric
            // ending is caught and gives 'D'.
            ch = (char) (Integer.parseInt(ssid.substring(ssid.length() - 2)) - 1 + 32);
        } catch (Exception e) {
            e.printStackTrace();
            ch = 'D';
        }
        // An ending of "00" gives 31, which is also replaced with 'D'.
        if (ch == 31) ch = 'D';
        return "kleCM" + ch;
    }

    //发送重置命令
    private void sendReset() {
        String[] cmds = {
                CMDObject.getCmd("flash set WLAN0_SSID \"iTwinkle WiFi\""),
                CMDObject.getCmd("flash default -sw"),
                CMDObject.getCmd("reboot")
        };
        // The handler is passed so the send can report MSG_TIME_ADD, RESET_FINISH and the other
        // handler codes back here. isSending is set first, as a Password reply can come at once.
        isSending = true;
        // resetLightNum, taken from the chosen Light in onClick, tells the service how many lights
        // the commands are for.
        service.writeRay(cmds, mHandler, this, resetLightNum);
    }

    //帮助界面适配器
    private class HelpViewPagerAdapter extends PagerAdapter {

        private View[] pagers;

        public HelpViewPagerAdapter(View[] pagers) {
            this.pagers = pagers;
        }

        @Override
        //获取当前窗体界面数
        public int getCount() {
            return pagers.length;
        }

        @Override
        //用于判断是否由对象生成界面
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;
        }

        //初始化position位置的界面
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are cast to TextView, so the pager_help_dialog layout's root has to be a
            // TextView.
            TextView textView = (TextView) pagers[position];
            switch (position) {
                case 0:
                    if (isSuperReset) {
                        textView.setText(R.string.dialog_super_reset_rule_tip);
                    } else {
                        textView.setText(R.string.dialog_reset_rule_tip_1);
                    }
                    break;
                case 1:
                    textView.setText(R.string.dialog_reset_rule_tip_2);
                    break;
            }
            container.addView(pagers[position]);
            return pagers[position];
        }

        @Override
        //销毁position位置的界面
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    //handler类
    private class ResetFragmentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //进度增加
                case MSG_TIME_ADD:
                    // Each progress report from the service adds 3 steps; after sendColor's 4,
                    // three reports reach 13.
                    mProgress += 3;
                    dialog_pb.setProgress(mProgress);
                    break;
                //重置完成
                case RESET_FINISH:
                    // On finish the bar jumps to 13, goes to 14 at 3 s and to 15 at 5 s, and at
                    // 5.5 s the finish text and button replace the bar and progress goes back to 0
                    // for the next run.
                    mProgress = 13;
                    dialog_pb.setProgress(mProgress);
                    if (mActivity instanceof DuctLeader) {
                        ((DuctLeader) mActivity).cancelDialog();
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgress++;
                            dialog_pb.setProgress(mProgress);
                        }
                    }, 3 * 1000);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog_pb.setProgress(PB_MAX);
                        }
                    }, 5 * 1000);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog_tv.setText(mActivity.getResources().getString(R.string.dialog_reset_tv_finish));
                            dialog_pb.setVisibility(View.INVISIBLE);
                            dialog_bt.setVisibility(View.VISIBLE);
                            mProgress = 0;
                            dialog_pb.setProgress(mProgress);
                        }
                    }, 5 * 1000 + 500);
                    break;

                //没有重置完成，再次发送重置服务
                case RESET_RETRY:
                    // A retry repeats only the colour stage from 0; sendColor then calls sendReset
                    // again, and retryCount, already 1, makes a second failure go to RESET_FAIL.
                    dialog_tv.setText(R.string.reset_error);
                    mProgress = 0;
                    dialog_pb.setProgress(mProgress);
                    sendColor();
                    break;

                //提示重置失败，退回选择界面
                case RESET_FAIL:
                    resetFail(false);
                    break;

                //提示重置失败，退回选择界面
                case RESET_WRONG_PASSWORD:
                    resetFail(true);
                    break;

                //扫描完成，刷新列表
                case BApplication.WIFI_SCAN_FINISH:
                    // Scan results are in: the spinner stops and the controls disabled by
                    // WIFI_SCAN_START are enabled again.
                    mSwipeRefreshLayout.setRefreshing(false);
                    enableWidgets(true);
                    //灯泡放入集合,并把集合和AP放入适配器
                    if (mAdapter == null) {
                        mAdapter = new ResetLinkedAdapter(mActivity, mLightList, mApList, isSuperReset, ResetFragment.this);
                        mListViews.setAdapter(mAdapter);
                    } else {
                        mAdapter.setIsSuperReset(isSuperReset);
                        mAdapter.notifyDataSetChanged();
                    }
                    //根据是否存在未重置灯泡和AP设置相应控件表现
                    if (!isSuperReset && mLightList.isEmpty() || (isSuperReset && mApList.getITwinkleWiFiList().size() == 0 && mLightList.isEmpty())) {
                        mTips_tv.setVisibility(View.VISIBLE);
                        mListViews.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                    } else {
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mListViews.setVisibility(View.VISIBLE);
                        mTips_tv.setVisibility(View.GONE);
                    }
                    break;

                //刷新
                case BApplication.WIFI_SCAN_START:
                    // The check avoids restarting an animation that is already running when scan
                    // starts overlap.
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(true);
                        enableWidgets(false);
                    }
                    break;
            }
        }
    }
}
