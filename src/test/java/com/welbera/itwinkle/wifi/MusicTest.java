package com.welbera.itwinkle.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbera.itwinkle.wifi.bean.Music;
import com.welbera.itwinkle.wifi.cmds.MusicCommand;
import com.welbera.itwinkle.wifi.db.DBAdapter;
import com.welbera.itwinkle.wifi.fragments.MainITwinkleMusic;
import com.welbera.itwinkle.wifi.fragments.MainLocalMusic;

import light.LightStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The music screens hosted in Main, the timing tables and the frames they send. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	private LightStandIn light;
	/**
	 * Stays null in tests that never open Main, such as the FileSelector and MusicCommand tests,
	 * which is why tearDown checks it.
	 */
	private ActivityController<Main> main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
		light = new LightStandIn(AppTestSupport.LIGHT);
		AppTestSupport.connectTo("Home");
		// Every data source reports a 45 s duration and no preparation delay, so a tapped track is
		// playing as soon as the tap is handled.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(45000, 0));
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.destroy(); // the fragments' release ends their command threads
		}
		light.stop();
		AppTestSupport.tearDown();
	}

	/** Main as the app opens it (DuctLeader's "next" on the link-complete screen), showing screen. */
	private Main openMain(Fragment screen) {
		// A bare View carrying R.id.complete_next stands for the link-complete screen's next
		// button when it is passed to onFragmentClick.
		DuctLeader duct = AppTestSupport.startApp();
		View next = new View(duct);
		next.setId(R.id.complete_next);
		duct.onFragmentClick(next);
		Intent intent = shadowOf(duct).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		// Main is built from the intent DuctLeader started, so it sees the same extras the app
		// would pass.
		main = Robolectric.buildActivity(Main.class, intent).setup();
		// commitNow attaches the fragment at once, so getView() is ready when openMain returns.
		main.get().getFragmentManager().beginTransaction().replace(R.id.fragment_content, screen).commitNow();
		AppTestSupport.idle();
		return main.get();
	}

	private void tap(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		AppTestSupport.idle();
	}

	private ListView list(Fragment screen) {
		return (ListView) screen.getView().findViewById(R.id.main_music_list);
	}

	/** The highlighted row: the track the screen plays or will play. */
	private int highlighted(ListView list) {
		// The row whose text colour is text_blue is the highlighted one; -1 means no row has it.
		int blue = list.getResources().getColor(R.color.text_blue);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row from the adapter's current state,
			// not from whatever the ListView last drew.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.view);
			if (row.getCurrentTextColor() == blue) return i;
		}
		return -1;
	}

	private MediaPlayer player(Fragment screen) {
		// Reads the fragment's private mPlayer field by reflection to ask whether it is playing.
		return ReflectionHelpers.getField(screen, "mPlayer");
	}

	private void waitForCodes(final Integer... codes) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The whole list is compared in order, so a missing, extra or reordered code keeps
				// the condition false.
				return light.getMusicCodes().equals(Arrays.asList(codes));
			}
		});
	}

	@Test
	public void trackListShowsTheAssetTracksByName() {
		MainITwinkleMusic screen = new MainITwinkleMusic();
		openMain(screen);
		ListView list = list(screen);
		// Eight asset tracks, so the last row is index 7 and size - 2 is 6.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Sparkle", ((Music) list.getAdapter().getItem(0)).mName);
		assertEquals("Medley", ((TextView) list.getAdapter().getView(7, null, list).findViewById(R.id.view)).getText().toString());
		assertEquals(0, highlighted(list));
	}

	@Test
	public void playPausePrevNextWrapAndSendThePlayCommand() throws Exception {
		MainITwinkleMusic screen = new MainITwinkleMusic();
		openMain(screen);
		ListView list = list(screen);

		tap(screen, R.id.main_music_play); // track 0: 200 + 0 + 9
		assertTrue(player(screen).isPlaying());
		assertTrue(screen.getView().findViewById(R.id.main_music_play).isActivated());
		// Track n sends 200 + n + 9: track 0 gives 209 = 0xd1, track 1 gives 210 = 0xd2, and track
		// 6 gives 215 = 0xd7.
		waitForCodes(0xd1);
		tap(screen, R.id.main_music_next);
		waitForCodes(0xd1, 0xd2);
		tap(screen, R.id.main_music_prev);
		waitForCodes(0xd1, 0xd2, 0xd1);
		tap(screen, R.id.main_music_prev); // from 0 back to size - 2, never the last track
		assertEquals(6, highlighted(list));
		waitForCodes(0xd1, 0xd2, 0xd1, 0xd7);
		tap(screen, R.id.main_music_next); // size - 2 wraps to 0
		waitForCodes(0xd1, 0xd2, 0xd1, 0xd7, 0xd1);

		tap(screen, R.id.main_music_play); // pause: a track change only moves the highlight
		assertFalse(player(screen).isPlaying());
		// The disc view's activated state follows playback as well as the play button's.
		assertFalse(screen.getView().findViewById(R.id.main_music_disc).isActivated());
		tap(screen, R.id.main_music_next);
		assertEquals(1, highlighted(list));

		// Index 7 is the last row; it highlights and plays track 0, which sends 0xd1 again.
		list.performItemClick(null, 7, 7); // the last row plays track 0
		assertEquals(0, highlighted(list));
		assertTrue(player(screen).isPlaying());
		waitForCodes(0xd1, 0xd2, 0xd1, 0xd7, 0xd1, 0xd1);
	}

	@Test
	public void playingTrackDrivesTheLightByItsTableAndReplayRestartsIt() throws Exception {
		MainITwinkleMusic screen = new MainITwinkleMusic();
		openMain(screen);
		tap(screen, R.id.main_music_next);
		tap(screen, R.id.main_music_play); // track 1 plays table02: {500, 202} first
		waitForCodes(0xd2);
		AppTestSupport.idleFor(500);
		waitForCodes(0xd2, 0x10);

		tap(screen, R.id.main_music_play);
		// The first tap pauses and the second plays again, from position 0 with the table back at
		// its first row.
		tap(screen, R.id.main_music_play); // replay starts at 0, and so does the show
		waitForCodes(0xd2, 0x10, 0xd2);
		AppTestSupport.idleFor(500);
		waitForCodes(0xd2, 0x10, 0xd2, 0x10);
	}

	@Test
	public void tabButtonsSwitchBetweenTheMusicScreens() {
		MainITwinkleMusic screen = new MainITwinkleMusic();
		Main activity = openMain(screen);
		tap(screen, R.id.main_music_my_music);
		Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_content);
		assertTrue(shown instanceof MainLocalMusic);
		// No songs imported yet: play, next and previous have nothing to play.
		for (int id : new int[] { R.id.main_music_play, R.id.main_music_next, R.id.main_music_prev }) {
			tap(shown, id);
		}
		// With an empty list, none of the three taps starts playback, so play stays inactive.
		assertFalse(shown.getView().findViewById(R.id.main_music_play).isActivated());
		tap(shown, R.id.main_music_itwinkle_music);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof MainITwinkleMusic);
	}

	@Test
	public void importSavesThePhonesMusicAndListsIt() {
		// Registers Media under the "media" authority, which MediaStore audio URIs use, so the
		// import's query reaches it.
		Robolectric.setupContentProvider(Media.class, "media");
		Main activity = openMain(new MainITwinkleMusic());
		tap(activity.getFragmentManager().findFragmentById(R.id.fragment_content), R.id.main_music_my_music);
		Fragment local = activity.getFragmentManager().findFragmentById(R.id.fragment_content);
		assertEquals(View.VISIBLE, local.getView().findViewById(R.id.main_local_import_layout).getVisibility());

		tap(local, R.id.main_local_music_import);
		List<Music> saved = DBAdapter.getInstance(activity).getMusic();
		assertEquals(1, saved.size()); // the ringtone is no music
		assertEquals("/sdcard/Music/song.mp3", saved.get(0).mPath);
		// Once music is saved, the import prompt is hidden and the list shows the saved rows.
		assertEquals(View.GONE, local.getView().findViewById(R.id.main_local_import_layout).getVisibility());
		assertEquals("Song", ((Music) list(local).getAdapter().getItem(0)).mName);
	}

	@Test
	public void aTappedRowOfThePhonesSongsPlaysThatSongTheLastToo() {
		List<Music> songs = new ArrayList<Music>();
		for (String name : new String[] { "One", "Two" }) {
			Music song = new Music();
			song.mName = name;
			song.mPath = "/sdcard/Music/" + name + ".mp3";
			songs.add(song);
		}
		// The songs are saved before the screen opens, so MainLocalMusic lists them from the
		// database on creation.
		DBAdapter.getInstance(AppTestSupport.app()).saveMusic(songs);
		MainLocalMusic screen = new MainLocalMusic();
		openMain(screen);
		// Unlike the asset list, the last row here plays its own song.
		list(screen).performItemClick(null, 1, 1);
		assertEquals(1, highlighted(list(screen)));
		assertTrue(player(screen).isPlaying());
	}

	@Test
	public void fileSelectorReturnsTheBaseFile() {
		ActivityController<FileSelector> selector = Robolectric.buildActivity(FileSelector.class).setup();
		// FileSelector is started with no intent; one second of app time lets it finish with the
		// base file's Uri under "data".
		AppTestSupport.idleFor(1000);
		assertTrue(selector.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selector.get()).getResultCode());
		Uri uri = shadowOf(selector.get()).getResultIntent().getParcelableExtra("data");
		assertTrue(uri.getPath().endsWith("/iTwinkle WiFi/iTwinkleWiFiBase.dat"));
	}

	/** A row fires once, within 100 ms of its time; another table starts again at its row 0. */
	@Test
	public void tableRowsFireOnceNearTheirTimeAndATableSwitchRestarts() throws Exception {
		MusicCommand command = new MusicCommand(AppTestSupport.startApp());
		command.getCommand(0, 399); // table01: {500, 194}, {2000, 194}
		// 399 is 101 ms before the 500 row and fires nothing; 400 is within 100 and fires it
		// (0x19); 600 fires nothing more, since that row has already fired.
		command.getCommand(0, 400);
		command.getCommand(0, 600);
		command.getCommand(1, 600); // table02: {500, 202}
		// Back on table01 after the switch, the table restarts at row 0, so the 500 row fires a
		// second time.
		command.getCommand(0, 500);
		command.getCommand(0, 1899);
		// 1899 is 101 ms before the 2000 row and fires nothing; 2100 is within 100 and fires it,
		// giving four codes in all.
		command.getCommand(0, 2100);
		waitForCodes(0x19, 0x10, 0x19, 0x19);
	}

	/** Codes from 193 send single lights three values, other items a pattern frame. */
	@Test
	public void singleLightsGetThreeValueFramesOthersPatternFrames() throws Exception {
		MusicCommand command = new MusicCommand(AppTestSupport.startApp());
		command.handle(194, MusicCommand.ItemType.SingleLight);
		command.handle(194, MusicCommand.ItemType.SingleLightHasMusic);
		command.handle(1, MusicCommand.ItemType.SingleLight);
		command.handle(194, MusicCommand.ItemType.Default);
		// Only code 1 on a single light and 194 on a Default item reach the pattern codes; both
		// 194 single-light calls go to getSingleLights instead.
		waitForCodes(0x01, 0x19);
		assertEquals(Arrays.asList(0x1f0000, 0x001f00), light.getSingleLights());

		// 193 fades a single light from 31 above the base values down to them, never below.
		command.handle(193, MusicCommand.ItemType.SingleLight);
		// 42 frames: the two earlier single-light frames plus 40 from the fade.
		AppTestSupport.waitFor(() -> light.getSingleLights().size() == 42);
		List<Integer> fade = light.getSingleLights().subList(2, 42);
		for (int i = 0; i < 40; i++) {
			// Frame i holds 31 - i in each of the three bytes: 0x1f1f1f at i = 0, 0x010101 at i =
			// 30, and 0 from i = 31 to 39.
			assertEquals("frame " + i, Math.max(31 - i, 0) * 0x010101, (int) fade.get(i));
		}
	}

	/** The phone's audio as MediaStore gives it: one song and one ringtone. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_MUSIC });
			// IS_MUSIC is 1 for the song and 0 for the ringtone, and only the song is saved by the
			// import.
			c.addRow(new Object[] { "Song", "Album", "Artist", "/sdcard/Music/song.mp3", 180000, 1 });
			c.addRow(new Object[] { "Ring", "", "", "/sdcard/Ringtones/ring.ogg", 3000, 0 });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
