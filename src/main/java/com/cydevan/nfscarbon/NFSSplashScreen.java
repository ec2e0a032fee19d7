package com.cydevan.nfscarbon;

import com.cydevan.rtool.mobile.CanvasController;
import com.cydevan.rtool.mobile.Core;
import com.cydevan.rtool.mobile.Resources;
import com.cydevan.rtool.mobile.ui.ContentItem;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Platform splash screen that supports loading bar
 */
public class NFSSplashScreen extends CanvasController
{
	
	// loading screen background image
	static Image bg;
	private int m_sprite = -1;
	private ContentItem m_contentItem;
	private int m_bgColor = 0x000000;
	private int m_screenAction = -1;
	private int m_actionTriggerTime = ACTION_TIME_DISABLED;
	private boolean m_showLoadingBar;
	private boolean m_needsRepaint = true;

	/// Length of the loading bar in pixels
	public static int sm_barLength;

	/// Length of the loading bar in pixels when unspecified
	public static final int LOADING_BAR_LENGTH = 80;

	/// Height of the loading bar in pixels
	public static final int LOADING_BAR_HEIGHT = 10;

	/**
	 * Loading bar fill time in milliseconds
	 */
	public static final int LOADING_BAR_FILL_TIME = 4000;

	/// Disables the timed screen action
	public static final int ACTION_TIME_DISABLED = -1;

	/// Current elapsed time in milliseconds
	private static int sm_currentTime = 0;

	/**
	 * Private constructor
	 */
	private NFSSplashScreen()
	{

	}

	/**
	 * Create a new SplashScreen instance, without a loading bar
	 * 
	 * @param spriteID
	 *            The sprite of the splash screen, or -1 for none.
	 */
	public static NFSSplashScreen createNFSSplashScreen(int spriteID)
	{
		NFSSplashScreen retval = new NFSSplashScreen();
		retval.m_sprite = spriteID;
		return retval;
	}

	/**
	 * Create a new SplashScreen instance, without a loading bar
	 * 
	 * @param spriteID
	 *            The sprite of the splash screen, or -1 for none.
	 * @param bgColor
	 *            Screen background color
	 */
	public static NFSSplashScreen createNFSSplashScreen(int spriteID, int bgColor)
	{
		NFSSplashScreen retval = new NFSSplashScreen();
		retval.m_sprite = spriteID;
		retval.m_bgColor = bgColor;
		return retval;
	}

	/**
	 * Create a new SplashScreen instance that shows the loading screen.
	 * 
	 * @param spriteID
	 *            The sprite of the splash screen, or -1 for none.
	 */
	public static NFSSplashScreen createAutoLoadingBarScreen(int spriteID)
	{
		NFSSplashScreen retval = new NFSSplashScreen();
		retval.m_sprite = spriteID;
		retval.m_showLoadingBar = true;
		return retval;
	}

	/**
	 * Creates a new SplashScreen instance that shows the loading screen.
	 * 
	 * @param spriteID
	 *            The sprite of the splash screen, or -1 for none.
	 * @param bgColor
	 *            Screen background color
	 */
	public static NFSSplashScreen createAutoLoadingBarScreen(int spriteID, int bgColor)
	{
		NFSSplashScreen retval = new NFSSplashScreen();
		retval.m_sprite = spriteID;
		retval.m_showLoadingBar = true;
		retval.m_bgColor = bgColor;
		return retval;
	}

	/**
	 * Create a new SplashScreen instance that shows the loading screen.
	 * 
	 * @param spriteID
	 *            The sprite of the splash screen, or -1 for none.
	 * @param barLength
	 *            Loading bar length (unused)
	 * @return the new SplashScreen instance.
	 */
	public static NFSSplashScreen createLoadingBarScreen(int spriteID, int barLength)
	{
		NFSSplashScreen retval = new NFSSplashScreen();
		retval.m_sprite = spriteID;
		retval.m_showLoadingBar = true;
		return retval;
	}

	/**
	 * Create a new SplashScreen instance that shows the loading screen.
	 * 
	 * @param spriteID
	 *            The sprite of the splash screen, or -1 for none.
	 * @param barLength
	 *            Loading bar length (unused)
	 * @param bgColor
	 *            Screen background color
	 * @return the new SplashScreen instance.
	 */
	public static NFSSplashScreen createLoadingBarScreen(int spriteID, int barLength, int bgColor)
	{
		NFSSplashScreen retval = new NFSSplashScreen();
		retval.m_sprite = spriteID;
		retval.m_showLoadingBar = true;
		retval.m_bgColor = bgColor;
		return retval;
	}

	/**
	 * Set the action to be posted once the trigger time has passed.
	 * 
	 * @param action
	 *            action to trigger, or -1 to disable
	 */
	public void setAction(int action)
	{
		m_screenAction = action;
	}

	/**
	 * Set the sprite of this screen.
	 * 
	 * @param id
	 *            new sprite ID.
	 */
	public void setSprite(int id)
	{
		m_sprite = id;
		m_needsRepaint = true;
	}

	/**
	 * Set time after screen action is triggered.
	 * 
	 * @param triggerTimeMs
	 *            delay time in milliseconds
	 */
	public void setActionTriggerTime(int triggerTimeMs)
	{
		// The elapsed-time counter is static, so this restart also affects every other splash
		// screen instance.
		sm_currentTime = 0;
		m_actionTriggerTime = triggerTimeMs;
	}

	/**
	 * Set text on screen.
	 * 
	 * @param text
	 *            text to display or null to disable
	 */
	public void setText(String text)
	{
		if (text != null)
		{
			m_contentItem = new ContentItem(text, 240, 2);
		}
		else
		{
			m_contentItem = null;
		}
		m_needsRepaint = true;
	}

	// interface implementation

	public void focusChange(boolean focusIsGained)
	{
		m_needsRepaint = true;
	}

	public void mainLoopIteration(int timePassed)
	{
		// The counter is shared by all instances and is only reset by setActionTriggerTime.
		sm_currentTime += timePassed;

		// The action fires only when both an action and a trigger time are set. Once the time is
		// exceeded, it is posted again on every iteration until the screen is replaced. The
		// comparison is strict: with a trigger of 1000 and 100 ms steps, it fires at 1100, not
		// 1000.
		if (m_screenAction != -1 && m_actionTriggerTime != ACTION_TIME_DISABLED
				&& sm_currentTime > m_actionTriggerTime)
		{
			Core.postAction(m_screenAction, this);
		}

		try {
			// Throttles the loop to about ten iterations per second. An interrupt is ignored and
			// the iteration simply ends early.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			}
	}

	/**
	 * Selects how many dots follow the loading text (0 to 3). It advances once per paint, so the
	 * animation speed follows the repaint rate.
	 */
	int loadStep = 0;

	public void paint(Graphics g)
	{
		// The clip and fill use a fixed 240x320 area rather than the controller's screen size
		// fields.
		g.setClip(0, 0, 240, 320);
		int decoHeight = 0;
		decoHeight += (m_sprite != -1) ? Resources.getSpriteAttribute(m_sprite, Resources.SPRITE_HEIGHT) + 3 : 0;
		decoHeight += (m_contentItem != null) ? m_contentItem.m_height + 3 : 0;

		int decoTop = (320 - decoHeight) >> 1;
		// Draw background
		g.setColor(m_bgColor);
		g.fillRect(0, 0, 240, 320);

		// Loading bar
		
		if (m_showLoadingBar)
		{
			// The image is static, so it is loaded once and shared by all instances. If loading
			// fails, it stays null and the load is tried again on the next paint.
			if (bg == null) {
				try {
					bg=Image.createImage("/lb.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			g.drawImage(bg, 0, 0, 0);
			g.setColor(0xffff00);
			// animated "loading" text with 0 to 3 dots
			switch (loadStep) {
				case 0:
					g.drawString("加载中", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
					break;
				case 1:
					g.drawString("加载中.", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
					break;
				case 2:
					g.drawString("加载中..", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
					break;
				case 3:
					g.drawString("加载中...", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
					break;
				default:
					break;
			}
			// Wraps after 3, so the text cycles 0, 1, 2, 3, 0 dots.
			loadStep++;
			if (loadStep>=4) {
				loadStep=0;
			}

			// the bar below the decoration fills in LOADING_BAR_FILL_TIME
			sm_barLength = LOADING_BAR_LENGTH * Math.min(sm_currentTime, LOADING_BAR_FILL_TIME) / LOADING_BAR_FILL_TIME;
			g.drawRect((240 - LOADING_BAR_LENGTH) >> 1, decoTop + decoHeight, LOADING_BAR_LENGTH, LOADING_BAR_HEIGHT);
			g.fillRect((240 - LOADING_BAR_LENGTH) >> 1, decoTop + decoHeight, sm_barLength, LOADING_BAR_HEIGHT);
		}

		// the sprite centred at the top of the decoration, the text under it, over the background image
		if (m_sprite != -1)
		{
			Resources.drawSprite(120, decoTop, m_sprite, g);
		}
		if (m_contentItem != null)
		{
			g.setColor(0xffff00);
			m_contentItem.paint(g, 120, decoTop + decoHeight - m_contentItem.m_height - 3);
		}

		m_needsRepaint = false;
	}
}
