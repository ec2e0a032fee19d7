/*
 * Drives the menu pages by key in one MIDlet started for the class. The tests share that emulator
 * and the Game statics, so each must end on page 0, which the @After wait checks.
 * clearSavedGameDropsTheContinueItems reuses quitPageNoGoesBack as one of its steps.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.RMIDlet;
import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Device;
import com.cydevan.rtool.mobile.Resources;
import com.cydevan.rtool.mobile.ui.MenuPage;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// the menu pages and the jobs behind them
public class MenuTest
{
	@BeforeClass
	public static void startGame()
	{
		start(true);
	}

	// every test starts and ends on the main menu
	@After
	public void backOnTheMainMenu()
	{
		waitForPage(0);
	}

	@Test
	public void quitPageNoGoesBack()
	{
		key(RIGHT_SOFT);
		waitForPage(1);
		assertEquals(texts(45), items(page()));
		key(RIGHT_SOFT);
	}

	@Test
	public void soundItemTogglesLabelAndMusic()
	{
		choose(41);
		waitForPage(4);
		assertEquals(texts(48, 46, 26), items(page()));
		choose(48);
		// The item's text flips from 48 to 49 and the music stops (id -1).
		waitFor(() -> !Device.isMusicEnabled() && items(page()).startsWith(Resources.getText(49)));
		assertEquals(-1, Device.getCurrentMusicId());
		choose(49);
		// Turning sound back on restarts music 75, as heard at startup.
		waitFor(() -> Device.isMusicEnabled() && AppMain.sm_currentMusic == 75 && items(page()).startsWith(Resources.getText(48)));
		key(RIGHT_SOFT);
	}

	@Test
	public void clearRecordsEmptiesTheHighScores()
	{
		// Seeded so that the clear can be seen.
		Game.sm_raceRecords[0] = 61234;
		choose(41);
		waitForPage(4);
		choose(46);
		waitForPage(6);
		// Left soft confirms the clear.
		key(LEFT_SOFT);
		waitForPage(4);
		assertEquals(0, Game.sm_raceRecords[0]);
		key(RIGHT_SOFT);
	}

	@Test
	public void clearSavedGameDropsTheContinueItems()
	{
		Game.sm_gameCompleted = true;
		Game.gameSave();
		Game.sm_gameMode = Game.MODE_GARAGE;
		// Going to the quit page and back leaves the main menu listing text 25 first, now that a
		// save exists.
		quitPageNoGoesBack();
		waitForPage(0);
		assertTrue(items(page()).startsWith(texts(25)));

		choose(41);
		waitForPage(4);
		choose(26);
		waitForPage(7);
		key(LEFT_SOFT);
		waitFor(() -> !AppMain.m_saveAvailable && page() != null && page().m_pageId == 4);
		assertFalse(Game.isInRMS(AppMain.GAME_SAVE_RMS_NAME, false));
		// Clearing the save relocks car 3, so the completed flag is cleared as well.
		assertTrue(Game.isCarLocked(3));
		key(RIGHT_SOFT);
		waitForPage(0);
		assertEquals(texts(30, 40, 55, 37, 41, 42, 43, 5), items(page()));
		choose(30);
		waitForPage(2);
		// With no save, this page offers a single item.
		assertEquals(texts(36), items(page()));
		key(RIGHT_SOFT);
	}

	@Test
	public void highScoresShowOneLinePairPerLevel()
	{
		Game.resetRecords();
		Game.sm_raceRecords[1] = 61234;
		choose(37);
		waitForPage(13);
		MenuPage records = page();
		assertEquals(AppMain.LEVEL_NAMES.length, records.getItemCount());
		// A level without a record shows "-"; 61234 shows as 01:01:23, the split timeParse makes.
		assertEquals("1. " + Resources.getText(13) + "#-", items(records).split("\\|")[0]);
		assertEquals("2. " + Resources.getText(14) + "#01:01:23", items(records).split("\\|")[1]);
		key(RIGHT_SOFT);
	}

	@Test
	public void aboutShowsTheVersionLineByLine()
	{
		choose(43);
		waitForPage(10);
		String[] lines = page().getItemAt(0).content.m_lines;
		assertEquals("版本：" + Core.midlet.getAppProperty("MIDlet-Version"), lines[lines.length - 1]);
		key(RIGHT_SOFT);
	}

	@Test
	public void moreGamesPageOfActionFallback()
	{
		AppMain.sm_moreGamesMethod = "static";
		MenuPage page = MenuPage.getMenuPage(92);
		assertEquals(texts(55), items(page));
		AppMain.sm_moreGamesMethod = "wap";
		assertEquals(1, MenuPage.getMenuPage(92).getItemCount());
	}

	@Test
	public void moreGamesItemOpensTheScreenAndRightComesBack()
	{
		MenuPage main = page();
		choose(55);
		waitFor(() -> RMIDlet.menuShowMoreGame);
		key(RIGHT_SOFT);
		// Checked right after key returns, so the flag is cleared while the right soft key is
		// handled.
		assertFalse(RMIDlet.menuShowMoreGame);
		assertSame(main, page());
		// Item 55 sits at index 2 of the main menu, so two UP presses bring the selection back to
		// the first item.
		key(code(Canvas.UP));
		key(code(Canvas.UP));
	}

	@Test
	public void hiddenCanvasPausesAndAnyKeyResumes()
	{
		MenuPage main = page();
		Core.sm_rCanvas.pauseOnHide();
		waitFor(() -> Core.getCanvasController() == null);
		// Pausing drops the controller and stops the music.
		assertEquals(-1, AppMain.sm_currentMusic);
		Core.sm_rCanvas.resumeOnShow();
		// a player sees the prompt before pressing; a key that comes before the resume thread has looked is not meant
		sleep(1000);
		key(FIRE);
		// The same page object comes back, with music 75 playing again.
		waitFor(() -> page() == main && AppMain.sm_currentMusic == 75);
	}
}
