/*
 * Exercises Game's garage rules and raceUpdate directly, without the emulator. race sets the
 * static track, AI and tuning fields, then builds a fresh Game. Tests call race again whenever
 * they need a clean start, because all of these settings live in Game statics that carry over
 * between calls and tests.
 */
package com.cydevan.nfscarbon;

import static org.junit.Assert.*;

import com.cydevan.rtool.mobile.Lang;

import org.junit.Before;
import org.junit.Test;

// the rules of the garage and the race, on a Game of its own (no emulator)
public class GameRulesTest
{
	/**
	 * Bit positions in Game.sm_keyStatus, used as 1 << RIGHT.
	 */
	private static final int LEFT = 3, RIGHT = 4, DOWN = 2, FIRE = 7;

	private Game game;

	// a 200 km/h car of the first model without upgrades, on a one-segment track of curve 3
	@Before
	public void race()
	{
		Game.sm_trackSegments = new int[] {1000, 3};
		Game.sm_trackLength = 1000;
		Game.sm_levelLaps = 3;
		Game.sm_aiCarTable = new int[] {0, 100, 10};
		Game.sm_levelAICars = new int[] {0};
		Game.sm_playerCarModel = 0;
		Game.resetTuning();
		Game.sm_keyStatus = 0;
		Game.sm_gameMode = Game.MODE_RACE;
		game = new Game();
		game.initializeForLevel(0);
		// The AI car starts far behind, so it cannot meet the player.
		game.m_aiDistance[0] = -100000;
		game.m_playerSpeed = 200000;
	}

	private int lateralAfter(int keys, int tyres)
	{
		// Starts over first, so each call measures one update from the same state.
		race();
		Game.sm_keyStatus = keys;
		Game.sm_carParts[Game.PART_TYRES] = tyres;
		game.raceUpdate(100);
		return game.m_playerX;
	}

	@Test
	public void partPricesDoubleByLevelAsTheTextsSay()
	{
		for (int part = 0; part < Game.PART_COUNT; part++)
		{
			for (int level = 0; level < Game.PART_MAX_LEVEL; level++)
			{
				Game.sm_carParts[part] = level;
				// Engine parts start at 5000 and the others at 3000, doubling per level: an engine
				// at level 2 costs 5000 << 2 = 20000.
				int price = ((part == Game.PART_ENGINE) ? 5000 : 3000) << level;
				assertEquals(price, Game.partPrice(part));
				// Each part has four texts, and each ends with its price.
				assertTrue(Lang.texts[68 + part * 4 + level].endsWith("$" + price + "。"));
			}
		}
	}

	@Test
	public void fourthCarLockedUntilTheCareerIsCompleted()
	{
		Game.sm_gameCompleted = false;
		assertTrue(Game.isCarLocked(3));
		assertFalse(Game.isCarLocked(2));
		Game.sm_gameCompleted = true;
		assertFalse(Game.isCarLocked(3));
	}

	@Test
	public void curvesPushOutwardTyresGripDriftHolds()
	{
		int pushed = lateralAfter(0, 0);
		assertTrue(pushed < 0);
		assertEquals(pushed / 2, lateralAfter(0, 4));

		int steered = lateralAfter(1 << RIGHT, 0);
		int drifted = lateralAfter((1 << RIGHT) | (1 << FIRE), 0);
		// steered - pushed is the steering's own share; drifting leaves only that share and
		// cancels the curve's push.
		assertEquals(steered - pushed, drifted);
		assertTrue(lateralAfter(1 << LEFT, 0) < pushed);
	}

	@Test
	public void grassSlowsLessWithABetterChassis()
	{
		game.m_playerX = 1500;
		Game.sm_trackSegments[1] = 0;
		game.raceUpdate(100);
		int plain = game.m_playerSpeed;

		race();
		game.m_playerX = 1500;
		Game.sm_trackSegments[1] = 0;
		Game.sm_carParts[Game.PART_CHASSIS] = 4;
		game.raceUpdate(100);
		assertTrue(plain < game.m_playerSpeed && game.m_playerSpeed < 200000);

		// on the road it keeps its speed; braking slows it
		race();
		Game.sm_trackSegments[1] = 0;
		game.raceUpdate(100);
		assertEquals(200000, game.m_playerSpeed);
		Game.sm_keyStatus = 1 << DOWN;
		game.raceUpdate(100);
		assertTrue(game.m_playerSpeed < 200000);
	}

	@Test
	public void bumpingIntoACarAheadSlowsAndHoldsBack()
	{
		game.m_aiDistance[0] = 2000;
		game.m_aiSpeed[0] = 100000;
		game.m_playerX = game.m_aiX[0];
		game.raceUpdate(10);
		// The player is put 4000 behind the car it hit and slowed from 200000 to 50000; with a
		// level 4 chassis it keeps 90000.
		assertEquals(game.m_aiDistance[0] - 4000, game.m_playerDistance);
		assertEquals(50000, game.m_playerSpeed);

		race();
		Game.sm_carParts[Game.PART_CHASSIS] = 4;
		game.m_aiDistance[0] = 2000;
		game.m_aiSpeed[0] = 100000;
		game.m_playerX = game.m_aiX[0];
		game.raceUpdate(10);
		assertEquals(90000, game.m_playerSpeed);
	}

	@Test
	public void threeNitrosARaceEachRaisingTheSpeed()
	{
		for (int i = 0; i < 4; i++)
		{
			// nitroTime is cleared before each press so a running nitro cannot block it; the
			// fourth press finds none left and starts nothing.
			game.m_nitroTime = 0;
			game.keyPressed(1);
		}
		assertEquals(0, game.m_nitroLeft);
		assertEquals(0, game.m_nitroTime);

		race();
		game.keyPressed(1);
		Game.sm_trackSegments[1] = 0;
		game.raceUpdate(100);
		assertTrue(game.m_playerSpeed > 200000);
	}

	@Test
	public void positionCountsTheCarsAhead()
	{
		Game.sm_levelAICars = new int[] {0, 0, 0};
		game.initializeForLevel(0);
		game.m_playerDistance = 2000;
		game.m_aiDistance = new int[] {5000, 1000, 3000};
		// The cars at 5000 and 3000 are ahead of 2000, so the result is 2; the count is
		// zero-based, with 0 meaning first.
		assertEquals(2, game.getRacePosition());
		game.m_playerDistance = 6000;
		assertEquals(0, game.getRacePosition());
	}
}
