/*
 * A singleton that drives three independent MediaPlayer channels, numbered 0 to 2, for game audio.
 * Each play call trims the path, releases that channel's old player and builds a new one. The new
 * player loads from the writable directory when the file exists there and from the bundled assets
 * otherwise. Volume, pause, resume, stop and release all switch on the channel number and do
 * nothing for any other value. Per-channel fields keep the last volume and paused flag even while
 * no player exists. The static TrackInfo list is replayed and then emptied by
 * playMusicThatWasStartedInBackground.
 */
package butils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class BMediaPlayer implements MediaPlayer.OnPreparedListener {

	private static final String TAG = "BMediaPlayer";
	/**
	 * Built eagerly, and the private constructor makes getInstance the only way to reach it, so
	 * every caller shares the same three channels.
	 */
	private static final BMediaPlayer instance = new BMediaPlayer();
	
	private static final List<BMediaPlayer.TrackInfo> musicThatWasStartedInBackground = new ArrayList<BMediaPlayer.TrackInfo>();
	
	private BMediaPlayer(){}

	public static BMediaPlayer getInstance(){
		return instance;
	}

	/**
	 * Each channel has a player, a thread, looping and paused flags, a volume and a path; the
	 * thread fields are only read in release, where they are interrupted and cleared.
	 */
	private MediaPlayer mFirstPlayer = null; 
	private Thread mFirstThread = null;
	private boolean mFirstChannelLooped = false;
	private boolean mFirstChannelPaused = false;
	private float mFirstChannelVolume = 0.f;
	private String mFirstChannelPath;

	private MediaPlayer mSecondPlayer = null;
	private Thread mSecondThread = null;
	private boolean mSecondChannelLooped = false;
	private boolean mSecondChannelPaused = false;
	private float mSecondChannelVolume = 0.f;
	private String mSecondChannelPath;
	
	private MediaPlayer mThirdPlayer = null;
	private Thread mThirdThread = null;
	private boolean mThirdChannelLooped = false;
	private boolean mThirdChannelPaused = false;
	private float mThirdChannelVolume = 0.f;
	private String mThirdChannelPath;
	
	public void play(int playerNumber, String filePath, boolean bLoops) {
		switch (playerNumber) {
		case 0:
			playFirstChannel(filePath, bLoops);
			break;
		case 1:
			playSecondChannel(filePath, bLoops);
			break;
		case 2:
			playThirdChannel(filePath, bLoops);
			break;
		default:
			break;
		}
	}
	
	public void playFirstChannel(String filePath, boolean bLoops) {
		// filePath must not be null because indexOf is called on it; for
		// "assets/res/sounds/hit.mp3" the index is 7, and skipping the 11 characters of
		// "res/sounds/" leaves "hit.mp3".
		int resIndex = filePath.indexOf("res/sounds/");
		if (resIndex!=-1) {
			filePath  = filePath.substring(resIndex + 11, filePath.length());
		} else {
			// Only "res/" is cut here, so "x/res/music/theme.mp3" becomes "music/theme.mp3"; a
			// path with neither prefix is kept unchanged.
			if(filePath.indexOf("res/music/")!=-1) {
				filePath = filePath.substring(filePath.indexOf("res/")+4, filePath.length());
			}
		}
		mFirstChannelPath = filePath;
		mFirstChannelLooped = bLoops;

		// The old player is freed before loading; with an empty path the channel ends up with a
		// null player and stays silent.
		release(0);
		if (mFirstChannelPath != null && !mFirstChannelPath.equals("")) {
			mFirstPlayer = loadAndPlay(mFirstChannelPath, mFirstChannelLooped);
		}
	}
	
	public void playSecondChannel(String filePath, boolean bLoops) {
		int resIndex = filePath.indexOf("res/sounds/");
		if (resIndex!=-1) {
			filePath  = filePath.substring(resIndex + 11, filePath.length());
		} else {
			if(filePath.indexOf("res/music/")!=-1) {
				filePath = filePath.substring(filePath.indexOf("res/")+4, filePath.length());
			}
		}
		mSecondChannelPath = filePath;
		mSecondChannelLooped = bLoops;

		release(1);
		if (mSecondChannelPath != null && ! mSecondChannelPath.equals("")) {
			mSecondPlayer = loadAndPlay(mSecondChannelPath, mSecondChannelLooped);
		}
	}

	public void playThirdChannel(String filePath, boolean bLoops) {
		int resIndex = filePath.indexOf("res/sounds/");
		if (resIndex!=-1) {
			filePath  = filePath.substring(resIndex + 11, filePath.length());
		} else {
			if(filePath.indexOf("res/music/")!=-1) {
				filePath = filePath.substring(filePath.indexOf("res/")+4, filePath.length());
			}
		}
		mThirdChannelPath = filePath;
		mThirdChannelLooped = bLoops;

		release(2);
		
		if (mThirdChannelPath != null && !mThirdChannelPath.equals("")) {
			mThirdPlayer = loadAndPlay(mThirdChannelPath, mThirdChannelLooped);
		}
	}
	
	/**
	 * The player is returned even when both sources fail, so the caller stores a player that never
	 * started.
	 */
	private MediaPlayer loadAndPlay(String path, boolean looping) {
		MediaPlayer p = new MediaPlayer();
		p.setOnPreparedListener(this);
		AssetFileDescriptor afd = null;
		boolean shouldUseAssets = true;
		// Prefer a file in the writable directory; fall back to the bundled assets.
		try {
			// The trimmed relative path is appended directly to the writable directory path.
			String fullPath = Cocos2dxHelper.getCocos2dxDirectoryWritablePath() + path;
			File sndeffect = new File(fullPath);
			if(sndeffect.exists()) {
				p.setLooping(looping);
				p.setDataSource(fullPath);
				p.prepare();
				p.start();
				// Reached only if prepare and start both succeeded, so any failure in the writable
				// path falls through to the assets.
				shouldUseAssets = false;
			}
		} catch (Exception e) {
			// The asset fallback needs the player back in its idle state.
			p.reset();
		}
		if (shouldUseAssets) {
			try {
				// openFd resolves the path against the assets root, which is why the "res/"
				// prefixes are trimmed first.
				afd = Cocos2dxActivity.getContext().getAssets().openFd(path);
				if (afd == null) {
					Log.v("BUTILS_DEBUG", String.format("BMediaPlayer1: error loading %1$s", path));
				} else {
					p.setLooping(looping);
					// The start offset and length are passed because an asset descriptor can point
					// at a region inside a larger file rather than a whole file.
					p.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					p.prepare();
					p.start();
				}
			} catch (Exception e2) {
				Log.v("BUTILS_DEBUG", String.format("BMediaPlayer2: error loading %1$s: %2$s", path, e2));
			} finally {
				// The descriptor is closed on every path once loading is done, and a failure while
				// closing it is ignored.
				try {
					if (afd != null)
						afd.close();
				} catch (IOException e3) {
				}
			}
		}
		return p;
	}

	/**
	 * Only leftVolume is stored as the channel volume, and play does not reapply it, so a new
	 * player starts at MediaPlayer's default volume.
	 */
	public void setVolume(int playerNumber, float leftVolume, float rightVolume) {
		switch (playerNumber) {
		case 0:
			if (null!=mFirstPlayer) {
				mFirstPlayer.setVolume( leftVolume, rightVolume);
			}
			mFirstChannelVolume = leftVolume;
			break;
		case 1:
			if (null!=mSecondPlayer) {
				mSecondPlayer.setVolume( leftVolume, rightVolume);
			}
			mSecondChannelVolume = leftVolume;
			break;
		case 2:
			if (null!=mThirdPlayer) {
				mThirdPlayer.setVolume( leftVolume, rightVolume);
			}
			mThirdChannelVolume = leftVolume;
			break;
		default:
			break;
		}
	}
	
	/**
	 * A paused player is not stopped because isPlaying is false, and the paused flag is left as it
	 * was.
	 */
	public void stop(int playerNumber) {
		try {
			switch (playerNumber) {
			case 0:
				if (null != mFirstPlayer && mFirstPlayer.isPlaying()) {
					mFirstPlayer.stop();
				}
				break;
			case 1:
				if (null != mSecondPlayer && mSecondPlayer.isPlaying()) {
					mSecondPlayer.stop();
				}
				break;
			case 2:
				if (null != mThirdPlayer &&  mThirdPlayer.isPlaying()) {
					mThirdPlayer.stop();
				}
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "stop(" + playerNumber+ ") " + e.getMessage());
		}
	}
		
	/**
	 * start is called only when the paused flag is set, and the flag is cleared even when no
	 * player exists.
	 */
	public void resume(int playerNumber) {
		try {
			switch (playerNumber) {
			case 0:
				if (null != mFirstPlayer && mFirstChannelPaused) {
					mFirstPlayer.start();
				}
				mFirstChannelPaused = false;
				break;
			case 1:
				if(null != mSecondPlayer && mSecondChannelPaused) {
					mSecondPlayer.start();
				}
				mSecondChannelPaused = false;
				break;
			case 2:
				if (null != mThirdPlayer && mThirdChannelPaused) {
					mThirdPlayer.start();
				}
				mThirdChannelPaused = false;
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "resume(" + playerNumber+ ") " + e.getMessage());
		}
	}
	
	/**
	 * The flag is set even when nothing was playing, and play does not clear it, so a later resume
	 * calls start on whatever player the channel holds then.
	 */
	public void pause(int playerNumber) {
		try {
			switch (playerNumber) {
			case 0:
				if (null != mFirstPlayer && mFirstPlayer.isPlaying()) {
					mFirstPlayer.pause();
				}
				mFirstChannelPaused = true;
				break;
			case 1:
				if(null != mSecondPlayer && mSecondPlayer.isPlaying()){
					mSecondPlayer.pause();
				}
				mSecondChannelPaused = true;
				break;
			case 2:
				if (null != mThirdPlayer &&  mThirdPlayer.isPlaying()) {
					mThirdPlayer.pause();
				}
				mThirdChannelPaused = true;
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "pause(" + playerNumber+ ") " + e.getMessage());
		}
	}
	
	/**
	 * After this the channel's player is null, so repeated calls are harmless and every other
	 * method treats the channel as idle.
	 */
	public void release(int playerNumber) {
		try {
			switch (playerNumber) {
			case 0:
				try {
					if (mFirstThread != null) {
						mFirstThread.interrupt();
						mFirstThread = null;
					}
				} catch (NullPointerException e) {
				}
				if (null != mFirstPlayer) {
					mFirstPlayer.release();
				}
				mFirstPlayer = null;
				break;
			case 1:
				try {
					if (mSecondThread != null) {
						mSecondThread.interrupt();
						mSecondThread = null;
					}
				} catch (NullPointerException e) {
				}
				if (null != mSecondPlayer) {
					mSecondPlayer.release();
				}
				mSecondPlayer = null;
				break;
			case 2:
				try {
					if (mThirdThread != null) {
						mThirdThread.interrupt();
						mThirdThread = null;
					}
				} catch (NullPointerException e) {
				}
				if (null != mThirdPlayer) {
					mThirdPlayer.release();
				}
				mThirdPlayer = null;
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "release(" + playerNumber+ ") " + e.getMessage());
		}
	}
	
	/**
	 * Returns false for a null player, a player that is not playing, an unknown channel, or a
	 * player that throws IllegalStateException.
	 */
	public boolean isChannelPlaying(int channel) {
		boolean result = false;
		try {
			switch (channel) {
			case 0:
				if (null != mFirstPlayer &&  mFirstPlayer.isPlaying()) {
					result = true;
				}
				break;
			case 1:
				if (null != mSecondPlayer &&  mSecondPlayer.isPlaying()){
					result = true;
				}
				break;
			case 2:
				if (null != mThirdPlayer &&  mThirdPlayer.isPlaying()) {
					result = true;
				}
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "isChannelPlaying(" + channel + ") " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Holds one channel's playback settings for later replay.
	 */
	private class TrackInfo 
	{
		public int playerNumber = -1;
		public String path = "";
		public boolean bLoops = false;
		public float volume = 0.f;
		
		/**
		 * Equality compares only playerNumber, so two entries for the same channel with different
		 * paths count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			BMediaPlayer.TrackInfo track = (TrackInfo) o;
			return playerNumber == track.playerNumber;
		}
	}
	
	/**
	 * Entries replay in list order and each one's volume is applied to both sides after play. A
	 * later entry for the same channel replaces the earlier one, since play releases first.
	 */
	public void playMusicThatWasStartedInBackground() {
		if (musicThatWasStartedInBackground.isEmpty())
			return;
		
		for(BMediaPlayer.TrackInfo tInfo : BMediaPlayer.musicThatWasStartedInBackground) {
			play(tInfo.playerNumber, tInfo.path, tInfo.bLoops);
			setVolume(tInfo.playerNumber, tInfo.volume, tInfo.volume);
		} 
		BMediaPlayer.musicThatWasStartedInBackground.clear();
	}

	/**
	 * Starts the player as soon as it reports that it is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
	}
}
