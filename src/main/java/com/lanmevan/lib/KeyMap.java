/*
 * Turns raw device key codes into one set of codes: 1024 to 1030 for directions, centre and soft
 * keys, and ASCII 48 to 57, 42 and 35 for digits, star and pound. translateKeyCode passes codes
 * that are already translated straight through and folds the various vendor soft-key codes into
 * the two soft-key values. It then falls back to the canvas's game actions.
 */
package com.lanmevan.lib;

import javax.microedition.lcdui.Canvas;

public class KeyMap {

	//方向键
	public static final int KEY_UP = 1024;

	public static final int KEY_DOWN = 1025;

	public static final int KEY_LEFT = 1026;

	public static final int KEY_RIGHT = 1027;

	public static final int KEY_CENTER = 1028;
//	软键
	public static final int KEY_SOFT_LEFT = 1029;

	public static final int KEY_SOFT_RIGHT = 1030;
//  数字键
	public static final int KEY_NUM0 = 48;

	public static final int KEY_NUM1 = 49;

	public static final int KEY_NUM2 = 50;

	public static final int KEY_NUM3 = 51;

	public static final int KEY_NUM4 = 52;

	public static final int KEY_NUM5 = 53;

	public static final int KEY_NUM6 = 54;

	public static final int KEY_NUM7 = 55;

	public static final int KEY_NUM8 = 56;

	public static final int KEY_NUM9 = 57;

	public static final int KEY_STAR = 42;

	public static final int KEY_POUND = 35;
	
	private boolean isMotoKeyCode;

	private Canvas canvas;

	public KeyMap(Canvas c) {
		this.canvas = c;
		try {

			// If getGameAction rejects -6, the exception is ignored and -6 stays the left soft
			// key.
			if (canvas.getGameAction(-6) == Canvas.DOWN) {//RIGHT_SOFT=-7,LEFT_SOFT=-6
				isMotoKeyCode = true;
			}
		} catch (Exception e) {
		}
	}

	public int translateKeyCode(int keyCode) {

		// Codes that are already translated come back unchanged, so translating a code twice gives
		// the same result.
		if (keyCode == KEY_UP || keyCode == KEY_DOWN || keyCode == KEY_LEFT
				|| keyCode == KEY_RIGHT || keyCode == KEY_CENTER
				|| keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT)
			return keyCode;

		// 左软件的处理
		if (keyCode == -6) {
			if (!isMotoKeyCode)
				return KEY_SOFT_LEFT;// 普通模拟器和其他手机的左软件
			else
				return KEY_DOWN;// T9机子的下键
		} else if (keyCode == -21 || keyCode == 21) {// T9机子的左软件
			return KEY_SOFT_LEFT;
		}
		// 右软件的处理
		else if (keyCode == 22 || keyCode == -22||keyCode==-7) {
			return KEY_SOFT_RIGHT;
		}
		
		else if((keyCode >=48 && keyCode <=57) || keyCode == 42 ||keyCode == 35)
		{
			return keyCode;
		}
		else {
			// Any other code is mapped through its game action. A key with no matching action
			// returns its raw code unchanged.
			int temp = canvas.getGameAction(keyCode);
			switch (temp) {
			case Canvas.FIRE:
				return KEY_CENTER;
			case Canvas.RIGHT:
				return KEY_RIGHT;
			case Canvas.LEFT:
				return KEY_LEFT;
			case Canvas.DOWN:
				return KEY_DOWN;
			case Canvas.UP:
				return KEY_UP;
			default:
				return keyCode;
			}

		}

	}
	
	
}
