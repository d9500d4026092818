/*
 * Round-trip tests for the JSON of LightState, whose single shared instance is cleared by release
 * before each test, and of CustomPattern. A value set before toJson must come back unchanged from
 * getInstance or CustomPatternFromJson, and keys missing from the JSON keep their defaults.
 */
package com.welbera.itwinkle.wifi.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeanJsonTest {

	@Before
	public void setUp() {
		LightState.release();
	}

	@Test
	public void lightStateSurvivesJson() {
		LightState state = LightState.getInstance();
		state.setOn(false);
		state.setType(LightState.SYSTEM_PATTERN);
		state.setMode(4);
		state.setColor(3);
		state.setValue(120);
		state.setLightNum(2);
		state.setCustomJson("{}");
		String json = state.toJson();
		// Releasing the state is what lets getInstance(json) build a new one from the JSON.
		LightState.release();

		LightState back = LightState.getInstance(json);
		assertNotSame(state, back);
		assertFalse(back.isOn());
		assertEquals(LightState.SYSTEM_PATTERN, back.getType());
		assertEquals(4, back.getMode());
		assertEquals(3, back.getColor());
		assertEquals(120, back.getValue());
		assertEquals(2, back.getLightNum());
		assertEquals("{}", back.getCustomJson());
		// Once there is a state, a later JSON is ignored.
		assertSame(back, LightState.getInstance("{\"type\":3}"));
	}

	@Test
	public void missingKeysKeepTheDefaults() {
		// Only the type is given, so on stays true and the custom JSON stays empty, their
		// defaults.
		LightState state = LightState.getInstance("{\"type\":1}");
		assertEquals(LightState.COLOR, state.getType());
		assertTrue(state.isOn());
		assertEquals("", state.getCustomJson());
	}

	@Test
	public void customPatternSurvivesJson() {
		CustomPattern p = new CustomPattern(4);
		p.setModel("Jumping");
		p.setSpeed(30);
		// Each add stores a buffer of shorts with a colour; the length of 4 comes from the
		// constructor and stays separate from the two entries added.
		p.add(new short[] { 0x18, 254, 15, 0, 0 }, 0xff0000ff);
		p.add(new short[] { 0x18, 254, 0, 15, 0 }, 0xff00ff00);

		CustomPattern back = CustomPattern.CustomPatternFromJson(p.toJson());
		assertEquals("Jumping", back.getModel());
		assertEquals(30, back.getSpeed());
		assertEquals(4, back.getLength());
		assertEquals(2, back.size());
		assertEquals(2, back.getBufferCount());
		assertArrayEquals(new short[] { 0x18, 254, 0, 15, 0 }, back.getBuffer(1));
		assertEquals(0xff00ff00, back.getColor(1));
		// An index past the last buffer gives null rather than throwing.
		assertNull(back.getBuffer(2));
	}
}
