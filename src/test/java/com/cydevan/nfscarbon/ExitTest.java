/*
 * Starts the game, calls destroyApp directly, waits until the emulator's current MIDlet changes,
 * then checks that the save record exists and that the music id is -1.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.RMIDlet;
import com.cydevan.rtool.mobile.Device;

import org.junit.Test;
import org.microemu.MIDletBridge;

// destroyApp stops the music, saves and ends the MIDlet
public class ExitTest
{
	@Test
	public void destroyAppSavesAndEnds()
	{
		start(true);
		RMIDlet.theMIDlet.destroyApp(true);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != RMIDlet.theMIDlet);
		assertTrue(Game.isInRMS(AppMain.GAME_SAVE_RMS_NAME, false));
		assertEquals(-1, Device.getCurrentMusicId());
	}
}
