/*
 * Tests Main's custom-pattern tab: the list of patterns saved through DBAdapter, the grid editor
 * whose cells get colours from a PatternSelector activity, the count dialog that sends a chosen
 * pattern to the LightStandIn, and the tips dialog and guides driven by SharePreferenceUtil flags.
 * Patterns are either written to the database by saved() before the tab opens or made through the
 * editor. Results are read back from the database, from the Round views' paint colour through
 * reflection, and from the light. Only the send tests create a light, which is why tearDown stops
 * it only when it is set.
 */
package com.welbera.itwinkle.wifi;

import static com.welbera.itwinkle.wifi.AppTestSupport.app;
import static com.welbera.itwinkle.wifi.AppTestSupport.idle;
import static com.welbera.itwinkle.wifi.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.bean.LightState;
import com.welbera.itwinkle.wifi.cmds.Command;
import com.welbera.itwinkle.wifi.cmds.CustomColor;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.fragments.MainCustomPattern;
import com.welbera.itwinkle.wifi.fragments.MainListPattern;
import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;
import com.welbera.itwinkle.wifi.widget.DoubleStatusImageView;
import com.welbera.itwinkle.wifi.widget.Round;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import light.LightStandIn;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** Making, listing, editing, deleting and sending custom patterns, and their tips. */
@RunWith(RobolectricTestRunner.class)
public class CustomPatternTest {

	/**
	 * Stays null in the tests that never send anything.
	 */
	private LightStandIn light;
	private Main main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	@After
	public void tearDown() {
		// The light is stopped before the app support is torn down; the null check covers the
		// tests that have no light.
		if (light != null) light.stop();
		AppTestSupport.tearDown();
	}

	private DBAdapter db() {
		return DBAdapter.getInstance(app());
	}

	/** A returning user who has seen the tips and guides opens Main's custom-pattern tab. */
	private void openTab(boolean tipsSeen) {
		// With false the preferences are left untouched, so the tips dialog opens on its own when
		// the tab is shown.
		if (tipsSeen) {
			SharePreferenceUtil.setAutoShowHelpDialog(app(), false);
			SharePreferenceUtil.setNewCustomPatternGuideSeen(app(), true);
			SharePreferenceUtil.setCustomModeGuideSeen(app(), true);
		}
		DuctLeader duct = AppTestSupport.startApp();
		// Main is built straight from an intent rather than through the link-complete screen, and
		// setup runs it through create, start and resume.
		main = Robolectric.buildActivity(Main.class, new Intent(duct, Main.class)).setup().get();
		idle();
		click(main, R.id.main_slide_menu_custom_pattern);
	}

	private Fragment shown() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private static void click(Object in, int id) {
		View v = in instanceof Main ? ((Main) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		assertTrue(v.performClick());
		idle();
	}

	private View cell(int position) {
		// Cells are found by their tag, "round" plus the position, inside the editor's grid.
		return shown().getView().findViewById(R.id.main_custom_pattern_list).findViewWithTag("round" + position);
	}

	private static void touch(View v, long time, int action) {
		// Touches the middle of the view; down and up share a time, and the event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(time, time, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN);
		touch(v, t + 50, MotionEvent.ACTION_UP);
		// The second press comes 100 ms after the first, well inside a double-tap window.
		touch(v, t + 100, MotionEvent.ACTION_DOWN);
		touch(v, t + 150, MotionEvent.ACTION_UP);
		// Lets the app's timed work run before the result is read.
		idleFor(500);
	}

	/** A single tap on a grid cell starts the colour selector; returns the intent that starts it. */
	private Intent tapCell(int position) {
		long t = SystemClock.uptimeMillis();
		touch(cell(position), t, MotionEvent.ACTION_DOWN);
		touch(cell(position), t + 50, MotionEvent.ACTION_UP);
		idleFor(500);
		// The cell starts the selector with startActivityForResult; the shadow records the intent,
		// which is checked and returned so the answer can be matched to it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PatternSelector.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The selector's answer goes back to the editor as the system would hand it on. */
	private void answer(Intent request, PatternSelector selector) {
		assertTrue(selector.isFinishing());
		// Hands the selector's result code and intent back to Main as if the selector had
		// returned, then idles so the editor repaints the cell.
		shadowOf(main).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		idle();
	}

	private static int colourOf(View round) throws Exception {
		// The colour is read from Round's private mPaint, the paint that draws the dot.
		Field paint = Round.class.getDeclaredField("mPaint");
		paint.setAccessible(true);
		return ((Paint) paint.get(round)).getColor();
	}

	private static short[] colourBuffer(int colour) {
		// The buffer built for a colour at value 254 with the no-audio light type is both what
		// saved() stores and what a saved pattern's bytes are compared with.
		return new CustomColor(colour, 254).getBuffer(Command.Type.LIGHT_NO_AUDIO);
	}

	private void saved(String model, int speed, int... colours) {
		// 16 slots, the same number the list's dot grids show.
		CustomPattern p = new CustomPattern(16);
		p.setModel(model);
		p.setSpeed(speed);
		for (int c : colours) p.add(colourBuffer(c), c);
		db().saveCMD(p);
	}

	/** Ticks the check box of the list's row at position. */
	private void check(int position) {
		ListView list = (ListView) shown().getView().findViewById(R.id.main_list_pattern_list);
		// Row check boxes are found by the tag "check" plus the row position.
		assertTrue(list.findViewWithTag("check" + position).performClick());
		idle();
	}

	private static void waitLong(Callable<Boolean> cond) throws Exception {
		// Allows up to 20 seconds of wall time, since sending runs on its own thread; the looper
		// is idled on each pass so posted work, such as closing the progress dialog, can run.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void newPatternIsPaintedInTheGridAndSaved() throws Exception {
		openTab(true);
		// New opens the editor in the tab's place and cancel brings the list back.
		click(shown().getView(), R.id.main_list_pattern_new);
		assertTrue(shown() instanceof MainCustomPattern);
		click(shown().getView(), R.id.main_custom_pattern_cancel);
		assertTrue(shown() instanceof MainListPattern);

		click(shown().getView(), R.id.main_list_pattern_new);
		View editor = shown().getView();
		click(editor, R.id.main_custom_pattern_save);
		// Saving with no colour keeps the editor open and shows this toast.
		assertEquals("you have not choose any color", ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof MainCustomPattern);

		// A swatch fills the first cell; the wheel's centre, white, the second.
		Intent request = tapCell(0);
		// The selector is built from the intent the cell sent, so its result pairs with that
		// request.
		PatternSelector selector = Robolectric.buildActivity(PatternSelector.class, request).setup().get();
		assertTrue(selector.findViewById(R.id.main_color_green).performClick());
		answer(request, selector);
		assertEquals(0xff00ff00, colourOf(cell(0)));
		request = tapCell(1);
		selector = Robolectric.buildActivity(PatternSelector.class, request).setup().get();
		idle();
		// A press at the wheel's top-left corner, as the touch helper does, answers with white.
		touch(selector.findViewById(R.id.colorPicker), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN);
		answer(request, selector);
		assertEquals(0xffffffff, colourOf(cell(1)));
		// Back returns the colour too, but with its own code, which leaves the cell as it was.
		request = tapCell(2);
		selector = Robolectric.buildActivity(PatternSelector.class, request).setup().get();
		selector.onBackPressed();
		// Back ends the selector with the result code -1.
		assertEquals(-1, shadowOf(selector).getResultCode());
		answer(request, selector);
		assertEquals(Color.GRAY, colourOf(cell(2)));
		// Closed with no answer at all, the cancel code and no intent: the cell stays as it was.
		shadowOf(main).receiveResult(tapCell(2), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Color.GRAY, colourOf(cell(2)));

		// A double tap clears one colour, and the rest move up.
		doubleTap(cell(0));
		// Green in cell 0 is cleared and white moves up from cell 1, leaving cell 1 grey.
		assertEquals(0xffffffff, colourOf(cell(0)));
		assertEquals(Color.GRAY, colourOf(cell(1)));

		click(editor, R.id.main_custome_pattern_fade);
		click(editor, R.id.main_custom_pattern_jump);
		click(editor, R.id.up);
		// Fade, then jump: the last model tapped is the one saved, and one press of up makes the
		// speed read back as 121.
		click(editor, R.id.main_custom_pattern_save);
		assertTrue(shown() instanceof MainListPattern);
		List<CustomPattern> all = db().getCMD();
		assertEquals(1, all.size());
		CustomPattern p = all.get(0);
		assertEquals("Jumping", p.getModel());
		assertEquals(121, p.getSpeed());
		assertEquals("50", p.getData());
		assertEquals(1, p.size());
		assertEquals(0xffffffff, p.getColor(0));
		// The stored bytes equal the buffer colourBuffer builds for white.
		assertTrue(Arrays.equals(colourBuffer(0xffffffff), p.getBuffer(0)));

		// The next new pattern, saved with no model tapped, takes the Gradual the screen shows.
		click(shown().getView(), R.id.main_list_pattern_new);
		// A new editor opens with Gradual shown as active, and that model is the one saved without
		// a tap.
		assertTrue(shown().getView().findViewById(R.id.main_custom_pattern_gradual).isActivated());
		request = tapCell(0);
		selector = Robolectric.buildActivity(PatternSelector.class, request).setup().get();
		assertTrue(selector.findViewById(R.id.main_color_red).performClick());
		answer(request, selector);
		click(shown().getView(), R.id.main_custom_pattern_save);
		// Index 0 of getCMD is the pattern just saved here.
		assertEquals("Gradual", db().getCMD().get(0).getModel());
	}

	@Test
	public void savedPatternsAreListedEditedAndDeleted() throws Exception {
		// Saved first, so it becomes row 1 of the list.
		saved("Jumping", 100, 0xffff0000, 0xff0000ff);
		saved("Gradual", 50, 0xff00ff00);
		openTab(true);
		ListView list = (ListView) shown().getView().findViewById(R.id.main_list_pattern_list);
		assertEquals(2, list.getCount());
		// Newest first; each slot of a pattern is a round dot of its colour, empty ones grey.
		GridView dots = (GridView) list.getChildAt(1).findViewById(R.id.grid);
		assertEquals(16, dots.getCount());
		assertEquals(0xffff0000, colourOf(dots.getChildAt(0)));
		assertEquals(0xff0000ff, colourOf(dots.getChildAt(1)));
		assertEquals(Color.GRAY, colourOf(dots.getChildAt(2)));

		click(shown().getView(), R.id.main_list_pattern_edit);
		// Edit with no row ticked shows the no-pattern toast and stays on the list.
		assertEquals(main.getString(R.string.error_no_pattern_chosen), ShadowToast.getTextOfLatestToast());
		check(1);
		click(shown().getView(), R.id.main_list_pattern_edit);
		assertTrue(shown() instanceof MainCustomPattern);
		// The editor opens with the ticked pattern's colours, blue in its second cell.
		assertEquals(0xff0000ff, colourOf(cell(1)));
		click(shown().getView(), R.id.main_custome_pattern_fade);
		click(shown().getView(), R.id.main_custom_pattern_save);
		List<CustomPattern> all = db().getCMD();
		assertEquals(2, all.size());
		// The edit replaces the pattern in place: still two patterns, and the edited one keeps its
		// index and both colours.
		assertEquals("Fade", all.get(1).getModel());
		assertEquals(2, all.get(1).size());

		check(0);
		// Row 0 is the Gradual pattern, so only the edited Fade one is left.
		click(shown().getView(), R.id.main_list_pattern_delete);
		all = db().getCMD();
		assertEquals(1, all.size());
		assertEquals("Fade", all.get(0).getModel());
		list = (ListView) shown().getView().findViewById(R.id.main_list_pattern_list);
		assertEquals(1, list.getCount());
		// The deleted row's box is not carried over to the row that now takes its place.
		assertFalse(((DoubleStatusImageView) list.findViewWithTag("check0")).isChecked());
	}

	private Dialog openCountDialog() {
		// Send opens a dialog asking for the number of lights; it is the latest dialog Robolectric
		// saw.
		click(shown().getView(), R.id.main_list_pattern_send);
		return ShadowDialog.getLatestDialog();
	}

	private void sendWith(String count) {
		Dialog dialog = openCountDialog();
		((EditText) dialog.findViewById(R.id.dialog_main_custom_pattern_et)).setText(count);
		// The dialog closes whether or not the count is accepted, as the bad counts show.
		click(dialog, R.id.dialog_main_custom_pattern_ok_bt);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sendPlaysAJumpingPatternOnTheLightAndTheSwitchReplaysIt() throws Exception {
		light = new LightStandIn(AppTestSupport.LIGHT);
		// Frames from the app still reach the light here.
		AppTestSupport.connectTo("\"Home\"");
		saved("Jumping", 120, 0xffff0000, 0xff0000ff);
		saved("Jumping", 30, 0xff00ff00, 0xff0000ff);
		openTab(true);

		click(shown().getView(), R.id.main_list_pattern_send);
		assertEquals(main.getString(R.string.error_no_pattern_chosen), ShadowToast.getTextOfLatestToast());
		check(1);
		// An empty count, 0 and 101 are each refused with the set-number toast; the toast is reset
		// each time so the check sees this pass's message.
		for (String bad : new String[] { "", "0", "101" }) {
			ShadowToast.reset();
			sendWith(bad);
			assertEquals(bad, main.getString(R.string.error_set_num), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused counts reached LightState.
		assertEquals(0, LightState.getInstance().getLightNum());

		sendWith("2");
		// An accepted count shows a progress dialog while the pattern is sent.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		LightState state = LightState.getInstance();
		assertEquals(LightState.CUSTOM, state.getType());
		// Sending sets LightState to the custom type with the count, before the frames have gone
		// out.
		assertEquals(2, state.getLightNum());
		// A second send while the first runs gets the running thread back and starts nothing.
		check(0);
		sendWith("3");
		// The second send changes nothing: the count and the stored pattern still belong to the
		// first send.
		assertEquals(2, state.getLightNum());
		// Row 1 held the speed-120 red and blue pattern, so its JSON is what the state keeps.
		CustomPattern sent = CustomPattern.CustomPatternFromJson(state.getCustomJson());
		assertEquals(120, sent.getSpeed());
		assertEquals(0xff0000ff, sent.getColor(1));

		// The progress dialog closes when sending ends, so its closing marks the frames as sent.
		waitLong(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		// Green first, then the start frame (steps + 1), the steps with the delay after the first,
		// and the end frame with the light count.
		assertEquals(LightStandIn.CUSTOM, light.getPattern());
		// The light's colour stays at the green sent first, in its one-digit-per-channel form.
		assertEquals(0x0f0, light.getColor());
		// Two steps give a start count of 3.
		assertEquals(3, light.getCustomCount());
		assertEquals(Arrays.asList(0xf00, 0x00f), light.getCustomSteps());
		assertEquals(120, light.getCustomSpeed());
		assertEquals(2, light.getLightNum());

		// The top bar's switch turns the light off, then on again by sending the saved pattern anew.
		click(main, R.id.include_top_reset);
		// The switch sends off; waitLong idles the looper while the light is polled.
		waitLong(new Callable<Boolean>() {
			public Boolean call() {
				return !light.isOn();
			}
		});
		// Turning back on sends the saved custom pattern again, so the light ends up with the same
		// steps and light count as before.
		click(main, R.id.include_top_reset);
		waitLong(new Callable<Boolean>() {
			public Boolean call() {
				return light.isOn() && light.getPattern() == LightStandIn.CUSTOM;
			}
		});
		assertEquals(Arrays.asList(0xf00, 0x00f), light.getCustomSteps());
		assertEquals(2, light.getLightNum());
	}

	@Test
	public void tipsDialogPagesItsAnimationAndFollowsThePreferences() throws Exception {
		// Tips are not marked as seen, so the tips dialog is open once the tab is shown.
		openTab(false);
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		ViewPager pager = (ViewPager) tips.findViewById(R.id.dialog_custom_pattern_tips_viewpager);
		View ok = tips.findViewById(R.id.dialog_custom_pattern_tips_ok_bt);
		CheckBox again = (CheckBox) tips.findViewById(R.id.dialog_custom_pattern_tips_cb);
		// OK is hidden until the last page.
		assertEquals(View.GONE, ok.getVisibility());

		pager.setCurrentItem(1);
		idle();
		GifDrawable gif = (GifDrawable) ((GifImageView) tips.findViewById(R.id.item_custom_pattern_tip_view_gifview))
				.getDrawable();
		// The GIF view is taken while page 1 is shown, and the same drawable is checked as pages
		// change.
		pager.setCurrentItem(2);
		idle();
		// The last page plays the animation and shows OK and the don't-show-again box.
		assertTrue(gif.isPlaying());
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertEquals(View.VISIBLE, again.getVisibility());
		pager.setCurrentItem(1);
		idle();
		// Leaving the last page stops the animation and hides OK again; coming back starts it once
		// more.
		assertFalse(gif.isPlaying());
		assertEquals(View.GONE, ok.getVisibility());
		pager.setCurrentItem(2);
		idle();
		assertTrue(gif.isPlaying());

		// "Don't show again", then OK: the first guide lies over the screen until tapped.
		again.setChecked(true);
		// OK with the box ticked closes the dialog and turns off the automatic help dialog.
		assertTrue(ok.performClick());
		idle();
		assertFalse(tips.isShowing());
		assertFalse(SharePreferenceUtil.isAutoShowHelpDialog(app()));
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		// The guide is the last view added to the activity's content.
		View guide = content.getChildAt(content.getChildCount() - 1);
		assertTrue(guide.performClick());
		// Tapping the guide removes it from the content and records it as seen.
		assertEquals(null, guide.getParent());
		assertTrue(SharePreferenceUtil.isCustomModeGuidePreSeen(app()));

		// Back on the tab, no tips come up by themselves; the help button still opens them.
		ShadowDialog.reset();
		// Leaving and coming back to the list opens no tips by themselves, since the automatic
		// help is now off.
		click(shown().getView(), R.id.main_list_pattern_new);
		click(shown().getView(), R.id.main_custom_pattern_cancel);
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, main.findViewById(R.id.include_top_help).getVisibility());
		// The top bar's help button still opens a dialog.
		click(main, R.id.include_top_help);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPatternThatIsNotJumpingSendsNothingAndTheProgressCloses() throws Exception {
		light = new LightStandIn(AppTestSupport.LIGHT);
		AppTestSupport.connectTo("\"Home\"");
		// A single Gradual pattern, to test sending a model other than Jumping.
		saved("Gradual", 120, 0xffff0000);
		openTab(true);
		check(0);
		sendWith("1");
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog still closes after a send that sends nothing.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		// No custom frame reached the light.
		assertEquals(0, light.getCustomCount());
	}
}
