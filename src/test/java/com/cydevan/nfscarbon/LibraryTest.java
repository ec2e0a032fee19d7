/*
 * Calls Debug, Record and both KeyMap classes inside the running MIDlet, which is started once for
 * the class. The Debug test works the debug menu through command and ends on the game canvas,
 * where the key map test expects to be. Both tests share the emulator's in-memory record store, so
 * the Debug test writes its saved log itself.
 */
package com.cydevan.nfscarbon;

import static com.cydevan.nfscarbon.GameDriver.*;
import static org.junit.Assert.*;

import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Debug;
import com.cydevan.rtool.mobile.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// the library classes Debug, both KeyMaps and Record, called in the running MIDlet
public class LibraryTest
{
	@BeforeClass
	public static void startGame()
	{
		start(true);
	}

	// chooses the command with this label on the current screen; returns what a form then shows
	private static String command(String label) throws Exception
	{
		Displayable screen = Core.display.getCurrent();
		// Displayable's command list and listener are not public, so they are reached by
		// reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Iterable<?>) commands.invoke(screen))
		{
			if (((Command) c).getLabel().equals(label))
			{
				((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
				break;
			}
		}
		// Reads the screen taken before the command, so Show Log answers with the form's refreshed
		// first item; other screens give null.
		return (screen instanceof Form && ((Form) screen).size() > 0) ? ((StringItem) ((Form) screen).get(0)).getText() : null;
	}

	@Test
	public void debugShowsTheNewestLinesThatTheFiltersLetThrough() throws Exception
	{
		// a saved log of 120 lines: Show Log lists the newest 100, also after a save and restore
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Laid out as restoreDebugData reads it: an int count, then one UTF string per line.
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(120);
		String newest = "";
		for (int i = 0; i < 120; i++)
		{
			data.writeUTF("R" + i);
			// Collects lines R20 to R119, each followed by a newline.
			newest += (i >= 20) ? "R" + i + "\n" : "";
		}
		Core.saveRMSData(bytes.toByteArray(), "debug");
		Debug.restoreDebugData();
		Debug.showDebugMenu();
		waitFor(() -> Core.display.getCurrent() instanceof Form);
		assertEquals(newest, command("Show Log"));
		// Saved before the clear, so the restore below brings the 120 lines back.
		Debug.saveDebugData();
		command("Clear Log");
		assertEquals("", command("Show Log"));
		Debug.restoreDebugData();
		assertEquals(newest, command("Show Log"));

		// new lines, and a filter that hides the lines starting with what it names
		command("Clear Log");
		Debug.logMessage("DBG:MAPI1 x");
		Debug.logMessage("EXC:MAPI2");
		command("Set filters");
		waitFor(() -> Core.display.getCurrent() instanceof TextBox);
		((TextBox) Core.display.getCurrent()).setString("-DBG");
		// Back leaves the text box and applies the typed filters.
		command("Back");
		waitFor(() -> Core.display.getCurrent() instanceof Form);
		assertEquals("EXC:MAPI2\n", command("Show Log"));

		// a full list of filters is offered again as it was typed
		String full = "-DBG";
		// Thirteen filters in all, which must be kept and offered back exactly as typed.
		for (int i = 0; i < 12; i++)
		{
			full += ",-MAPI" + i;
		}
		command("Set filters");
		waitFor(() -> Core.display.getCurrent() instanceof TextBox);
		((TextBox) Core.display.getCurrent()).setString(full);
		command("Back");
		waitFor(() -> Core.display.getCurrent() instanceof Form);
		command("Set filters");
		waitFor(() -> Core.display.getCurrent() instanceof TextBox);
		assertEquals(full, ((TextBox) Core.display.getCurrent()).getString());
		command("Back");
		waitFor(() -> Core.display.getCurrent() instanceof Form);
		command("Back");
		waitFor(() -> Core.display.getCurrent() == Core.sm_rCanvas);
	}

	@Test
	public void keyMapsTranslateSoftKeysAndRecordKeepsItsBytes()
	{
		com.cydevan.rtool.mobile.KeyMap keys = new com.cydevan.rtool.mobile.KeyMap(Core.sm_rCanvas);
		com.lanmevan.lib.KeyMap libKeys = new com.lanmevan.lib.KeyMap(Core.sm_rCanvas);
		int[] raw = {LEFT_SOFT, RIGHT_SOFT, -21, 22, '2', code(Canvas.UP), 1028, 999};
		// Paired by index: both soft keys and the codes -21 and 22 map to 1029 and 1030, and UP's
		// code maps to 1024; '2', 1028 and 999 pass through unchanged.
		int[] translated = {1029, 1030, 1029, 1030, '2', 1024, 1028, 999};
		for (int i = 0; i < raw.length; i++)
		{
			assertEquals(translated[i], keys.translateKeyCode(raw[i]));
			assertEquals(translated[i], libKeys.translateKeyCode(raw[i]));
		}

		// the store's one record is written, then overwritten
		Record.saveRMS(Record.RMSNAME, new byte[] {7, 8, 9});
		assertArrayEquals(new byte[] {7, 8, 9}, Record.loadRMS(Record.RMSNAME));
		Record.saveXjoys();
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Record.loadRMS(Record.RMSNAME));
		// A store that was never written loads as null.
		assertNull(Record.loadRMS("missing"));
	}
}
