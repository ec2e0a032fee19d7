/*
 * Drives the running game through the GameDriver helpers: key presses, menu choices, and waits on
 * game modes and menu pages. After each step it checks the game's static fields. One game started
 * in startGame is shared by all tests, which run in name order, each picking up on the screen
 * where the previous test left it, so no test can run alone. Statics are set directly to reach
 * later states quickly.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.cydevan.rtool.mobile.ui.MenuPage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// a career from its start to its completion, in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
	@BeforeClass
	public static void startGame()
	{
		start(true);
	}

	private static int textbox()
	{
		// The text id of the last textbox shown, or -1 when none is open.
		return (Game.sm_textboxCount > 0) ? Game.sm_textboxTexts[Game.sm_textboxCount - 1] : -1;
	}

	// from the garage: the race, and its end as the race would end it; a lost race ends second
	private static void race(boolean win)
	{
		key(LEFT_SOFT);
		waitForMode(Game.MODE_RACE);
		Game game = game();
		waitFor(() -> game.m_aiDistance.length > 0);
		for (int i = 0; i < game.m_aiDistance.length; i++)
		{
			// A win sets every opponent distance to 0. A loss puts opponent 0 far ahead, so the
			// player ends second, at position 1. The player is left one unit short of the race
			// length, and the wait for MODE_RESULT relies on the game itself finishing the race.
			game.m_aiDistance[i] = (win || i > 0) ? 0 : 100000000;
		}
		game.m_playerDistance = Game.raceLength() - 1;
		waitForMode(Game.MODE_RESULT);
	}

	@Test
	public void t1NewCareerPicksAnUnlockedCar()
	{
		choose(30);
		waitForPage(2);
		choose(36);
		waitForMode(Game.MODE_CAR_SELECT);
		key(code(Canvas.LEFT));
		assertEquals(3, game().m_selection);
		key(FIRE);
		sleep(300);
		// Car 3 is not accepted at this point; one more LEFT reaches car 2, which is.
		assertEquals(Game.MODE_CAR_SELECT, Game.sm_gameMode);
		key(code(Canvas.LEFT));
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
		assertEquals(2, Game.sm_playerCarModel);
		assertEquals(85, textbox());
		key(FIRE);
	}

	@Test
	public void t2GarageBuysWhatTheMoneyPays()
	{
		key(FIRE);
		assertEquals(68, textbox());
		key(LEFT_SOFT);
		assertEquals(93, textbox());
		key(FIRE);

		Game.sm_money = 6000;
		key(code(Canvas.DOWN));
		key(FIRE);
		assertEquals(72, textbox());
		key(LEFT_SOFT);
		// 6000 minus 3000 for the chassis.
		assertEquals(3000, Game.sm_money);
		assertEquals(1, Game.sm_carParts[Game.PART_CHASSIS]);
		assertEquals(-1, textbox());

		Game.sm_carParts[Game.PART_TYRES] = Game.PART_MAX_LEVEL;
		key(code(Canvas.DOWN));
		key(FIRE);
		assertEquals(92, textbox());
		key(FIRE);
		// Tyres are reset to 0 so later tests see the normal part levels.
		Game.sm_carParts[Game.PART_TYRES] = 0;
	}

	@Test
	public void t3WinOnTheCareerLevelOpensTheNext()
	{
		race(true);
		assertEquals(0, Game.sm_playerRacePosition);
		// 3000 left after the chassis purchase plus a 3000 prize.
		assertEquals(6000, Game.sm_money);
		assertEquals(1, Game.sm_levelCareer);
		assertEquals(1, Game.sm_level);
		assertTrue(Game.sm_raceRecords[0] > 0);
		assertEquals(79, AppMain.sm_currentMusic);
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);

		race(false);
		assertEquals(1, Game.sm_playerRacePosition);
		// A loss pays nothing and opens no level, but it sets a different music id.
		assertEquals(6000, Game.sm_money);
		assertEquals(1, Game.sm_levelCareer);
		assertEquals(80, AppMain.sm_currentMusic);
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
	}

	@Test
	public void t4ContinueGameAndContinueCareer()
	{
		Game.sm_money = 777;
		key(RIGHT_SOFT);
		waitForPage(0);
		choose(25);
		waitForMode(Game.MODE_GARAGE);
		// Choice 25 returns to the garage with the money still at 777.
		assertEquals(777, Game.sm_money);

		key(RIGHT_SOFT);
		waitForPage(0);
		choose(30);
		waitForPage(2);
		// Once a career exists, the career page lists 52 before 36.
		assertEquals(texts(52, 36), items(page()));
		choose(52);
		waitForMode(Game.MODE_GARAGE);
		assertEquals(Game.sm_levelCareer, Game.sm_level);
		assertEquals(2, Game.sm_playerCarModel);
		assertEquals(1, Game.sm_carParts[Game.PART_CHASSIS]);
		key(RIGHT_SOFT);
		waitForPage(0);
	}

	@Test
	public void t5PracticeOnReachedLevelsOffersTheReset()
	{
		choose(40);
		waitForPage(12);
		MenuPage levels = page();
		assertTrue(levels.getItemAt(0).enabled);
		assertFalse(levels.getItemAt(1).enabled);
		key(code(Canvas.DOWN));
		key(FIRE);
		sleep(300);
		// Firing on the disabled second level keeps the same page object.
		assertSame(levels, page());
		key(code(Canvas.UP));
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
		assertEquals(163, textbox());
		key(FIRE);
		assertEquals(164, textbox());
		key(LEFT_SOFT);
		// Confirming textbox 164 with the left soft key sets the chassis back to 0.
		assertEquals(0, Game.sm_carParts[Game.PART_CHASSIS]);

		// a practice win pays its prize but opens no level
		int money = Game.sm_money;
		race(true);
		// The same 3000 prize as a career win, while the career level stays at 1.
		assertEquals(money + 3000, Game.sm_money);
		assertEquals(1, Game.sm_levelCareer);
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
		key(RIGHT_SOFT);
		waitForPage(0);
	}

	@Test
	public void t6TwelfthCareerWinCompletesTheGame()
	{
		Game.sm_levelCareer = 11;
		Game.sm_level = 11;
		// The save lets choice 52 resume at level 11, so one more win reaches 12.
		Game.gameSave();
		choose(30);
		waitForPage(2);
		choose(52);
		waitForMode(Game.MODE_GARAGE);
		race(true);
		assertEquals(12, Game.sm_levelCareer);
		key(FIRE);
		waitForMode(Game.MODE_COMPLETION);
		key(FIRE);
		waitForMode(Game.MODE_COMPLETION_END);
		key(FIRE);
		waitForPage(0);
		assertTrue(Game.sm_gameCompleted);
		assertFalse(Game.isCarLocked(3));
		// After completion, the main menu no longer starts with item 25.
		assertFalse(items(page()).startsWith(texts(25)));

		// continuing the finished career, also after a practice garage, shows the completion again
		choose(40);
		waitForPage(12);
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
		key(FIRE);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		waitForPage(0);
		choose(30);
		waitForPage(2);
		choose(52);
		waitForMode(Game.MODE_COMPLETION);
		key(FIRE);
		waitForMode(Game.MODE_COMPLETION_END);
		key(FIRE);
		waitForPage(0);

		// a new career keeps the reward car and the practice levels
		choose(30);
		waitForPage(2);
		choose(36);
		waitForMode(Game.MODE_CAR_SELECT);
		key(code(Canvas.LEFT));
		key(FIRE);
		waitForMode(Game.MODE_GARAGE);
		assertEquals(3, Game.sm_playerCarModel);
		key(FIRE);
		key(RIGHT_SOFT);
		waitForPage(0);
		choose(40);
		waitForPage(12);
		// Item 11 is the twelfth level; it stays enabled after a new career starts.
		assertTrue(page().getItemAt(11).enabled);
	}
}
