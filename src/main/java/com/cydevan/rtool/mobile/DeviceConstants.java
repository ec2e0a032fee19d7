package com.cydevan.rtool.mobile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Build settings. Static finals are inlined into callers, so a change needs those rebuilt.
 * KEYCODE_SOFT1 and KEYCODE_SOFT2 are read by KeyMap, which also accepts 21, -21, 22 and -22 as
 * soft keys whatever these are set to. SOUND_VOLUME_LEVEL uses the 0 to 5 scale of
 * Device.setVolume, where 3 stands for 60 on its 0 to 100 scale.
 */
public class DeviceConstants {

	// Default screen width and height
	public static final int DEFAULT_SCREEN_WIDTH = 240;
	public static final int DEFAULT_SCREEN_HEIGHT = 320;

	// If enabled the screen size is read dynamically from the system
	public static final boolean READ_SCREEN_SIZE_DYNAMICALLY = false;

	// Handle interruptions through the canvas
	public static final boolean INTERRUPTION_STRATEGY_CANVAS_ENABLED = true;

	// Handle interruptions through the MIDlet pause event
	public static final boolean INTERRUPTION_STRATEGY_MIDLET_ENABLED = false;

	// Type of the repaint strategy to use. Select only one!
	public static final boolean REPAINT_STRATEGY_REGULAR = false;

	// Paints on the canvas set to be a double buffer.
	public static final boolean REPAINT_STRATEGY_BIT_DOUBLE_BUFFER = false;

	// Paints using the MIDP2 flush.
	public static final boolean REPAINT_STRATEGY_BIT_MIDP2_FLUSH = true;

	// Disabled off-screen repaint.
	public static final boolean REPAINT_STRATEGY_NO_OFFSCREEN_REPAINT = false;

	// Set to true to allow clearing image caches
	public static final boolean ALLOW_IMAGE_CACHE_CLEARING = true;

	// Soft Key settings: command types for the softkeys
	public static final int PRIMARY_SOFTKEY_COMMAND_TYPE = Command.OK;

	/**
	 * These are Command type constants, not key codes. The raw soft key codes are KEYCODE_SOFT1
	 * and KEYCODE_SOFT2 below.
	 */
	public static final int SECONDARY_SOFTKEY_COMMAND_TYPE = Command.HELP;

	// Left softkey code
	public static final int KEYCODE_SOFT1 = -6;

	// Right softkey code
	public static final int KEYCODE_SOFT2 = -7;

	// Primary softkey location on your canvas, use Graphics class anchor points.
	public static final int PRIMARY_SOFTKEY_ANCHOR = Graphics.BOTTOM | Graphics.LEFT;

	// Secondary softkey location on your canvas, use Graphics class anchor points.
	public static final int SECONDARY_SOFTKEY_ANCHOR = Graphics.BOTTOM | Graphics.RIGHT;

	// If you're using soft keys, you can also use the label returned from
	// the system functions, instead of using custom button graphics and texts	
	public static final boolean USE_SYSTEM_SOFTKEY_LABELS = false;

	// CONSTANTS FOR AUDIO

	// Music volume level, a value from 0 to 5.
	public static final int SOUND_VOLUME_LEVEL = 3;

	// Enable/disable if music should be played.
	public static final boolean SOUND_ENABLED = true;

	// Enable/disable vibration
	public static final boolean VIBRATION_ENABLED = true;

	// CONSTANTS FOR BACKLIGHT
	public static final boolean BACKLIGHT_ENABLED = false;

	// CONSTANTS FOR API SUPPORT

	// MIDP 1.0
	public static final boolean API_MIDP1_ENABLED = true;

	// MIDP 2.0
	public static final boolean API_MIDP2_ENABLED = true;

	// CLDC 1.0 
	public static final boolean API_CLDC10_ENABLED = true;

	// CLDC 1.1
	public static final boolean API_CLDC11_ENABLED = true;

	// Nokia UI
	public static final boolean API_NOKIAUI_ENABLED = false;

	// Java3D
	public static final boolean API_JAVA3D_ENABLED = true;

	// Bluetooth
	public static final boolean API_BLUETOOTH_ENABLED = false;

	// Wireless Messaging
	public static final boolean API_WMA_ENABLED = true;

	// Wireless Messaging 2.0
	public static final boolean API_WMA2_ENABLED = false;

	// Multimedia
	public static final boolean API_MULTIMEDIA_ENABLED = true;

	// Phonebook
	public static final boolean API_PHONEBOOK_ENABLED = false;

	/**
	 * Holds only constants and is never instantiated.
	 */
	private DeviceConstants() {
	}
}
