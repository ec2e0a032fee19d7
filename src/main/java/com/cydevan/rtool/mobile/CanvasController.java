package com.cydevan.rtool.mobile;

import javax.microedition.lcdui.Graphics;

/**
 * common base class for controlling the canvas
 */
public class CanvasController
{
	public static final int	SOFTKEY_COUNT			= 2;
	public static final int	SOFTKEY_PRIMARY			= 0;
	public static final int	SOFTKEY_SECONDARY		= 1;

	public static final int	INPUT_MODE_DEFAULT		= 1;
	public static final int	INPUT_MODE_DIRECTIONAL	= 2;
	public static final int	INPUT_MODE_TYPING		= 3;

	public static final int	TYPING_REPEAT_DELAY		= 700;
	public static final int	TYPING_HOLD_DELAY		= 1200;

	/**
	 * These are static and mutable, so they are shared by every controller.
	 */
	public static int		sm_screenWidth			= 240;
	public static int		sm_screenHeight			= 320;

	/**
	 * There is one slot per softkey, and a null slot means no label.
	 */
	String[]				m_softkeyLabels			= new String[SOFTKEY_COUNT];
	int						m_inputMode				= INPUT_MODE_DEFAULT;

	/**
	 * set the label for a softkey.
	 * 
	 * @param key one of {@link #SOFTKEY_PRIMARY}, {@link #SOFTKEY_SECONDARY}
	 * @param label label for the softkey, or null to remove.
	 */
	public final void setSoftkeyLabel(String label, int key)
	{
		// Any key other than 0 or 1 throws ArrayIndexOutOfBoundsException.
		m_softkeyLabels[key] = label;
	}

	/**
	 * set the input mode for the controller.
	 * 
	 * @param mode one of the INPUT_MODE_* values
	 */
	public final void setInputMode(int mode)
	{
		// The mode is stored without checking it against the INPUT_MODE_* values.
		m_inputMode = mode;
	}

	/**
	 * update and draw the screen.
	 * 
	 * @param graphics
	 *            graphics context to draw with
	 */
	public void paint(Graphics graphics)
	{
	};

	/**
	 * handle pressing a key on the keypad
	 * 
	 * @param keyCode code of the pressed key
	 */
	public void keyPressed(int keyCode)
	{
	};

	/**
	 * handle releasing a key on the keypad
	 * 
	 * @param keyCode code of the released key
	 */
	public void keyReleased(int keyCode)
	{
	};

	/**
	 * handle additional typing input not guaranteed by keyPressed/keyReleased
	 * commands.
	 */
	public void typingInput(int maxchars, int interval, char m_typingString)
	{
	};

	/**
	 * handle changes of window focus.
	 * 
	 * @param focusIsGained true if the focus was gained, as opposed to lost.
	 */
	public void focusChange(boolean focusIsGained)
	{
	};

	/**
	 * called on each main loop iteration.
	 * 
	 * @param timePassed time passed since last iteration.
	 */
	public void mainLoopIteration(int timePassed)
	{
	}

}
