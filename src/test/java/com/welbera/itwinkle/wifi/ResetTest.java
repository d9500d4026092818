/*
 * Robolectric tests drive DuctLeader's reset screen from end to end against a LightStandIn that
 * plays the light. Each test opens the reset fragment through the UI, feeds scan results and
 * connections through AppTestSupport, then checks the progress dialog, the light's password and
 * the setting lines the light recorded. The private helpers share the leader field, and openReset,
 * pressOkOn and startReset build the path from a list row to a connected progress dialog. until
 * advances the looper clock alongside wall time, so the steps posted to the main thread and the
 * lines sent from another thread both make progress. setUp creates the service and the light
 * before each test; tearDown stops the service's write thread, then the shared support, then the
 * light.
 */
package com.welbera.itwinkle.wifi;

import static com.welbera.itwinkle.wifi.AppTestSupport.ap;
import static com.welbera.itwinkle.wifi.AppTestSupport.app;
import static com.welbera.itwinkle.wifi.AppTestSupport.connectTo;
import static com.welbera.itwinkle.wifi.AppTestSupport.idle;
import static com.welbera.itwinkle.wifi.AppTestSupport.idleFor;
import static com.welbera.itwinkle.wifi.AppTestSupport.lightPassword;
import static com.welbera.itwinkle.wifi.AppTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.bean.LightList;
import com.welbera.itwinkle.wifi.fragments.ResetFragment;
import com.welbera.itwinkle.wifi.reciever.WiFiStateChangeDetailReceiver;
import com.welbera.itwinkle.wifi.service.WiFiService;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;
import com.welbera.itwinkle.wifi.widget.DoubleStatusImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import light.LightStandIn;

/** Resetting a linked light, super reset and the password check, from DuctLeader. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

	/**
	 * The setting lines a reset sends, in this order; the first test expects each one five times
	 * in the light's record, 15 entries in all.
	 */
	private static final String[] RESET_LINES = { "flash set WLAN0_SSID \"iTwinkle WiFi\"", "flash default -sw",
			"reboot" };

	private WiFiService service;
	private LightStandIn light;
	/**
	 * Set by openReset or by the tests that start the app themselves; shown, checkPassword and the
	 * help and back-button checks read it, so it must be set before they run.
	 */
	private DuctLeader leader;

	@Before
	public void setUp() throws Exception {
		// The returned service is kept only so that tearDown can stop its write thread.
		service = AppTestSupport.setUp();
		light = new LightStandIn(AppTestSupport.LIGHT);
	}

	@After
	public void tearDown() {
		service.stopWriteRayThread();
		AppTestSupport.tearDown();
		light.stop();
	}

	@Test
	public void resetSetsTheLightsPasswordBackAndSendsTheResetLines() throws Exception {
		// The light and the app's stored password agree, so the light accepts the reset lines
		// instead of refusing them as in the wrong-password test.
		lightPassword(light, "1234");
		SharePreferenceUtil.savePwd(app(), "1234");
		ResetFragment reset = openReset();

		// Pull to refresh scans again; the list shows the lights found.
		reset.onRefresh();
		// Two networks are found, but only the one named like a numbered light becomes a row, so
		// the adapter holds one entry.
		scan(ap("iTwinkle WiFi 01"), ap("Home"));
		ListView list = (ListView) reset.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("iTwinkle WiFi 01", ((TextView) row.findViewById(R.id.text)).getText().toString());

		// startReset checks the row, presses OK, joins that network and broadcasts the supplicant
		// change that moves the fragment on.
		Dialog dialog = startReset(reset, row, "iTwinkle WiFi 01");
		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.dialog_reset_progressBar);
		// 4 colour steps, then 3 for each line sent.
		until(() -> bar.getProgress() == 13);
		// By now the light holds the same password that the password check accepts for its
		// forget-password path.
		assertEquals("2015", light.getPassword());
		assertEquals(0xf30, light.getColor()); // the orange step
		List<String> lines = new ArrayList<String>();
		// nCopies repeats each of the three lines five times in order, giving the 15 expected
		// entries.
		for (String line : RESET_LINES) lines.addAll(Collections.nCopies(5, line));
		assertEquals(lines, light.getSettings());
		// Five more seconds of looper time bring the bar to 15, and half a second after that the
		// finish text and OK button show.
		idleFor(5000);
		assertEquals(15, bar.getProgress());
		idleFor(500);
		TextView text = (TextView) dialog.findViewById(R.id.dialog_reset_tv);
		assertEquals(app().getString(R.string.dialog_reset_tv_finish), text.getText().toString());
		Button finish = (Button) dialog.findViewById(R.id.dialog_reset_ok_bt);
		assertEquals(View.VISIBLE, finish.getVisibility());

		// Its OK closes the dialog and scans again: none left shows the tip.
		finish.performClick();
		assertFalse(dialog.isShowing());
		// With no light left in the scan, the list is hidden and the tip takes its place.
		scan(ap("Home"));
		TextView tip = (TextView) reset.getView().findViewById(R.id.fm_reset_tip_tv);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertTrue(tip.getText().toString().startsWith("No sets detected for resetting"));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void passwordRepliesWhileSendingRetryOnceThenFail() throws Exception {
		// No password is set on either side, and the error reply is injected through onReceive
		// rather than coming from the light.
		ResetFragment reset = openReset();
		scan(ap("iTwinkle WiFi 02"));
		Dialog dialog = startReset(reset, row((ListView) reset.getView().findViewById(R.id.list), 0),
				"iTwinkle WiFi 02");
		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.dialog_reset_progressBar);
		// Progress 1 means the colour steps have begun; three more seconds of looper time bring
		// the bar to 4, where the lines start.
		until(() -> bar.getProgress() == 1);
		idleFor(3000);
		assertEquals(4, bar.getProgress()); // the reset lines go now
		until(() -> bar.getProgress() == 7); // the first line is sent

		// A reply past the colour steps stops the sender and retries from the colour.
		reset.onReceive("Password error");
		idle();
		TextView text = (TextView) dialog.findViewById(R.id.dialog_reset_tv);
		assertEquals(app().getString(R.string.reset_error), text.getText().toString());
		// The bar drops back to 0 because the retry starts again from the colour steps.
		assertEquals(0, bar.getProgress());
		// The light's record is sampled 300 ms after the error and again 1.2 s later; an unchanged
		// count shows that the sender thread really stopped.
		Thread.sleep(300);
		int sent = light.getSettings().size();
		Thread.sleep(1200);
		assertEquals(sent, light.getSettings().size());

		// A second reply fails the reset.
		idleFor(4000);
		assertEquals(4, bar.getProgress());
		reset.onReceive("Password error");
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(app().getString(R.string.error_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, leader.findViewById(R.id.include_top_back).getVisibility());
	}

	@Test
	public void aLightHoldingAnotherPasswordRefusesTheResetLinesAsAWrongPassword() throws Exception {
		// The light holds 7777 while the app sends 1234, so the light refuses the first line
		// itself.
		lightPassword(light, "7777");
		SharePreferenceUtil.savePwd(app(), "1234");
		ResetFragment reset = openReset();
		scan(ap("iTwinkle WiFi 01"));
		Dialog dialog = startReset(reset, row((ListView) reset.getView().findViewById(R.id.list), 0),
				"iTwinkle WiFi 01");
		until(() -> !dialog.isShowing());
		assertEquals(app().getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		// ended at the first line, with no retry
		TextView text = (TextView) dialog.findViewById(R.id.dialog_reset_tv);
		assertEquals(app().getString(R.string.dialog_reset_tv_resetting), text.getText().toString());
		// The refused line changes nothing: the light keeps its password and records no setting
		// line.
		assertEquals("7777", light.getPassword());
		assertEquals(Collections.emptyList(), light.getSettings());
	}

	@Test
	public void aConnectionThatNeverComesTimesOut() throws Exception {
		ResetFragment reset = openReset();
		scan(ap("iTwinkle WiFi 01"));
		View ok = reset.getView().findViewById(R.id.ok);
		// No connectTo follows OK here, so the connection never completes.
		Dialog dialog = pressOkOn(reset, row((ListView) reset.getView().findViewById(R.id.list), 0));
		// The timeout falls at exactly 10 s of looper time: the dialog still shows at 9.9 s and is
		// gone at 10 s.
		idleFor(9900);
		assertTrue(dialog.isShowing());
		idleFor(100);
		assertFalse(dialog.isShowing());
		assertEquals(app().getString(R.string.connect_time_out), ShadowToast.getTextOfLatestToast());
		assertFalse(ok.isEnabled());
		// It scans again, and back and help come back.
		idle();
		assertFalse(((SwipeRefreshLayout) reset.getView().findViewById(R.id.fm_reset_refresh_layout)).isRefreshing());
		for (int id : new int[] { R.id.include_top_back, R.id.include_top_help }) {
			assertTrue(leader.findViewById(id).isShown());
			assertTrue(leader.findViewById(id).isClickable());
		}
	}

	@Test
	public void leavingWhileTheLightConnectsLetsGoOfTheReceiver() throws Exception {
		connectTo("\"Home\"");
		// Marks the guide as seen, so the splash hands straight over to DuctLeader after one
		// second.
		SharePreferenceUtil.firstRunApp(app());
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		idleFor(1000);
		// DuctLeader is built from the intent the splash started and kept as a controller, so the
		// test can drive it through destroy.
		ActivityController<DuctLeader> screen = Robolectric
				.buildActivity(DuctLeader.class, shadowOf(welcome).getNextStartedActivity()).setup();
		leader = screen.get();
		leader.findViewById(R.id.leader_link_ok).performClick();
		idle();
		leader.findViewById(R.id.include_top_reset).performClick();
		idle();
		ResetFragment reset = shown();
		// a list the app may clear, as the system's is
		shadowOf(AppTestSupport.wifiManager()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(ap("iTwinkle WiFi 01"))));
		// The broadcast makes the fragment read the scan list that was just set.
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		pressOkOn(reset, row((ListView) reset.getView().findViewById(R.id.list), 0));
		// Home closes DuctLeader.
		leader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		// DuctLeader is destroyed while the connection is still pending.
		screen.pause().stop().destroy();
		// Ten seconds of looper time let any late step, such as the connection timeout, run before
		// the receivers are checked.
		idleFor(10000);
		// No WiFiStateChangeDetailReceiver may stay registered once the screen is gone.
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			assertFalse(w.getBroadcastReceiver() instanceof WiFiStateChangeDetailReceiver);
		}
	}

	@Test
	public void aCheckedLightStaysCheckedWhenScrolledAwayAndBack() throws Exception {
		ResetFragment reset = openReset();
		ScanResult[] aps = new ScanResult[20];
		// %02d pads the numbers, giving names 01 to 20.
		for (int i = 0; i < aps.length; i++) aps[i] = ap(String.format("iTwinkle WiFi %02d", i + 1));
		scan(aps);
		ListView list = (ListView) reset.getView().findViewById(R.id.list);
		row(list, 0).findViewById(R.id.check).performClick();
		// Selecting the last row and then the first lays the list out again, so the row views are
		// rebound; the first row must then take its checked state and orange icon from the data,
		// not from a reused view.
		list.setSelection(19);
		// Called only to force a layout at the new position; the row it returns is not used.
		row(list, 0);
		list.setSelection(0);
		View row = row(list, 0);
		assertEquals("iTwinkle WiFi 01", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertTrue(((DoubleStatusImageView) row.findViewById(R.id.check)).isChecked());
		assertEquals(R.drawable.reset_light_oranage, picture((ImageView) row.findViewById(R.id.icon)));
		assertTrue(reset.getView().findViewById(R.id.ok).isEnabled());
	}

	@Test
	public void superResetOfALightTakesThatLightOffTheList() throws Exception {
		connectTo("\"Home\"");
		leader = AppTestSupport.startApp();
		leader.findViewById(R.id.include_top_reset).performClick();
		// Accepting the warning opens the reset in its super-reset mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ResetFragment reset = shown();
		// Three presses step past the three pictures to the list.
		for (int i = 0; i < 3; i++) reset.getView().findViewById(R.id.fm_reset_super_reset_next_bt).performClick();
		// The name without a number is the access point, which the super-reset list puts first, so
		// the light is row 1.
		scan(ap("iTwinkle WiFi 03"), ap("iTwinkle WiFi"));
		// Rows: the access point, then light 03.
		Dialog dialog = startReset(reset, row((ListView) reset.getView().findViewById(R.id.list), 1),
				"iTwinkle WiFi 03");
		until(() -> dialog.findViewById(R.id.dialog_reset_ok_bt).isShown());
		dialog.findViewById(R.id.dialog_reset_ok_bt).performClick();
		// Finishing a super reset removes that light from the shared LightList, which leaves it
		// empty here.
		assertEquals(Collections.emptyList(), LightList.getInstance().getLightList());
	}

	@Test
	public void superResetWarnsThenStepsThroughItsPicturesAndListsLightsAndAccessPoints() throws Exception {
		connectTo("\"Home\"");
		leader = AppTestSupport.startApp();
		leader.findViewById(R.id.include_top_reset).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.super_reset_tip), shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ResetFragment reset = shown();
		View view = reset.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.fm_rest_super_reset_layout).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.fm_reset_refresh_layout).getVisibility());
		ImageView picture = (ImageView) view.findViewById(R.id.fm_reset_super_reset_info_iv);
		ImageView next = (ImageView) view.findViewById(R.id.fm_reset_super_reset_next_bt);
		assertEquals(R.drawable.super_reset_01, picture(picture));
		next.performClick();
		assertEquals(R.drawable.super_reset_02, picture(picture));
		next.performClick();
		assertEquals(R.drawable.super_reset_03, picture(picture));
		next.performClick();
		assertEquals(View.GONE, view.findViewById(R.id.fm_rest_super_reset_layout).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ok).getVisibility());

		// The access points' entries come first, then the lights'.
		scan(ap("iTwinkle WiFi 03"), ap("iTwinkle WiFi"), ap("Home"));
		ListView list = (ListView) view.findViewById(R.id.list);
		// The home network is left out, so only the access point and the light are listed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("iTwinkle WiFi", ((TextView) row(list, 0).findViewById(R.id.text)).getText().toString());
		assertEquals("iTwinkle WiFi 03", ((TextView) row(list, 1).findViewById(R.id.text)).getText().toString());

		// Its help has one page.
		leader.findViewById(R.id.include_top_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		// The dot indicator is hidden because there is only one page to mark.
		assertEquals(View.GONE, help.findViewById(R.id.dialog_help_rg).getVisibility());
		ViewPager pager = (ViewPager) help.findViewById(R.id.dialog_help_viewpage);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(app().getString(R.string.dialog_super_reset_rule_tip), page(pager, 0));
	}

	@Test
	public void helpOfTheResetHasTwoPages() throws Exception {
		openReset();
		leader.findViewById(R.id.include_top_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		RadioGroup dots = (RadioGroup) help.findViewById(R.id.dialog_help_rg);
		// With two pages the dots show, and moving to page 1 checks the second radio button.
		assertEquals(View.VISIBLE, dots.getVisibility());
		ViewPager pager = (ViewPager) help.findViewById(R.id.dialog_help_viewpage);
		assertEquals(app().getString(R.string.dialog_reset_rule_tip_1), page(pager, 0));
		pager.setCurrentItem(1);
		assertEquals(app().getString(R.string.dialog_reset_rule_tip_2), page(pager, 1));
		assertEquals(R.id.dialog_help_rb_2, dots.getCheckedRadioButtonId());
	}

	@Test
	public void passwordCheckOpensResetForTheStoredOrTheSuperPassword() throws Exception {
		SharePreferenceUtil.savePwd(app(), "1234");
		connectTo("\"Home\"");
		leader = AppTestSupport.startApp();

		// Each text change is checked at once: a wrong value clears the field and toasts, while a
		// matching one closes the dialog and opens the reset.
		EditText field = checkPassword();
		field.setText("9999");
		assertEquals("", field.getText().toString());
		assertEquals("wrong password!", ShadowToast.getTextOfLatestToast());
		field.setText("1234");
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The stored password opens the normal reset, with the forget-password flag false.
		assertFalse(shown().getArguments().getBoolean("forget password"));

		// Back leaves the reset so that the password dialog can be shown again.
		leader.onBackPressed();
		idle();
		// 2015 opens the reset too, but with the forget-password flag set.
		checkPassword().setText("2015");
		idle();
		assertTrue(shown().getArguments().getBoolean("forget password"));

		leader.onBackPressed();
		idle();
		checkPassword();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_check_password_cancel_bt).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void commandPrefixComesFromTheAccessPointsNumber() throws Exception {
		ResetFragment reset = openReset();
		// decidePreByBum is private, so it is reached by reflection.
		Method prefix = ResetFragment.class.getDeclaredMethod("decidePreByBum");
		prefix.setAccessible(true);
		// The prefix follows the connected network's number: 01 gives a trailing space, 05 a
		// dollar sign, and 00 or no number both give the D form.
		String[][] cases = { { "iTwinkle WiFi 01", "kleCM " }, { "iTwinkle WiFi 05", "kleCM$" },
				{ "iTwinkle WiFi 00", "kleCMD" }, { "iTwinkle WiFi", "kleCMD" } };
		for (String[] c : cases) {
			connectTo("\"" + c[0] + "\"");
			// The network name is the assertion message, so a failure names the case that broke.
			assertEquals(c[0], c[1], prefix.invoke(reset));
		}
	}

	private EditText checkPassword() {
		leader.showCheckPasswordDialog();
		return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_check_password_et);
	}

	private ResetFragment shown() {
		return (ResetFragment) leader.getFragmentManager().findFragmentById(R.id.duct_leader_content);
	}

	/**
	 * Robolectric's bitmap shadow records the resource id a bitmap was decoded from, so the shown
	 * picture can be compared with R.drawable ids; this works only while the view holds a
	 * BitmapDrawable.
	 */
	private static int picture(ImageView view) {
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/**
	 * ViewPager keeps nearby pages as children laid side by side, so after an exact 480×800 layout
	 * the page at position p starts at left p × 480; page 1 is the child at left 480. It throws if
	 * that page is not among the children.
	 */
	private static String page(ViewPager pager, int position) {
		idle();
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == position * 480) return ((TextView) child).getText().toString();
		}
		throw new AssertionError("no page " + position);
	}

	/** Checks the row's light, presses OK and joins its access point. */
	private Dialog startReset(ResetFragment reset, View row, String ssid) throws Exception {
		Dialog dialog = pressOkOn(reset, row);
		connectTo("\"" + ssid + "\"");
		// The supplicant broadcast is what tells the fragment the connection changed; idle then
		// runs the steps it posts.
		app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		idle();
		return dialog;
	}

	/** DuctLeader from the app's start, with a screen on the back stack, then its reset button. */
	private ResetFragment openReset() throws Exception {
		connectTo("\"Home\"");
		leader = AppTestSupport.startApp();
		// Following the link screen first puts the reset button in view, which the next assertion
		// requires.
		leader.findViewById(R.id.leader_link_ok).performClick();
		idle();
		View resetButton = leader.findViewById(R.id.include_top_reset);
		assertEquals(View.VISIBLE, resetButton.getVisibility());
		resetButton.performClick();
		idle();
		return shown();
	}

	/**
	 * A ListView has no child views until it is measured and laid out, and getChildAt counts from
	 * the first visible row, not from the adapter's first item.
	 */
	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/** Checks the row's light and presses OK: the progress dialog shows. */
	private Dialog pressOkOn(ResetFragment reset, View row) {
		View ok = reset.getView().findViewById(R.id.ok);
		// OK starts disabled, so this also requires that no row was checked beforehand.
		assertFalse(ok.isEnabled());
		row.findViewById(R.id.check).performClick();
		assertTrue(ok.isEnabled());
		ok.performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Runs the main looper, its clock in step with real time, until cond holds. */
	private static void until(Callable<Boolean> cond) throws Exception {
		// A 30 s real-time cap keeps a condition that never holds from hanging the test.
		long end = System.currentTimeMillis() + 30000;
		long last = System.currentTimeMillis();
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			// The looper clock moves by the real time that passed, so posted delays keep pace with
			// the other thread; a 20 ms sleep moves the clock by about 20 ms.
			idleFor(now - last);
			last = now;
		}
	}
}
