/*
 * Fragment that plays songs imported from the device's media store, looping the chosen track with
 * a MediaPlayer and keeping the disc, the play button and the list highlight in step with
 * isPlaying. When the database holds no songs it shows an import panel, and importing copies music
 * entries into the database and rebuilds the list. init starts a background thread that, while
 * playing, passes the player's position to MusicCommand. release stops that loop and frees the
 * player.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.MainMusicListAdapter;
import com.welbera.itwinkle.wifi.bean.Music;
import com.welbera.itwinkle.wifi.cmds.MusicCommand;
import com.welbera.itwinkle.wifi.db.DBAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainLocalMusic extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageView mPrev;

	private ImageView mNext;

	private ImageView mPlay;

	private ImageView mITwinkleMusic;

	private ImageView mMyMusic;

	private ImageView mMusicDisc;

	private ListView mMusicList;

	private MediaPlayer mPlayer;

	private MainMusicListAdapter mAdapter;

	/**
	 * Index into mMusics. Previous and next wrap it around at both ends.
	 */
	private int mPlayingIndex = 0;

	private List<Music> mMusics;

	private LinearLayout mImportLayout;

	private ImageView mImport;
	
	private MusicCommand command;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_main_local_music, container, false);
		findViews();
		init();
		return view;
	}

	private void initMedia() {
	}

	/**
	 * Creates the player once and resets it on later calls so one instance is reused. The track is
	 * prepared synchronously on the calling thread, then looped.
	 */
	private void playMusic() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			mPlayer.reset();
		}
		// Highlights the new track before it loads. The caller has already set isPlaying, and any
		// load error turns it back to false.
		updateView(isPlaying);
		// The caller must make sure mMusics isn't empty.
		String path = mMusics.get(mPlayingIndex).mPath;
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.setLooping(true);
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			isPlaying = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			isPlaying = false;
		} catch (IOException e) {
			e.printStackTrace();
			isPlaying = false;
		}
		// A track that fails to load leaves the screen showing it stopped.
		updateView(isPlaying);
	}

	/**
	 * With no stored songs, mAdapter stays null until importMusic creates it, and updateView needs
	 * it.
	 */
	private void init() {
		mMusics = DBAdapter.getInstance(mActivity).getMusic();
		if (mMusics.size() == 0) {
			mImportLayout.setVisibility(View.VISIBLE);
			mMusicList.setVisibility(View.GONE);
		} else {
			mImportLayout.setVisibility(View.GONE);
			mMusicList.setVisibility(View.VISIBLE);
			mAdapter = new MainMusicListAdapter(mActivity, mMusics);
			mMusicList.setAdapter(mAdapter);
			updateView(isPlaying);
		}
		command = new MusicCommand(mActivity);
		// Each call sets the flag and starts a new polling thread; release clears the flag to end
		// it.
		runningBackground = true;
		new Thread(commandRunnable).start();
	}

	private void findViews() {
		mITwinkleMusic = (ImageView) view
				.findViewById(R.id.main_music_itwinkle_music);
		// Marks the my-music tab as active; both tabs go to BaseFragment's mOnActHandleListener.
		mITwinkleMusic.setActivated(false);
		mMyMusic = (ImageView) view.findViewById(R.id.main_music_my_music);
		mMyMusic.setActivated(true);
		mPrev = (ImageView) view.findViewById(R.id.main_music_prev);
		mNext = (ImageView) view.findViewById(R.id.main_music_next);
		mPlay = (ImageView) view.findViewById(R.id.main_music_play);
		mMusicDisc = (ImageView) view.findViewById(R.id.main_music_disc);

		mMusicList = (ListView) view.findViewById(R.id.main_music_list);
		mImportLayout = (LinearLayout) view
				.findViewById(R.id.main_local_import_layout);
		mImport = (ImageView) view.findViewById(R.id.main_local_music_import);

		mITwinkleMusic.setOnClickListener(mOnActHandleListener);
		mMyMusic.setOnClickListener(mOnActHandleListener);
		mPlay.setOnClickListener(this);
		mPrev.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mImport.setOnClickListener(this);
		mMusicList.setOnItemClickListener(this);
	}

	private void updateView(boolean isPlaying) {
		if (isPlaying) {
			mMusicDisc.setActivated(true);
			mPlay.setActivated(true);
		} else {
			mMusicDisc.setActivated(false);
			mPlay.setActivated(false);
		}
		mAdapter.highLight(mPlayingIndex);
		mMusicList.setSelection(mPlayingIndex);
	}

	/**
	 * Keeps the player object so a later playMusic can reset and reuse it.
	 */
	private void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mMusicList) {
			if (position == mMusics.size() - 1) {
				mPlayingIndex = position;
			} else {
				mPlayingIndex = position;
			}
			isPlaying = true;
			playMusic();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	/**
	 * Called from onDestroy. Ends the polling loop, frees the player and returns to the first
	 * track.
	 */
	public void release() {
		runningBackground = false;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		isPlaying = false;
		mPlayingIndex = 0;
	}

	/**
	 * Stops playback and updates the controls, but keeps the player for reuse.
	 */
	public void close() {
		isPlaying = false;
		updateView(isPlaying);
		stop();
	}

	/**
	 * Volatile because the polling thread reads it while the UI thread clears it.
	 */
	private volatile boolean runningBackground = true;
	private int mCompletionFlag =-1;
	/**
	 * While playing, it passes the position in milliseconds, with -1, to MusicCommand about every
	 * 5 ms. Exceptions are printed and the loop continues.
	 */
	Runnable commandRunnable = new Runnable() {
		@Override
		public void run() {
			while (runningBackground) {
				try{
					if (mPlayer!=null && isPlaying) {
						int time  = mPlayer.getCurrentPosition();
						command.getCommand(-1, time);
						Thread.sleep(5);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
	};
	/**
	 * Volatile because the polling thread reads it too.
	 */
	volatile boolean isPlaying = false;
	@Override
	public void onClick(View v) {
		// Without songs, play, previous and next have no track to act on.
		if (v != mImport && mMusics.size() == 0) {
			return;
		}
		if (v == mPlay) {
			if (isPlaying) {
				isPlaying = false;
				updateView(isPlaying);
				stop();
			} else {
				isPlaying = true;
				playMusic();
			}
		} else if (v == mPrev) {
			// From the first track it wraps to the last: with 5 songs, index 0 becomes 4.
			if (mPlayingIndex == 0) {
				mPlayingIndex = mMusics.size() - 1;
			} else {
				mPlayingIndex -= 1;
			}
			// When stopped, only the highlight moves, and the new track waits for play.
			if (isPlaying) {
				playMusic();
			} else {
				updateView(isPlaying);
			}
		} else if (v == mNext) {
			mCompletionFlag = 0;
			// From the last track it wraps to the first: with 5 songs, index 4 becomes 0.
			if (mPlayingIndex == mMusics.size() - 1) {
				mPlayingIndex = 0;
			} else {
				mPlayingIndex += 1;
			}
			if (isPlaying) {
				playMusic();
			} else {
				updateView(isPlaying);
			}
		} else if (v == mImport) {
			importMusic();
		}
	}

	/**
	 * Reads every audio row on external storage in the default sort order. Rows whose IS_MUSIC is
	 * 0 are skipped, and only the title and path are kept.
	 */
	private void importMusic() {
		List<Music> musics = new ArrayList<Music>();
		ContentResolver resolver = mActivity.getContentResolver();
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		cursor.getCount();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String tilte = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String url = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				cursor.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				int isMusic = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
				if (isMusic != 0) {
					Music music = new Music();
					music.mName = tilte;
					music.mPath = url;
					musics.add(music);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		// The list is read back from the database after saving, so it shows the stored rows and
		// not the local list.
		DBAdapter.getInstance(mActivity).saveMusic(musics);
		mImportLayout.setVisibility(View.GONE);
		mMusicList.setVisibility(View.VISIBLE);
		mMusics = DBAdapter.getInstance(mActivity).getMusic();
		mAdapter = new MainMusicListAdapter(mActivity, mMusics);
		mMusicList.setAdapter(mAdapter);
		initMedia();
	}
}
