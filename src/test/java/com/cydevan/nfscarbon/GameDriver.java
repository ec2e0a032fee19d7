/*
 * Static helpers that the emulator tests import. start must run first: it launches MicroEmulator,
 * and every other helper reads the Core statics that the running MIDlet fills. Tests alternate key
 * or choose with waitForPage or waitForMode, which poll every 20 ms until the wanted screen is up
 * and the action thread has caught up. items and texts build strings in one format, so menu
 * contents compare directly with Lang texts.
 */
package com.cydevan.nfscarbon;

import static org.junit.Assert.assertTrue;

import com.cydevan.rtool.mobile.CanvasController;
import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Resources;
import com.cydevan.rtool.mobile.ui.MenuPage;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import logo.splashCanvas;

/**
 * Runs the real MIDlet headless in MicroEmulator, in this JVM, and drives it as a player would:
 * keys go to the game's canvas, the screens are read from the running game.
 */
class GameDriver
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;

	// starts the MIDlet, answers the sound question and waits for the main menu
	static void start(boolean sound)
	{
		System.setProperty("java.awt.headless", "true");
		// Runs on a thread of its own so this thread is free to poll, and --rms memory keeps the
		// record store in memory.
		new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad", "com.RMIDlet"})).start();
		// Waits past the logo phase so that the key below answers the sound question.
		waitFor(() -> Core.display != null && Core.display.getCurrent() instanceof splashCanvas && !splashCanvas.showGameLogo);
		((splashCanvas) Core.display.getCurrent()).keyPressed(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForPage(0);
	}

	static void waitFor(BooleanSupplier done)
	{
		// Each wait gets one minute; after that, assertTrue throws and fails the test.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	// the raw key code of a game action (Canvas.UP, ...)
	static int code(int gameAction)
	{
		return Core.sm_rCanvas.getKeyCode(gameAction);
	}

	// presses and releases a raw key on the game's canvas, once the actions posted before are done
	static void key(int rawCode)
	{
		// Waiting first keeps a press from landing while earlier actions still run; pressing and
		// releasing together leaves no key held.
		waitFor(GameDriver::actionsDone);
		Core.sm_rCanvas.keyPressed(rawCode);
		Core.sm_rCanvas.keyReleased(rawCode);
	}

	static MenuPage page()
	{
		CanvasController controller = Core.getCanvasController();
		return (controller instanceof MenuPage) ? (MenuPage) controller : null;
	}

	static void waitForPage(int pageId)
	{
		// actionsDone is checked as well, so the page has finished the actions that set it up
		// before a test reads it or presses on it.
		waitFor(() -> page() != null && page().m_pageId == pageId && actionsDone());
	}

	// true when the action thread has performed every action posted so far
	static boolean actionsDone()
	{
		try
		{
			// Read by reflection; if the field is renamed, the AssertionError fails the test.
			Field posted = Core.class.getDeclaredField("sm_lastActionProgressIndex");
			posted.setAccessible(true);
			return Core.isActionCompleted(posted.getInt(null));
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	// the items' texts, lines joined with '#'
	static String items(MenuPage page)
	{
		String text = "";
		for (int i = 0; i < page.getItemCount(); i++)
		{
			// Two one-line items A and B give "A|B"; an item with lines x and y gives "x#y".
			text += (i > 0 ? "|" : "") + String.join("#", page.getItemAt(i).content.m_lines);
		}
		return text;
	}

	// the Lang texts joined as items() joins the items
	static String texts(int... ids)
	{
		String text = "";
		for (int i = 0; i < ids.length; i++)
		{
			text += (i > 0 ? "|" : "") + Resources.getText(ids[i]);
		}
		return text;
	}

	// moves the selection of the current page to the item with text id and presses fire
	static void choose(int textId)
	{
		MenuPage page = page();
		String text = Resources.getText(textId);
		int index = 0;
		// The text must be the first line of some item; this loop has no bound of its own.
		while (!page.getItemAt(index).content.m_lines[0].equals(text))
		{
			index++;
		}
		while (page.getSelectedIndex() != index)
		{
			key(code(page.getSelectedIndex() < index ? Canvas.DOWN : Canvas.UP));
		}
		key(FIRE);
	}

	static Game game()
	{
		CanvasController controller = Core.getCanvasController();
		return (controller instanceof Game) ? (Game) controller : null;
	}

	static void waitForMode(int mode)
	{
		waitFor(() -> game() != null && Game.sm_gameMode == mode && actionsDone());
	}
}
