/*
 * Checks the state that startup leaves, and the rules the menus and saves rest on, in one MIDlet
 * started for the class. The tests share its Game statics, so saveRoundTrip resets what it set,
 * and menuLayoutSelectionAndScrolling returns to page 0.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Device;
import com.cydevan.rtool.mobile.Resources;
import com.cydevan.rtool.mobile.ui.ContentItem;
import com.cydevan.rtool.mobile.ui.MenuPage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// the start up to the main menu, and the rules it rests on
public class StartupTest
{
	@BeforeClass
	public static void startGame()
	{
		start(true);
	}

	@Test
	public void startReachesTheMainMenuWithMusic()
	{
		MenuPage main = page();
		// Eight items with the first selected, and music 75 playing, since start answered the
		// sound question with the left soft key.
		assertEquals(texts(30, 40, 55, 37, 41, 42, 43, 5), items(main));
		assertEquals(0, main.getSelectedIndex());
		assertTrue(Device.isMusicEnabled());
		assertEquals(75, AppMain.sm_currentMusic);
	}

	@Test
	public void bundleHoldsEveryResourceAndSpriteTablesAreRead()
	{
		for (int id = 0; id <= 93; id++)
		{
			assertNotNull("resource " + id, Resources.cacheResource(id));
		}
		// main menu background: 240 x 320 with its pivot at the top centre, on a sheet of its own
		assertEquals(240, Resources.getSpriteAttribute(669, Resources.SPRITE_WIDTH));
		assertEquals(320, Resources.getSpriteAttribute(669, Resources.SPRITE_HEIGHT));
		assertEquals(120, Resources.getSpriteAttribute(669, Resources.SPRITE_PIVOT_X));
		byte[] table = (byte[]) Resources.getResource(59);
		// The table's first two bytes give the sheet index, high byte first; & 0xFF keeps the low
		// byte unsigned, so bytes 0x01 and 0x80 give 384.
		int sheet = (table[0] << 8) | (table[1] & 0xFF);
		// A sheet exactly as high as the sprite holds nothing else above or below it.
		assertEquals(320, Resources.sm_cacheSpriteSheets[sheet].getHeight());
		// three sprites share an AI car's sheet; releasing the resource frees the sheet
		assertEquals(20, Resources.getSpriteAttribute(811, Resources.SPRITE_WIDTH));
		table = (byte[]) Resources.getResource(34);
		sheet = (table[0] << 8) | (table[1] & 0xFF);
		assertNotNull(Resources.sm_cacheSpriteSheets[sheet]);
		Resources.releaseResource(34);
		assertNull(Resources.sm_cacheSpriteSheets[sheet]);
	}

	@Test
	public void menuLayoutSelectionAndScrolling()
	{
		MenuPage main = page();
		// the title band is at least 31 high and the content is centered under it
		assertTrue(main.getTitleHeight() >= 31);
		// Ties FBB value 13 to the height from the title band to the soft keys, less FBB value 11.
		assertEquals(Game.getSoftKeyY() - main.getTitleHeight() - main.getFBBValue(11), main.getFBBValue(13));
		key(code(Canvas.DOWN));
		assertEquals(1, main.getSelectedIndex());
		key(code(Canvas.UP));
		// The second UP stays on 0, so the selection does not wrap from the top.
		key(code(Canvas.UP));
		assertEquals(0, main.getSelectedIndex());

		// help: one item taller than the page scrolls line by line, and no further than its end
		choose(42);
		waitForPage(9);
		MenuPage help = page();
		int end = help.getContentHeight() - help.getContentVisibleHeight();
		assertTrue(end > 0);
		key(code(Canvas.DOWN));
		// One DOWN scrolls by one text line: the font height plus the line spacing.
		assertEquals(ContentItem.FONT.getHeight() + MenuPage.LINE_SPACING, help.getScrollY());
		// Enough presses to reach the end, where the scroll stops.
		for (int i = 0; i < 100; i++)
		{
			key(code(Canvas.DOWN));
		}
		assertEquals(end, help.getScrollY());
		key(code(Canvas.UP));
		assertTrue(help.getScrollY() < end);
		key(RIGHT_SOFT);
		waitForPage(0);
	}

	@Test
	public void saveRoundTrip()
	{
		Game.sm_money = 12345;
		Game.sm_playerCarModel = 2;
		Game.sm_carParts[Game.PART_TYRES] = 3;
		Game.sm_levelCareer = 5;
		Game.sm_level = 4;
		Game.sm_gameCompleted = true;
		Game.sm_raceRecords[7] = 61234;
		Game.gameSave();
		assertTrue(Game.isInRMS(AppMain.GAME_SAVE_RMS_NAME, false));

		Game.reset();
		Game.resetRecords();
		Game.sm_gameCompleted = false;
		Game.gameLoad();
		assertEquals(12345, Game.sm_money);
		assertEquals(2, Game.sm_playerCarModel);
		assertEquals(3, Game.sm_carParts[Game.PART_TYRES]);
		assertEquals(5, Game.sm_levelCareer);
		assertEquals(4, Game.sm_level);
		assertTrue(Game.sm_gameCompleted);
		assertEquals(61234, Game.sm_raceRecords[7]);

		// With true, the check also removes the store, as the false check after it shows.
		assertTrue(Game.isInRMS(AppMain.GAME_SAVE_RMS_NAME, true));
		assertFalse(Game.isInRMS(AppMain.GAME_SAVE_RMS_NAME, false));
		// Cleared again so that later tests in the class see no save data.
		Game.reset();
		Game.resetRecords();
		Game.sm_gameCompleted = false;
	}

	@Test
	public void timeParseSplitsMinutesSecondsHundredths()
	{
		// Read as milliseconds, 61234 = 1 × 60000 + 1 × 1000 + 234, and 234 ms gives 23
		// hundredths.
		Game.timeParse(61234);
		assertArrayEquals(new int[] {1, 1, 23}, Game.sm_timeParseTMP);
	}
}
