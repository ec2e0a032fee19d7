/*
 * Plays the first level by key, with sound off, from the main menu through car select and garage
 * to the result screen. It then checks the records the finish left.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.cydevan.rtool.mobile.Core;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// a level raced from the garage to its finish, with the keys a player has
public class RaceTest
{
	@Test
	public void raceTheFirstLevelToItsFinish()
	{
		start(false);
		choose(30);
		waitForPage(2);
		choose(36);
		waitForMode(Game.MODE_CAR_SELECT);
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
		key(FIRE);
		key(LEFT_SOFT);
		waitForMode(Game.MODE_RACE);
		Game game = game();

		// the game menu: quit to the menu, continue the race from there
		key(RIGHT_SOFT);
		assertTrue(game.m_raceMenu);
		key(RIGHT_SOFT);
		waitForPage(0);
		choose(25);
		waitForMode(Game.MODE_RACE);
		assertSame(game, game());
		key(LEFT_SOFT);
		assertFalse(game.m_raceMenu);

		// drive between the AI cars' lanes, nitro on the straights
		int held = 0;
		while (Game.sm_gameMode == Game.MODE_RACE)
		{
			// Keeps playerX between -450 and -150: steers left above that range, right below it,
			// and holds no key inside it.
			int steer = (game.m_playerX > -150) ? Canvas.LEFT : ((game.m_playerX < -450) ? Canvas.RIGHT : 0);
			// Only changes are sent, so a steering key stays held between turns of the loop.
			if (steer != held)
			{
				if (held != 0)
				{
					Core.sm_rCanvas.keyReleased(code(held));
				}
				if (steer != 0)
				{
					Core.sm_rCanvas.keyPressed(code(steer));
				}
				held = steer;
			}
			// Uses nitro only when none is running and the speed has reached 200000.
			if (game.m_nitroTime <= 0 && game.m_playerSpeed >= 200000)
			{
				key(code(Canvas.UP));
			}
			sleep(20);
		}
		waitForMode(Game.MODE_RESULT);

		assertEquals(0, game.m_nitroLeft);
		assertFalse(AppMain.m_gameAvailable);
		assertTrue(game.m_finishTime > 10000);
		// The in-memory store starts empty, so this time becomes the record for level 0.
		assertEquals(game.m_finishTime, Game.sm_raceRecords[0]);
		assertEquals(game.getRacePosition(), Game.sm_playerRacePosition);
	}
}
