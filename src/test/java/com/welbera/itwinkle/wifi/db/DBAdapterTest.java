/*
 * Runs DBAdapter against Robolectric's application database and checks four kinds of records.
 * Custom patterns are checked for insert, read-back order, update and delete. The music list is
 * checked for whole-list replacement. Home networks are checked keyed by SSID with surrounding
 * quotes ignored. Linked lights are checked ordered by their index. Each test assumes an empty
 * database at the start, as the first pattern ids of 1 and 2 show.
 */
package com.welbera.itwinkle.wifi.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.bean.Music;
import com.welbera.itwinkle.wifi.bean.WiFiItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

	/**
	 * Builds a pattern with one step: the buffer plus the colour 0xff00ff00 it came from, so both
	 * the buffer and the colour can be checked after a read-back.
	 */
	private static CustomPattern pattern(int speed, short[] step) {
		CustomPattern p = new CustomPattern(3);
		p.setModel("Jumping");
		p.setSpeed(speed);
		p.add(step, 0xff00ff00);
		return p;
	}

	@Test
	public void customPatternsSaveReadUpdateAndDelete() {
		db.saveCMD(pattern(10, new short[] { 0x18, 254, 0, 15, 0 }));
		db.saveCMD(pattern(20, new short[] { 0x18, 254, 15, 0, 0 }));
		List<CustomPattern> saved = db.getCMD();
		assertEquals(2, saved.size());
		// Newest first, each with its row id.
		assertEquals(2, saved.get(0).mID);
		assertEquals(20, saved.get(0).getSpeed());
		assertEquals(1, saved.get(1).mID);
		assertArrayEquals(new short[] { 0x18, 254, 0, 15, 0 }, saved.get(1).getBuffer(0));
		assertEquals(0xff00ff00, saved.get(1).getColor(0));

		// The pattern read back carries its row id 1, so saving it again updates that row: the
		// count stays 2 and the new speed 99 shows at position 1.
		CustomPattern first = saved.get(1);
		first.setSpeed(99);
		db.saveCMD(first);
		saved = db.getCMD();
		assertEquals(2, saved.size());
		assertEquals(99, saved.get(1).getSpeed());

		// deleteCMD returns the number of rows removed: 1 the first time, 0 when id 2 is already
		// gone.
		assertEquals(1, db.deleteCMD(2));
		assertEquals(0, db.deleteCMD(2));
		assertEquals(1, db.getCMD().size());
	}

	private static Music music(String name) {
		Music m = new Music();
		m.mName = name;
		m.mPath = "/sdcard/" + name + ".mp3";
		return m;
	}

	@Test
	public void savedMusicReplacesTheList() {
		db.saveMusic(Arrays.asList(music("a"), music("b")));
		assertEquals(2, db.getMusic().size());
		// Saving a second list drops the first: only "c" remains, with its path.
		db.saveMusic(Arrays.asList(music("c")));
		List<Music> list = db.getMusic();
		assertEquals(1, list.size());
		assertEquals("c", list.get(0).mName);
		assertEquals("/sdcard/c.mp3", list.get(0).mPath);
	}

	@Test
	public void homeNetworksAreKeyedByTheirNameWithoutQuotes() {
		db.saveSSID("\"Home\"", "pw1");
		db.saveSSID("Home", "pw2");
		// The quoted and unquoted names hit the same row, so the later save "pw2" wins.
		assertEquals("pw2", db.getPasswordBySSIS("\"Home\""));
		db.updatePaword("Home", "pw3");
		db.updateIP("Home", "/10.0.0.7");
		db.updateCount("Home", 3);
		assertEquals("pw3", db.getPasswordBySSIS("Home"));
		assertEquals("/10.0.0.7", db.getIPBySsid("\"Home\""));
		assertEquals(3, db.getCountBySSID("Home"));
		// Updates do not create rows.
		db.updatePaword("Other", "x");
		assertNull(db.getPasswordBySSIS("Other"));
		assertEquals(0, db.getCountBySSID("Other"));
		assertNull(db.getIPBySsid(null));

		db.deleteSSID("\"Home\"");
		assertNull(db.getPasswordBySSIS("Home"));
	}

	private static WiFiItem ap(int index, String mac) {
		WiFiItem w = new WiFiItem();
		w.mIndex = index;
		w.mSSID = "light " + index;
		w.mMac = mac;
		return w;
	}

	@Test
	public void linkedLightsAreOrderedByIndex() {
		// An empty table reports 1 here, and so does the table after clearAp at the end.
		assertEquals(1, db.getWiFiCount());
		assertTrue(db.saveAp(ap(3, "m3")) > 0);
		assertTrue(db.saveAp(ap(1, "m1")) > 0);
		assertTrue(db.saveAp(ap(7, "m7")) > 0);
		// The same SSID updates its row and returns 0.
		assertEquals(0, db.saveAp(ap(3, "m3b")));
		assertTrue(db.existsAp("m3b"));
		assertFalse(db.existsAp("m3"));

		assertEquals("light 7", db.getLast().mSSID);
		assertEquals(1, db.getFirstWiFi().mIndex);
		// getIndex gives the highest index: 7 now, 3 after removing 7, 0 after clearAp.
		assertEquals(7, db.getIndex());
		assertEquals(3, db.getWiFiCount());
		List<WiFiItem> list = db.getWiFiList();
		// The list runs from the highest index down: 7, 3, 1.
		assertEquals(Arrays.asList(7, 3, 1), Arrays.asList(list.get(0).mIndex, list.get(1).mIndex, list.get(2).mIndex));
		assertEquals("m3b", list.get(1).mMac);

		db.remove(7);
		assertEquals(3, db.getIndex());
		db.clearAp();
		assertEquals(0, db.getIndex());
		assertEquals(1, db.getWiFiCount());
	}
}
