/*
 * Plays MIDI music from byte arrays cached under caller-chosen ids, using at most one MMAPI Player
 * held at a time, and passes vibration requests to Core.display. cacheMusic keeps data and id at
 * the same index of two parallel arrays. playMusic searches those arrays to build and start a
 * Player, and stopMusic closes it and clears the current id. The music on/off flag and the 0–5
 * volume level are static settings read at the next play.
 */
package com.cydevan.rtool.mobile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Device {

	public static final int	INFINITE_LOOP			= -1;

	private static boolean	sm_musicEnabled			= true;
	private static Player	sm_currentMusic			= null;
	/**
	 * Kept on VolumeControl's 0–100 scale, in steps of 20.
	 */
	private static int		sm_musicVolume			= 60;

	/**
	 * Parallel with sm_musicIds. A released slot keeps its place, holding null data and id -1.
	 */
	private static byte[][]		sm_musicDatas		= new byte[0][];
	private static int[]		sm_musicIds			= new int[0];
	/**
	 * Set only for infinitely looping tracks; otherwise it stays -1.
	 */
	private static int			sm_currentMusicId	= -1;

	private static boolean	vibraEnabled			= true;

	public static int getCurrentMusicId() {
		return sm_currentMusicId;
	}

	/**
	 * With null data, the bytes are read from the named resource, and a read failure is ignored.
	 * Any earlier slot for the id is cleared in place and a new slot is appended, so every call
	 * grows both arrays by one. For example, caching id 2 twice gives ids {-1, 2}.
	 */
	public static void cacheMusic(byte[] data, int musicId, String filename) {
		if (data == null) {
			InputStream is = Core.loadResource(filename);

			try {
				data = Resources.getBytes(is, -1);
			} catch (Exception e) {
			}
		}

		for (int i = 0; i < sm_musicIds.length; i++) {
			if (sm_musicIds[i] == musicId) {
				sm_musicDatas[i] = null;
				sm_musicIds[i] = -1;
			}
		}

		byte[][] temp = new byte[sm_musicDatas.length + 1][];
		System.arraycopy(sm_musicDatas, 0, temp, 0, sm_musicDatas.length);
		sm_musicDatas = temp;
		sm_musicDatas[sm_musicDatas.length - 1] = data;

		int[] temp2 = new int[sm_musicIds.length + 1];
		System.arraycopy(sm_musicIds, 0, temp2, 0, sm_musicIds.length);
		sm_musicIds = temp2;
		sm_musicIds[sm_musicIds.length - 1] = musicId;
	}

	/**
	 * Clears only the first slot with the id; the arrays keep their length.
	 */
	public static void releaseCache(int musicId) {
		for (int i = 0; i < sm_musicIds.length; i++) {
			if (sm_musicIds[i] == musicId) {
				sm_musicDatas[i] = null;
				sm_musicIds[i] = -1;
				return;
			}
		}
	}

	public static void releaseAll() {
		for (int i = 0; i < sm_musicDatas.length; i++) {
			sm_musicDatas[i] = null;
		}
		sm_musicDatas = new byte[0][];
		sm_musicIds = new int[0];
	}

	/**
	 * An id that is not cached returns before the current music is stopped.
	 */
	public static void playMusic(int musicId, int loopCount) {
		int pos = -1;
		for (int i = 0; i < sm_musicIds.length; i++) {
			if (sm_musicIds[i] == musicId) {
				pos = i;
				break;
			}
		}

		if (pos == -1) {
			return;
		}

		// Stopping first means only one Player is ever held.
		stopMusic();

		if (sm_musicEnabled) {
			try {
				sm_currentMusic = Manager.createPlayer(new ByteArrayInputStream(sm_musicDatas[pos]), "audio/midi");
				sm_currentMusic.prefetch();

				VolumeControl vc = (VolumeControl) sm_currentMusic.getControl("VolumeControl");
				// If the player offers no VolumeControl, playback starts without setting a level.
				if (vc != null) {
					vc.setLevel(sm_musicVolume);
				}

				// getCurrentMusicId therefore returns -1 for tracks played a fixed number of
				// times.
				if (loopCount == INFINITE_LOOP) {
					sm_currentMusicId = musicId;
				}
				sm_currentMusic.setLoopCount(loopCount);
				sm_currentMusic.start();
			} catch (Exception e) {
			}
		}
	}

	public static void handleInterruption() {
		stopMusic();
	}

	public static void stopMusic() {
		// Nothing happens while music is disabled, which is why setMusicEnabled stops the player
		// before clearing the flag.
		if (sm_musicEnabled) {
			if (sm_currentMusic != null) {
				try {
					sm_currentMusic.stop();
					sm_currentMusic.deallocate();
					sm_currentMusic.close();
				} catch (Exception e) {
				}

				// Reset even if stop, deallocate or close threw.
				sm_currentMusicId = -1;
				sm_currentMusic = null;
			}
		}
	}

	public static void setMusicEnabled(boolean enabled) {
		if (!enabled) {
			stopMusic();
		}

		Device.sm_musicEnabled = enabled;
	}

	public static boolean isMusicEnabled() {
		return Device.sm_musicEnabled;
	}

	public static int getVolume() {
		// The initial 60 gives level 3.
		return sm_musicVolume / 20;
	}

	/**
	 * Out-of-range levels are clamped to 0–5 and scaled by 20, so 7 stores 100. A change applies
	 * from the next playMusic call, not to the music already playing.
	 */
	public static void setVolume(int level) {
		if (level < 0) {
			level = 0;
		} else if (level > 5) {
			level = 5;
		}

		sm_musicVolume = level * 20;
	}

	public static void playSoundFX(int soundId, int loopCount) {
	}

	public static void stopSoundFX() {
	}

	public static void setSoundFXEnabled(boolean enabled) {
	}

	public static boolean isSoundFXEnabled() {
		return false;
	}

	public static void vibrate(int duration) {
		if (vibraEnabled) {
			// The duration is passed through unchanged to Display.vibrate, which takes
			// milliseconds.
			Core.display.vibrate(duration);
		}
	}

	public static void setVibraEnabled(boolean enabled) {
		vibraEnabled = enabled;
	}

	public boolean isVibraEnabled() {
		return vibraEnabled;
	}

	public static void backlightOn() {
	}

	public static void backlightOff() {
	}
}
