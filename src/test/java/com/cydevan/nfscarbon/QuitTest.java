/*
 * Quits through item 5 of the main menu: left soft on the quit page shows the more games screen,
 * and right soft there ends the MIDlet. The save record must exist afterwards.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.RMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// quit from the main menu through the more games screen
public class QuitTest
{
	@Test
	public void quitShowsMoreGamesThenEndsTheMidlet()
	{
		start(true);
		choose(5);
		waitForPage(1);
		key(LEFT_SOFT);
		waitFor(() -> RMIDlet.showMoreGame);
		key(RIGHT_SOFT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != RMIDlet.theMIDlet);
		assertTrue(Game.isInRMS(AppMain.GAME_SAVE_RMS_NAME, false));
	}
}
