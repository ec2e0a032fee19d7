package com.cydevan.rtool.mobile;

import javax.microedition.lcdui.Canvas;

/**
 * Maps raw device key codes to the game's codes. The game codes 1024 to 1030 sit above the
 * character codes used for digits (48 to 57), '*' (42) and '#' (35), so the two sets never
 * collide.
 */
public class KeyMap {

	// Key codes to be used in the game
	public static final int KEY_UP = 1024;
	public static final int KEY_DOWN = 1025;
	public static final int KEY_LEFT = 1026;
	public static final int KEY_RIGHT = 1027;
	public static final int KEY_CENTER = 1028;
	public static final int KEY_SOFT_LEFT = 1029;
	public static final int KEY_SOFT_RIGHT = 1030;
	public static final int KEY_NUM0 = '0';
	public static final int KEY_NUM1 = '1';
	public static final int KEY_NUM2 = '2';
	public static final int KEY_NUM3 = '3';
	public static final int KEY_NUM4 = '4';
	public static final int KEY_NUM5 = '5';
	public static final int KEY_NUM6 = '6';
	public static final int KEY_NUM7 = '7';
	public static final int KEY_NUM8 = '8';
	public static final int KEY_NUM9 = '9';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';

	private boolean isMotoKeyCode;

	private Canvas canvas;

	public KeyMap(Canvas canvas) {
		this.canvas = canvas;
		// Find out if the left softkey code maps to "down" on Moto
		try {
			// Some devices report the left soft key code as the DOWN game action, and then that
			// code is read as DOWN. getGameAction throws for codes the device does not know, which
			// leaves the flag false.
			if (this.canvas.getGameAction(DeviceConstants.KEYCODE_SOFT1) == Canvas.DOWN) {
				isMotoKeyCode = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Game codes come back unchanged, so translating a code twice is harmless. Soft keys and
	 * number keys are checked before getGameAction, which on many devices would turn '2' into UP.
	 * Unmapped codes are returned as is.
	 */
	public int translateKeyCode(int keyCode) {
		// Use common, built-in codes to start with
		if (keyCode == KEY_UP || keyCode == KEY_DOWN || keyCode == KEY_LEFT || keyCode == KEY_RIGHT || keyCode == KEY_CENTER
				|| keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
			// The common codes are used in the code directly
			return keyCode;
		} else if (keyCode == DeviceConstants.KEYCODE_SOFT1) {
			if (isMotoKeyCode) {
				return KEY_DOWN;
			} else {
				return KEY_SOFT_LEFT;
			}
		} else if (keyCode == -21 || keyCode == 21) {
			return KEY_SOFT_LEFT;
		} else if (keyCode == 22 || keyCode == -22
				|| keyCode == DeviceConstants.KEYCODE_SOFT2) {
			return KEY_SOFT_RIGHT;
			// Check for number and star keys
		} else if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
			// Again the common codes are used in the code directly
			return keyCode;
		} else {
			// Check device specific game actions
			int action = canvas.getGameAction(keyCode);
			switch (action) {
				case Canvas.UP:
					return KEY_UP;
				case Canvas.DOWN:
					return KEY_DOWN;
				case Canvas.LEFT:
					return KEY_LEFT;
				case Canvas.RIGHT:
					return KEY_RIGHT;
				case Canvas.FIRE:
					return KEY_CENTER;
				default: // Not supported game operator: return key code as is
					return keyCode;
			}
		}
	}
}
