/*
 * Plays the music tracks bundled in the assets for the device's current colour style and mirrors
 * playback to the device over WiFi. init builds the track list, initMedia prepares the first track
 * and starts a background thread, and each play, prev, next or list tap changes mPlayingIndex,
 * restarts MediaPlayer through playMusic and sends a track code with sendPlayCMD. While isPlaying
 * is set, the background thread feeds the index and playback position to MusicCommand. release
 * ends that thread and frees the player.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welbera.itwinkle.wifi.R;
import com.welbera.itwinkle.wifi.adapter.MainMusicListAdapter;
import com.welbera.itwinkle.wifi.bean.Music;
import com.welbera.itwinkle.wifi.cmds.MusicCommand;
import com.welbera.itwinkle.wifi.service.WiFiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * iTwinkle音乐 主界面
 */
public class MainITwinkleMusic extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView mITwinkleMusic, mMyMusic, mPrev, mNext, mPlay, mMusicDisc;
	private ListView mMusicList;
	private List<Music> mMusics = new ArrayList<Music>();
	private MainMusicListAdapter mAdapter;
	/**
	 * 当前正在播放哪首歌
	 */
	private int mPlayingIndex = 0;
	/**
	 * Volatile because the polling thread reads it while UI handlers change it.
	 */
	volatile boolean isPlaying;
	private MediaPlayer mPlayer;

	private MusicCommand command;
	/**
	 * Cleared by release so the polling loop in commandRunnable exits.
	 */
	private volatile boolean runningBackground = true;
	/**
	 * Loops until runningBackground is false; only while a player exists and isPlaying is set does
	 * it pass the current track index and position in milliseconds to MusicCommand, then pause 50
	 * ms.
	 */
	Runnable commandRunnable = new Runnable() {

		@Override
		public void run() {
			while (runningBackground) {
				try {
					if (null != mPlayer && isPlaying) {
						int time = mPlayer.getCurrentPosition();
						command.getCommand(mPlayingIndex, time);
						Thread.sleep(50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_main_itwinkle_music, container,
				false);
		findViews();
		init();
		initMedia();

		return view;
	}

	/**
	 * Must run after init, since it reads mMusics and mAdapter; it loads the first track into the
	 * player but does not start it.
	 */
	private void initMedia() {
		runningBackground = true;
		command = new MusicCommand(mActivity);
		new Thread(commandRunnable).start();
		// The player is created only once, so a recreated view reuses the existing instance until
		// release nulls it.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.i("sys111", "music--->" + mp.isLooping());
				}
			});
		}
		AssetFileDescriptor descriptor = mMusics.get(mPlayingIndex).mDescriptor;
		try {
			mPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			mPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mAdapter.highLight(mPlayingIndex);
		mMusicList.setSelection(mPlayingIndex);
	}

	/**
	 * Resets MediaPlayer to the idle state, which setDataSource requires, and resets the command
	 * generator so it restarts with the new track.
	 */
	private void playMusic() {
		mPlayer.reset();
		command.reset();
		updateView(isPlaying);
		AssetFileDescriptor descriptor = mMusics.get(mPlayingIndex).mDescriptor;
		try {
			mPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			mPlayer.prepare();
			// With looping on, the track repeats and the completion listener is not reached while
			// it plays.
			mPlayer.setLooping(true);
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} catch (IllegalStateException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		mMusics.clear();
		AssetManager am = mActivity.getAssets();
		// GREEN is the fallback when there is no application or service to ask.
		MusicCommand.Style style = MusicCommand.Style.GREEN;
		if (mApplication != null) {
			WiFiService service = mApplication.getService();
			if (service != null)
				style = service.getStyle();
		}
		try {
			String path = null;
			// The style selects an asset folder; every track found in it becomes a Music holding
			// an open descriptor.
			if (style == MusicCommand.Style.GREEN) {
				path = "music/G";
			} else if (style == MusicCommand.Style.BLUE) {
				path = "music/B";
			} else if (style == MusicCommand.Style.ORANGE) {
				path = "music/O";
			}
			String[] musics = am.list(path);
			for (String music : musics) {
				AssetFileDescriptor descriptor = am.openFd(path + "/" + music);
				Music _music = new Music();
				_music.mPath = music;
				// Takes the text after the last hyphen up to ".mp3", so "01-Star.mp3" gives
				// "Star"; a name without ".mp3" makes substring throw.
				_music.mName = music.substring(music.lastIndexOf("-") + 1,
						music.lastIndexOf(".mp3"));
				_music.mDescriptor = descriptor;
				mMusics.add(_music);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mAdapter = new MainMusicListAdapter(mActivity, mMusics);
		mMusicList.setAdapter(mAdapter);

	}

	private void findViews() {
		mITwinkleMusic = (ImageView) view
				.findViewById(R.id.main_music_itwinkle_music);
		mITwinkleMusic.setActivated(true);
		mMyMusic = (ImageView) view.findViewById(R.id.main_music_my_music);
		mPrev = (ImageView) view.findViewById(R.id.main_music_prev);
		mNext = (ImageView) view.findViewById(R.id.main_music_next);
		mPlay = (ImageView) view.findViewById(R.id.main_music_play);

		mMusicDisc = (ImageView) view.findViewById(R.id.main_music_disc);
		mMusicList = (ListView) view.findViewById(R.id.main_music_list);

		mITwinkleMusic.setOnClickListener(mOnActHandleListener);
		mMyMusic.setOnClickListener(mOnActHandleListener);
		mPlay.setOnClickListener(this);
		mPrev.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mMusicList.setOnItemClickListener(this);
	}

	/**
	 * Besides the activated state of the disc and play button, moves the list highlight and scroll
	 * position to mPlayingIndex.
	 */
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

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mMusicList) {
			// Tapping the last row plays index 0 rather than that row.
			if (position == mMusics.size() - 1) {
				mPlayingIndex = 0;
			} else {

				mPlayingIndex = position;
			}
			isPlaying = true;
			playMusic();
			sendPlayCMD();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	public void release() {
		// Stops the polling thread before the player is released and set to null, after which the
		// loop's null check skips it.
		runningBackground = false;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		isPlaying = false;
		mPlayingIndex = 0;
	}

	private void stop() {
		if (mPlayer != null)
			mPlayer.stop();
	}

	/**
	 * Stops playback and resets the controls without sending any command to the device.
	 */
	public void close() {
		isPlaying = false;
		updateView(isPlaying);
		stop();
	}

	/**
	 * Writes on a new thread so the UI thread never waits on the WiFi service; the buffer is ten
	 * shorts whose second value is the track code.
	 */
	private void sendPlayCMD() {
		final WiFiService service = mApplication.getService();
		new Thread() {
			public void run() {
				super.run();
				short[] buffer;
				if (mPlayingIndex == mMusics.size() - 1) {
					buffer = new short[] { 0xff, (short) (byte) 0xdf, 0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00 };
				} else {
					// the track code is sign-extended from a single byte
					buffer = new short[] { 0xff,
							(short) (byte) (200 + mPlayingIndex + 9),
							0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
				}

				if (null != service)
					service.write(buffer);
			}
		}.start();
	}

	private void sendStopCMD() {

	}

	@Override
	public void onClick(View v) {
		if (v == mPlay) {
			if (isPlaying) {
				isPlaying = false;
				updateView(isPlaying);
				stop();
				sendStopCMD();
			} else {
				isPlaying = true;
				playMusic();
				sendPlayCMD();
			}
		} else if (v == mPrev) {
			// Wrapping skips the last track: with five tracks, prev from 0 goes to 3.
			if (mPlayingIndex == 0) {
				mPlayingIndex = mMusics.size() - 1 - 1;
			} else {
				mPlayingIndex--;
			}
			if (isPlaying) {
				playMusic();
				sendPlayCMD();
			} else {
				updateView(isPlaying);
			}
		} else if (v == mNext) {
			// Next from the second-to-last index wraps to 0, so with five tracks 3 goes to 0 and
			// index 4 is never reached.
			if (mPlayingIndex == mMusics.size() - 1 - 1) {
				mPlayingIndex = 0;
			} else {
				mPlayingIndex++;
			}
			if (isPlaying) {
				playMusic();
				sendPlayCMD();
			} else {
				updateView(isPlaying);
			}
		}
	}
}
