/*
 * Keeps a debug log in a shared static Vector, echoes each message to the console, and can save
 * that Vector to an RMS record through Core and restore it. Static entry points log plain
 * messages, exceptions and API calls. showMessage and showDebugMenu build a Debug instance whose
 * Form takes over the display, and its commandAction handles showing, clearing and filtering the
 * log. Filters typed in the Set filters text box are stored in the static m_logFilters, and
 * filterLine applies them each time the log is shown. Leaving the form brings back the screen that
 * was current when it opened.
 */
package com.cydevan.rtool.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class Debug implements CommandListener {

	public static final boolean			DEBUG						= DebugConstants.DEBUG;
	private static final boolean		DEBUG_DISPLAY_EXCEPTIONS	= DebugConstants.DEBUG_DISPLAYEXCEPTIONS;
	public static final boolean			API_DEBUG					= DebugConstants.DEBUG_API;
	public static final boolean			API_ASSERT					= DebugConstants.DEBUG_ASSERT;
	private static final boolean		PRINT_LOG_MESSAGES			= DebugConstants.DEBUG_PRINTLOG;
	static final boolean				MEMORY_MONITOR				= DebugConstants.DEBUG_MEMORYMONITOR;
	private static final boolean		USE_TIMESTAMP				= DebugConstants.DEBUG_TIMESTAMP;
	private static final boolean		USE_LIST					= DebugConstants.DEBUG_LIST;
	private static final int			MAX_LIST_ENTRIES			= 100;
	private static final boolean		REVERSE_LIST				= false;

	private static final boolean		USE_LIST_FILTER				= true;

	private static StringBuffer			m_debugBufferString			= new StringBuffer();
	/**
	 * Shared by every Debug instance. logMessage appends to the end, so index 0 holds the oldest
	 * line. Clearing and restoring replace the whole Vector instead of emptying it.
	 */
	private static Vector				m_debugBufferList			= new Vector();
	/**
	 * Each entry is a plain prefix that includes matching lines, a prefix after '-' that excludes
	 * them, or a substring after '?' that includes them. An empty array shows every line.
	 */
	public static String[]				m_logFilters				= new String[0];

	public static void logMessage(String message) {
		if (PRINT_LOG_MESSAGES) {
			System.out.println("DEBUG: " + message);
		}

		if (USE_LIST) {
			m_debugBufferList.addElement(message);

			// Only one entry is dropped per call, so the list stops growing once it reaches
			// MAX_LIST_ENTRIES. For example, the 101st message removes the first.
			if (m_debugBufferList.size() > MAX_LIST_ENTRIES) {
				m_debugBufferList.removeElementAt(0);
			}
		}
	}

	public static void logException(Throwable e, String methodName) {
		logMessage(getExceptionData(e, methodName));
		// The stack trace always goes to the console, whatever PRINT_LOG_MESSAGES is set to.
		e.printStackTrace();
	}

	public static void printAlert(String message) {
		System.out.println("DEBUG CRITICAL ALERT:");
		System.out.println(message);
	}


	public static void print(String str) {
		System.out.print(str);
		// Flushed because text without a line end may otherwise stay buffered.
		System.out.flush();
	}

	public static void println(String str) {
		System.out.println(str);
	}

	/**
	 * Builds up to three lines, each ending in a newline: the method name if given, the message if
	 * present, then the class name. For example, ("load", an IOException with message "x") gives
	 * "load\nx\njava.io.IOException\n".
	 */
	private static String getExceptionData(Throwable e, String methodName) {
		String data = "";

		if (methodName != null) {
			data += methodName + "\n";
		}

		if (e.getMessage() != null) {
			data += e.getMessage() + "\n";
		}

		data += e.getClass().getName() + "\n";

		return data;
	}

	/**
	 * Pads to at least 10 digits and keeps digits 3 to 6 and 7 to 8 counted from the left of a
	 * 10-digit value. For example, 123456789 becomes "0123456789" and then "2345.67".
	 */
	private static String getTimeStamp(long stamp) {
		String temp = String.valueOf(stamp);
		for (int i = temp.length(); i < 10; i++) {
			temp = "0" + temp;
		}

		return temp.substring(temp.length() - 8, temp.length() - 4) + "." + temp.substring(temp.length() - 4, temp.length() - 2);
	}

	/**
	 * CAT_EXCEPTION requires parameter to be a Throwable, because the cast fails otherwise. Every
	 * other category is logged the same way, for example (CAT_INFO, 7, "ok") logs "DBG:MAPI7 ok".
	 */
	public static void apiLog(int category, int apiFunction, Object parameter) {
		if (category == CAT_EXCEPTION) {
			logException((Throwable) parameter, "EXC:MAPI" + String.valueOf(apiFunction));
		} else {
			String data = "DBG:MAPI" + String.valueOf(apiFunction);

			if (parameter != null) {
				data += " " + parameter.toString();
			}

			logMessage(data);
		}
	}

	static void drawMemoryMeter(Graphics g) {
	}

	public static final int	CAT_INFO					= 1;
	public static final int	CAT_ERROR					= 2;
	public static final int	CAT_EXCEPTION				= 3;
	public static final int	CAT_ASSERT					= 4;
	private static final String DEBUG_RMS_RECORD_NAME	= "debug";

	public static void showDebugMenu() {
		showMessage(null);
	}

	/**
	 * A new Debug and Form are built on every call, and the screen current at that moment is kept
	 * as the one Back returns to.
	 */
	public static void showMessage(String message) {
		Debug dbg = new Debug(Core.display.getCurrent());

		if (message != null) {
			// Dots become spaces, so "java.io.IOException" shows as "java io IOException".
			dbg.m_debugForm.append(message.replace('.', ' '));
		}

		// The marker is set only when hiding was not already allowed, and commandAction resets it
		// only if it still holds this marker, so other states pass through untouched.
		if (Core.sm_allowCanvasHideStatus == Core.CANVAS_HIDE_NOT_ALLOWED) {
			Core.sm_allowCanvasHideStatus = Core.CANVAS_HIDE_DEBUG_TRIGGER;
		}

		Core.display.setCurrent(dbg.m_debugForm);
	}

	public static void showException(Throwable e, String methodName) {
		showMessage(getExceptionData(e, methodName));

		// A null methodName prints as "DEBUG: null".
		System.out.println("DEBUG: " + methodName);
		e.printStackTrace();
	}

	/**
	 * Record layout is an int count followed by that many UTF strings, and restoreDebugData reads
	 * it back in the same order. Any failure is reported on screen instead of thrown.
	 */
	public static void saveDebugData() {
		try {
			ByteArrayOutputStream storedData = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(storedData);

			writer.writeInt(m_debugBufferList.size());
			for (Enumeration items = m_debugBufferList.elements(); items.hasMoreElements();) {
				writer.writeUTF(items.nextElement().toString());
			}

			Core.saveRMSData(storedData.toByteArray(), DEBUG_RMS_RECORD_NAME);
		} catch (Exception e) {
			showException(e, "Debug data save failed");
		}
	}

	/**
	 * Replaces the in-memory log with the saved lines. A null result or an exception from
	 * Core.loadRMSData leaves the current log as it was.
	 */
	public static void restoreDebugData() {
		byte[] storedData = null;
		try {
			storedData = Core.loadRMSData(DEBUG_RMS_RECORD_NAME);
		} catch (Exception e) {
			// No data, do nothing ..
		} finally {
			// The return in finally covers both the case where loading threw and the case where it
			// returned null.
			if (storedData == null) {
				return;
			}
		}

		try {
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(storedData));
			int arrayLength = reader.readInt();

			// The list is replaced before reading starts, so a failure partway through leaves only
			// the lines read so far.
			m_debugBufferList = new Vector(arrayLength);
			for (int index = 0; index < arrayLength; index++) {
				m_debugBufferList.addElement(reader.readUTF());
			}
		} catch (Exception e) {
			showException(e, "Debug data load failed");
		}
	}



	/**
	 * This is a separate Command object from m_cmdExitDebug with the same label. commandAction
	 * tells them apart by identity: Back on the filter text box applies the filters, while Back on
	 * the form closes it.
	 */
	private final Command		m_cmdApplyFilters			= new Command("Back", Command.BACK, 1);

	private final Command		m_cmdExitDebug				= new Command("Back", Command.BACK, 1);

	private final Command		m_cmdDebugShowLog			= new Command("Show Log", Command.SCREEN, COMMAND_PRIORITY_SHOW_LOG);

	private final Command		m_cmdDebugClearLog			= new Command("Clear Log", Command.SCREEN, COMMAND_PRIORITY_CLEAR_LOG);

	private final Command		m_cmdDebugClearLogRMS		= new Command("Clear Log in RMS", Command.SCREEN, COMMAND_PRIORITY_CLEAR_LOG_RMS);

	private final Command		m_cmdDebugSetFilters		= new Command("Set filters", Command.SCREEN, COMMAND_PRIORITY_SET_FILTERS);

	/**
	 * This is the screen shown again when Back is chosen on the form.
	 */
	private final Displayable	m_parentDisplay;

	private final Form			m_debugForm;

	private static final int	COMMAND_PRIORITY_SHOW_LOG	= 1;
	private static final int	COMMAND_PRIORITY_CLEAR_LOG	= 2;
	private static final int	COMMAND_PRIORITY_CLEAR_LOG_RMS	= 3;
	private static final int	COMMAND_PRIORITY_SET_FILTERS	= 4;

	/**
	 * The priority constants set the relative order of the screen commands in the device menu.
	 */
	private Debug(Displayable parentDisplay) {
		m_debugForm = new Form("Debug");

		m_parentDisplay = parentDisplay;

		m_debugForm.addCommand(m_cmdExitDebug);
		m_debugForm.addCommand(m_cmdDebugShowLog);
		m_debugForm.addCommand(m_cmdDebugClearLogRMS);
		m_debugForm.addCommand(m_cmdDebugClearLog);
		m_debugForm.addCommand(m_cmdDebugSetFilters);

		m_debugForm.setCommandListener(this);
	}

	/**
	 * Filters are checked in array order, and the first match decides. For example, with
	 * {"-EXC","DBG"}, "EXC:MAPI3" is hidden, "DBG:MAPI1" is shown, and "other" is hidden.
	 */
	private boolean filterLine(String str) {
		if (m_logFilters.length == 0) {
			return true;
		} else {
			int startFilters = 0;
			for (int i = 0; i < m_logFilters.length; i++) {
				if (m_logFilters[i].startsWith("-")) {
					if (str.startsWith(m_logFilters[i].substring(1))) {
						return false;
					}
				} else if (m_logFilters[i].startsWith("?")) {
					if (str.indexOf(m_logFilters[i].substring(1)) >= 0) {
						return true;
					}
					startFilters++;
				} else {
					if (str.startsWith(m_logFilters[i])) {
						return true;
					}
					startFilters++;
				}
			}

			// startFilters counts the include filters. If there are none, a line that passed every
			// exclude filter is shown; otherwise it had to match one of them.
			if (startFilters == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == m_cmdExitDebug) {
			Core.display.setCurrent(m_parentDisplay);
			if (Core.sm_allowCanvasHideStatus == Core.CANVAS_HIDE_DEBUG_TRIGGER) {
				Core.sm_allowCanvasHideStatus = Core.CANVAS_HIDE_NOT_ALLOWED;
			}
		}

		else {
			// Every command except Back on the form starts from an empty form. This includes
			// applying filters, which returns to an empty form.
			while (m_debugForm.size() > 0) {
				m_debugForm.delete(0);
			}

			if (c == m_cmdDebugShowLog) {
				if (USE_LIST) {
					StringBuffer temp = new StringBuffer();
					int skip = 0;
					// Only the newest MAX_LIST_ENTRIES lines are shown. For example, with 130
					// lines the first 30 are skipped.
					if (m_debugBufferList.size() > MAX_LIST_ENTRIES) {
						skip = m_debugBufferList.size() - MAX_LIST_ENTRIES;
					}

					Enumeration items = m_debugBufferList.elements();
					while (items.hasMoreElements()) {
						if (skip > 0) {
							items.nextElement();
							skip--;
							continue;
						}
						// The newline is added before filtering. This does not change prefix or
						// substring matches unless a filter itself contains a newline.
						String line = items.nextElement() + "\n";

						if (filterLine(line)) {
							temp.append(line);
						}
					}
					m_debugForm.append(temp.toString());
				}
			} else if (c == m_cmdDebugClearLog) {
				m_debugForm.append("Debug log cleared!");

				if (USE_LIST) {
					// Only the in-memory list is cleared; the RMS copy has its own command.
					m_debugBufferList = new Vector();
				}
			} else if (c == m_cmdDebugClearLogRMS) {
				m_debugForm.append("Debug log in RMS cleared!");

				try {
					// Any exception is ignored, for example when no store with this name exists.
					// The confirmation is shown either way.
					RecordStore.deleteRecordStore(DEBUG_RMS_RECORD_NAME);
				} catch (Exception e) {
				}
			} else if (c == m_cmdDebugSetFilters) {
				// The current filters are joined with commas for editing, so {"DBG","-EXC"}
				// becomes "DBG,-EXC".
				String temp = "";
				if (m_logFilters.length > 0) {
					temp = m_logFilters[0];
					for (int i = 1; i < m_logFilters.length; i++) {
						temp += "," + m_logFilters[i];
					}
				}
				TextBox tb = new TextBox("Set log filters", temp, 100, TextField.ANY);
				tb.addCommand(m_cmdApplyFilters);
				tb.setCommandListener(this);

				Core.display.setCurrent(tb);
			} else if (c == m_cmdApplyFilters) {
				// d is the TextBox here, because only the text box carries m_cmdApplyFilters.
				String temp = ((TextBox) d).getString().trim();
				if (temp.length() < 1) {
					m_logFilters = new String[0];
				} else {
					int pos1 = 0;
					int pos2 = 0;
					Vector filters = new Vector();
					// Split the comma separated list, skipping each comma
					while (pos1 < temp.length()) {
						pos2 = temp.indexOf(',', pos1);
						if (pos2 == -1) {
							pos2 = temp.length();
						}
						filters.addElement(temp.substring(pos1, pos2).trim());
						pos1 = pos2 + 1;
					}

					m_logFilters = new String[filters.size()];
					int index = 0;
					for (Enumeration e = filters.elements(); e.hasMoreElements();) {
						m_logFilters[index] = (String) e.nextElement();
						index++;
					}
				}

				Core.display.setCurrent(m_debugForm);
			}
		}

	}

}
