package com.cydevan.rtool.mobile;

/**
 * Build switches read through Debug's own constants. Static final booleans are inlined into
 * callers, so a change needs those classes rebuilt.
 */
class DebugConstants {

	// Enable/disable whole ifs.
	public static final boolean DEBUG = false;

	// Enable/Disable displaying the exceptions on screen
	public static final boolean DEBUG_DISPLAYEXCEPTIONS = false;

	// Enable/disable API logger
	public static final boolean DEBUG_API = false;

	// Enable/disable API asserts
	public static final boolean DEBUG_ASSERT = false;

	// Enable/Disable printing messages in the console
	public static final boolean DEBUG_PRINTLOG = true;

	// Enable/disable memory monitor at the top of the screen
	public static final boolean DEBUG_MEMORYMONITOR = false;

	// Enable/disable timestamp in debug log lines.
	// The timestamp is printed before the actual log line
	public static final boolean DEBUG_TIMESTAMP = false;

	// Picks between two storing methods for debug.
	// List uses a Vector to store lines of logs individually.
	// Otherwise a StringBuffer stores the debug log at one go.
	public static final boolean DEBUG_LIST = true;

	private DebugConstants() {
	}
}
