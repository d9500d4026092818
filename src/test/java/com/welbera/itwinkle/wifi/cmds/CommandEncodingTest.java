package com.welbera.itwinkle.wifi.cmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The light's frames and the command buffers. Expected values are worked out by hand: each short
 * becomes two hex digits, and each password character is sent as its code minus 10, so "2015"
 * travels as "(&'+" and "1234" as "'()*".
 */
@RunWith(RobolectricTestRunner.class)
public class CommandEncodingTest {

	private static final short[] CMD = { 0x04, 0xfe, 0x0f, 0x30, 0x00 };

	@Test
	public void framesSetLinesAndPasswordChange() {
		assertEquals("kleCMD04fe0f3000(&'+", CMDObject.getCmd(CMD, "2015"));
		// The access point's number picks the prefix, e.g. "kleCM$" for number 5.
		assertEquals("kleCM$04fe0f3000'()*", CMDObject.getCmd("kleCM$", CMD, "1234"));
		assertEquals("kleSetreboot", CMDObject.getCmd("reboot"));
		// New password "1234" as hex of code minus 10, then the old one shifted.
		assertEquals("kleCMDa82728292a(&'+", CMDObject.getCmd("2015", "1234", ""));
		assertEquals("kleCM$a82728292a(&'+", CMDObject.getCmd("2015", "1234", "kleCM$"));
	}

	@Test
	public void contextFramesCarryTheStoredPassword() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("kleCMD04fe0f3000(&'+", CMDObject.getCmd(context, CMD));
		SharePreferenceUtil.savePwd(context, "1234");
		assertEquals("kleCMD04fe0f3000'()*", CMDObject.getCmd(context, CMD));
		assertEquals("kleCM$04fe0f3000'()*", CMDObject.getCmd(context, "kleCM$", CMD));
		// Back to "2015", proven by the stored "1234".
		assertEquals("kleCM$a82826272b'()*", CMDObject.getCmd(context, "2015", "kleCM$"));
	}

	@Test
	public void colourBuffersKeepTheHighNibbleOfBlueGreenRed() {
		// Alpha 255 is held to 254; red ff, green 30, blue 00.
		assertArrayEquals(new short[] { 0x28, 254, 0, 3, 15 }, new ColorCommand(0xffff3000).getBuffer(null));
		// Black would be all nibbles 0, sent as 1; unsaved colours use 0x18.
		assertArrayEquals(new short[] { 0x18, 254, 1, 1, 1 }, new ColorCommand(0xff000000, false).getBuffer(null));
		// Alpha 0 is sent as 1.
		assertArrayEquals(new short[] { 0x28, 1, 5, 3, 1 }, new ColorCommand(0x00123456).getBuffer(null));
		assertArrayEquals(new short[] { 0x18, 1, 15, 8, 1 }, new CustomColor(0xff1080ff, 0).getBuffer(null));
		assertArrayEquals(new short[] { 0x18, 254, 15, 8, 1 }, new CustomColor(0xff1080ff, 999).getBuffer(null));
	}

	@Test
	public void dimmerAndSpeedAreHeldWithin1To254() {
		assertArrayEquals(new short[] { 0x04, 1, 0, 0, 0 }, new DimmerCommand(0, true).getBuffer(null));
		assertArrayEquals(new short[] { 0x04, 254, 1, 0, 0 }, new DimmerCommand(300, false).getBuffer(null));
		assertArrayEquals(new short[] { 0x04, 128, 0, 0, 0 }, new DimmerCommand(128, true).getBuffer(null));
		assertArrayEquals(new short[] { 0x20, 1, 0, 0, 0 }, new SpeedCommand(0).getBuffer(null));
		assertArrayEquals(new short[] { 0x20, 77, 0, 0, 0 }, new SpeedCommand(77).getBuffer(null));
		assertArrayEquals(new short[] { 0x20, 254, 0, 0, 0 }, new SpeedCommand(255).getBuffer(null));
	}

	@Test
	public void patternsCarrySpeedNibblesAndColoursTheirOwnFlag() {
		// Speed ab: high nibble a over byte 2's low nibble, low nibble b in byte 3's high nibble.
		assertArrayEquals(new short[] { 0x22, 0xfe, 0xaf, 0xb0, 0 }, new PatternCommand(true, 1, 0, 0xab).getBuffer(null));
		assertArrayEquals(new short[] { 0x21, 0, 0, 0x10, 0 }, new PatternCommand(true, 0, 0, 0).getBuffer(null));
		assertArrayEquals(new short[] { 0x2a, 0xfe, 0xff, 0xe0, 0 }, new PatternCommand(true, 6, 0, 300).getBuffer(null));
		// Pattern 7 takes no speed.
		assertArrayEquals(new short[] { 0x27, 0, 0, 0, 0 }, new PatternCommand(true, 7, 0, 100).getBuffer(null));
		// A colour for pattern 0 has 0 in byte 1, any other pattern 0xfe; yellow is green and red.
		assertArrayEquals(new short[] { 0x01, 0, 0, 0x0f, 0x0f }, new PatternCommand(false, 0, 2, 0).getBuffer(null));
		assertArrayEquals(new short[] { 0x01, 0xfe, 0x0f, 0, 0 }, new PatternCommand(false, 3, 5, 0).getBuffer(null));
	}
}
