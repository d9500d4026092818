/*
 * Drives Main's colour, system-pattern, switch and password screens under Robolectric and checks
 * what the LightStandIn reports after each frame it takes, alongside LightState and the stored
 * preferences. Each test reaches Main through openMain, which connects to a named access point and
 * starts the app. Helpers then tap, slide or touch widgets and idle the main looper so the work
 * those widgets post gets to run. Frame counts run on through the whole test, so each frames(n)
 * call checks the total number of frames taken so far, not the number of new ones.
 */
package com.welbera.itwinkle.wifi;

import static com.welbera.itwinkle.wifi.AppTestSupport.app;
import static com.welbera.itwinkle.wifi.AppTestSupport.connectTo;
import static com.welbera.itwinkle.wifi.AppTestSupport.idle;
import static com.welbera.itwinkle.wifi.AppTestSupport.idleFor;
import static com.welbera.itwinkle.wifi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.SendObject;
import com.welbera.itwinkle.wifi.fragments.MainCustomPattern;
import com.welbera.itwinkle.wifi.interfaces.IUDPReceive;
import com.welbera.itwinkle.wifi.util.PerferenceUtil;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import light.LightStandIn;

/** Main's control screens (colour, system patterns, on/off, password) against the light stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

	/**
	 * Made fresh for each test in setUp and stopped in tearDown, so no frames or state carry over
	 * between tests.
	 */
	private LightStandIn light;
	private Main main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
		// Created after AppTestSupport.setUp, at the address AppTestSupport.LIGHT.
		light = new LightStandIn(AppTestSupport.LIGHT);
	}

	@After
	public void tearDown() {
		AppTestSupport.tearDown();
		light.stop();
	}

	/** From the app's start to Main, the way the link-complete screen's next button opens it. */
	private void openMain(String ssid) throws Exception {
		// The access point's name decides the path the app takes: the password tests use both a
		// numbered and an unnumbered name.
		connectTo(ssid);
		DuctLeader duct = AppTestSupport.startApp();
		// A bare View with the button's id stands in for the click, since onFragmentClick looks
		// only at the id of the view it gets.
		View next = new View(duct);
		next.setId(R.id.complete_next);
		duct.onFragmentClick(next);
		main = AppTestSupport.next(duct, Main.class);
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	/** Waits until the light has taken n frames in all. */
	private void frames(final int n) throws Exception {
		// waitFor polls until the count is reached; the equality check afterwards catches any
		// surplus frames, such as a control that sent twice.
		waitFor(() -> light.getFrames() >= n);
		assertEquals(n, light.getFrames());
	}

	/** Moves the bar and lets go of it, as the finger does. */
	private void slide(int id, int progress) {
		SeekBar bar = (SeekBar) main.findViewById(id);
		bar.setProgress(progress);
		// setProgress alone only reports a change that does not come from the user; the app sends
		// on onStopTrackingTouch, so the test calls the listener itself, as lifting the finger
		// would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	/** A finger's tap in the middle of the pattern's picture; the tile is ticked. */
	private void pickPattern(int position) {
		GridView grid = (GridView) main.findViewById(R.id.main_system_pattern_list);
		View tile = grid.getChildAt(position);
		View picture = tile.findViewById(R.id.item);
		Rect r = new Rect();
		picture.getDrawingRect(r);
		// Moves the picture's rectangle into the grid's coordinates, so the touch lands on the
		// picture's centre within the grid rather than at the picture's own origin.
		grid.offsetDescendantRectToMyCoords(picture, r);
		touch(grid, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
		touch(grid, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
		idle();
		assertTrue(((CheckBox) tile.findViewById(R.id.check)).isChecked());
	}

	private void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The event carries no meta state, and the same time is used for both the down and the
		// event time.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void colourWheelButtonsAndBrightnessReachTheLight() throws Exception {
		openMain("iTwinkle WiFi");
		View wheel = main.findViewById(R.id.colorPicker);
		// r is a quarter of the wheel's width, so the points cx + r and cy - r lie half way from
		// the centre to the rim on a square wheel.
		float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = cx / 2;
		assertTrue(cx > 0);

		// Half way out to the right: red mixed half with white; then up: violet mixed half.
		touch(wheel, MotionEvent.ACTION_DOWN, cx + r, cy);
		// The press alone sends one frame, before any move or release.
		frames(1);
		// The light reports one hex digit per channel: rgb(191, 128, 255) below shows as 0xb8f,
		// because 191, 128 and 255 keep their high digits b, 8 and f.
		assertEquals(0xf88, light.getColor());
		// Only the position on release seems to count: the move and up together add exactly one
		// frame.
		touch(wheel, MotionEvent.ACTION_MOVE, cx, cy - r);
		touch(wheel, MotionEvent.ACTION_UP, cx, cy - r);
		frames(2);
		assertEquals(0xb8f, light.getColor());
		assertEquals(Color.rgb(191, 128, 255), LightState.getInstance().getColor());

		int[][] buttons = { { R.id.main_color_red, Color.RED, 0xf00 }, { R.id.main_color_yellow, Color.YELLOW, 0xff0 },
				{ R.id.main_color_green, Color.GREEN, 0x0f0 }, { R.id.main_color_blue, Color.CYAN, 0x0ff },
				{ R.id.main_color_darkblue, Color.BLUE, 0x00f }, { R.id.main_color_purple, 0xffcc00ff, 0xc0f },
				{ R.id.main_color_white, Color.WHITE, 0xfff } };
		// Two frames came from the wheel, so each button adds one, and n tracks the running total.
		int n = 2;
		for (int[] b : buttons) {
			tap(b[0]);
			frames(++n);
			// The light's value drops the low digit of each channel: purple 0xffcc00ff reaches it
			// as 0xc0f.
			assertEquals(b[2], light.getColor());
			assertEquals(b[1], LightState.getInstance().getColor());
		}

		slide(R.id.main_bright_set, 100);
		frames(++n);
		assertEquals(100, light.getBrightness());
		// After a brightness change LightState still records the colour type, and the slider's
		// value is kept in its value field.
		assertEquals(LightState.COLOR, LightState.getInstance().getType());
		assertEquals(100, LightState.getInstance().getValue());
	}

	@Test
	public void systemPatternItsColourAndSpeedReachTheLight() throws Exception {
		openMain("iTwinkle WiFi");
		tap(R.id.main_slide_menu_pattern);

		pickPattern(1);
		frames(1);
		assertEquals(1, light.getPattern());
		// Picking a pattern sends its speed too; 127 is the speed the light reads back when none
		// has been set.
		assertEquals(127, light.getSpeed());

		tap(R.id.main_system_pattern_red);
		frames(2);
		assertEquals(0xf00, light.getColor());

		slide(R.id.main_system_pattern_speed_set, 200);
		frames(3);
		assertEquals(200, light.getSpeed());
		LightState state = LightState.getInstance();
		assertEquals(LightState.SYSTEM_PATTERN, state.getType());
		assertEquals(1, state.getMode());
		// A pattern colour sent from this screen is not kept in LightState: its colour stays 0
		// while the speed is saved in its value field.
		assertEquals(0, state.getColor());
		assertEquals(200, state.getValue());

		// The up and down buttons step the bar, and send and save the speed as the bar does.
		tap(R.id.up);
		frames(4);
		assertEquals(201, light.getSpeed());
		tap(R.id.down);
		tap(R.id.down);
		// Two taps on down from 201 leave 199, one frame each, so frames 5 and 6.
		frames(6);
		assertEquals(199, light.getSpeed());
		assertEquals(199, state.getValue());
		// The speed is also stored per pattern number in the preferences, here under pattern 1.
		assertEquals(199, PerferenceUtil.getSpeed(1, main));
	}

	@Test
	public void switchSendsOffAndReplaysTheSavedStateByItsType() throws Exception {
		openMain("iTwinkle WiFi");
		// A colour, then its brightness.
		tap(R.id.main_color_red);
		slide(R.id.main_bright_set, 100);
		// The red button and the slide each send one frame.
		frames(2);
		tap(R.id.include_top_reset);
		// Off is a single frame and also clears LightState's on flag.
		frames(3);
		assertFalse(light.isOn());
		assertFalse(LightState.getInstance().isOn());
		tap(R.id.include_top_reset);
		// Lets the app's timed work run before the frames are counted; switching back on takes two
		// frames here, the saved colour and then the brightness.
		idleFor(1200);
		frames(5);
		assertTrue(light.isOn());
		assertEquals(0xf00, light.getColor());
		assertEquals(100, light.getBrightness());

		// A system pattern, then its colour.
		tap(R.id.main_slide_menu_pattern);
		pickPattern(0);
		tap(R.id.main_system_pattern_yellow);
		// Two frames, one for the pattern and one for its colour, make 7.
		frames(7);
		tap(R.id.include_top_reset);
		frames(8);
		assertFalse(light.isOn());
		tap(R.id.include_top_reset);
		idleFor(1200);
		// For a system pattern the replay is again two frames: the pattern, then its colour.
		frames(10);
		assertTrue(light.isOn());
		assertEquals(0, light.getPattern());
		assertEquals(0xff0, light.getColor());

		// A custom pattern, as the custom pattern screen leaves it.
		CustomPattern pattern = new CustomPattern(1);
		// One step in red, with a jumping model and speed 20; the state below is filled as the
		// custom screen would leave it, with the pattern stored as JSON.
		pattern.add(new short[] { 0x38, 0xfe, 0, 0, 0x0f }, Color.RED);
		pattern.setModel(MainCustomPattern.CustomPatternModel.JUMPING.get());
		pattern.setSpeed(20);
		LightState state = LightState.getInstance();
		state.setType(LightState.CUSTOM);
		state.setCustomJson(pattern.toJson());
		state.setLightNum(1);
		tap(R.id.include_top_reset);
		frames(11);
		assertFalse(light.isOn());
		tap(R.id.include_top_reset);
		// Green, start, the step, the delay and the end, a second apart.
		waitFor(() -> light.getFrames() >= 14);
		// Waiting for the pattern as well as the count ensures the last frame has been handled
		// before the values are read.
		waitFor(() -> light.getPattern() == LightStandIn.CUSTOM);
		assertTrue(light.isOn());
		// Five frames after the off at 11, as the comment above lists.
		assertEquals(16, light.getFrames());
		assertEquals(20, light.getCustomSpeed());
		assertEquals(1, light.getCustomSteps().size());
		assertEquals(0xf00, (int) light.getCustomSteps().get(0));
	}

	@Test
	public void newPasswordIsSentStoredAndCarriedByLaterFrames() throws Exception {
		// A numbered access point, on which the current password shows as 2015 and can be changed.
		openMain("iTwinkle WiFi 01");
		tap(R.id.main_slide_menu_password);
		TextView current = (TextView) main.findViewById(R.id.currentPwd);
		EditText input = (EditText) main.findViewById(R.id.input);
		assertEquals("2015", current.getText().toString());

		input.setText("12345");
		// Five characters are refused with the length message, and no frame is sent.
		tap(R.id.set_password_ok);
		assertEquals(main.getString(R.string.error_password_length), ShadowToast.getTextOfLatestToast());

		input.setText("ab12");
		// Four characters are accepted: one frame reaches the light, and the password is stored
		// and shown.
		tap(R.id.set_password_ok);
		frames(1);
		assertEquals("ab12", light.getPassword());
		assertEquals("ab12", SharePreferenceUtil.getPwd(main));
		assertEquals("ab12", current.getText().toString());
		assertEquals(main.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());

		tap(R.id.include_top_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		ViewPager pages = (ViewPager) help.findViewById(R.id.dialog_help_viewpage);
		// From the password screen, help shows a single page holding the password tip.
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals(main.getString(R.string.dialog_check_password_tips_tv),
				((TextView) pages.getChildAt(0)).getText().toString());
		help.dismiss();

		// On the light's unnumbered access point the change is refused.
		connectTo("iTwinkle WiFi");
		input.setText("zz99");
		tap(R.id.set_password_ok);
		assertEquals(main.getString(R.string.error_change_password), ShadowToast.getTextOfLatestToast());
		// The refused change leaves the stored password as it was.
		assertEquals("ab12", SharePreferenceUtil.getPwd(main));

		// Later frames carry the new password, and the light takes them.
		connectTo("iTwinkle WiFi 01");
		tap(R.id.main_slide_menu_color);
		tap(R.id.main_color_green);
		frames(2);
		// The second frame works only because the light took ab12 as its password from the first
		// change.
		assertEquals(0x0f0, light.getColor());
	}

	@Test
	public void fixedPasswordOnTheUnnumberedAccessPointStoredOneElseAndTheLightsReply() throws Exception {
		// The phone holds another light's password; this light still has the fixed one.
		SharePreferenceUtil.savePwd(app(), "ab12");
		openMain("iTwinkle WiFi");
		// A screen's receiver, set as startWatch sets it, but without starting the watch: the app
		// must already be reading the light's replies.
		final List<String> replies = new CopyOnWriteArrayList<String>();
		// The private receive field is set by reflection so the light's replies are collected in
		// the list without starting the watch.
		Field receive = SendObject.class.getDeclaredField("receive");
		receive.setAccessible(true);
		receive.set(SendObject.getInstance(), (IUDPReceive) replies::add);

		tap(R.id.main_color_red);
		frames(1);
		assertEquals(0xf00, light.getColor());
		// On the unnumbered access point the frame is sent with the fixed password, so the light
		// takes it and does not reply.
		assertTrue(replies.isEmpty());

		connectTo("iTwinkle WiFi 01");
		tap(R.id.main_color_yellow);
		// On the numbered access point the stored ab12 is used; the light refuses it and replies
		// with a text starting Password.
		waitFor(() -> !replies.isEmpty());
		assertTrue(replies.get(0), replies.get(0).startsWith("Password"));
		assertEquals(2, light.getFrames());
		// The refused frame is still counted, but the colour stays red.
		assertEquals(0xf00, light.getColor());
	}
}
