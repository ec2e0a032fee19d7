/*
 * Full-screen GameCanvas that hands painting and key input to Core, except while
 * RMIDlet.showMoreGame or RMIDlet.menuShowMoreGame is set. In those cases it draws a fixed screen
 * of an image and text lines and handles the soft keys itself. Raw key codes pass through
 * convertKeycode before Core.delegateKeyEvent. Show and hide notices either post canvas events to
 * Core or, in game modes 4 to 7, restart music or call Device.handleInterruption; both are skipped
 * while RMIDlet.smsSending is set.
 */
package com.cydevan.rtool.mobile;

import com.RMIDlet;
import com.cydevan.nfscarbon.AppMain;
import com.cydevan.nfscarbon.Game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class RCanvas extends GameCanvas
{
	
	/**
	 * Loaded from "/last.png" on the first paint of either more-games screen, and set back to null
	 * when the menu screen is dismissed, so it is loaded again next time.
	 */
	Image moreGamesImg = null;
	int num = 0;
	int timeid = 0;
	RCanvas()
	{
		// Passing false keeps keyPressed and keyReleased calls coming, which all input handling
		// below relies on.
		super(false);
		super.setFullScreenMode(true);
		
	}
	void setSoftkeyCommand(String text, int type)
	{
		// Always throws, so no caller can use soft-key commands with this canvas.
		throw new RuntimeException("setSoftkeyCommand() not available for this canvas implementation");
	}
	
	// Characters reachable from each numeric key during text input.
	public static final char[][] CHAR_TABLE = {{'0'},
			{'.', ',', '?', '!', '\'', '-', '(', ')', '@', '/', ':', '_', '1'}, {'a', 'b', 'c', 'a', 'a', '2'},
			{'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', 'o', '6'},
			{'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, new char[0], new char[0]};

	/**
	 * The internal code convertKeycode returns for the pound key.
	 */
	public static final int KEY_CODE_CAPS = 21;

	/**
	 * Whether the standard key layout is used in game.
	 */
	public static final boolean NORMAL_KEY_LAYOUT = true;


	void doMidp2Paint()
	{
		Core.delegateDraw(getGraphics());
		// Core draws into the GameCanvas off-screen buffer, and nothing reaches the display until
		// this flush.
		flushGraphics();
	}
	
	// 写汉字
	public void drawStr(Graphics g,int x,int y,String  sStr)
	{
		Font font = g.getFont();
		int width = font.stringWidth("一") ;
		int height = g.getFont().getHeight();
		
		// Wrapping happens at 240 - x, not at the screen edge. For x = 20, a 12-pixel character at
		// istart 212 gives 224 > 220, so it moves to a new line at x = 20 and ly grows by the font
		// height plus 4.
		int rightLimit = 240 - x;
		
		int istart = x;
		int ly = y;
		
		String s;
		int ol = sStr.length();
		g.setColor(0xffffff);
		for(int i = 0;i<ol;i++)
		{
			s = sStr.substring(i, i + 1);
			int len = font.stringWidth(s);
			if(len + istart > rightLimit)
			{
				istart = x;
				ly += height + 4;
			}
			g.drawString(s, istart, ly, 0);
			istart += len;
		}
	}
	
	
	
	
	public void paint(Graphics g)
	{
		
		// Both screens paint the same way; only the last softkey-arrow argument differs (5 here, 6
		// below).
		if(RMIDlet.showMoreGame)
		{
			if(moreGamesImg == null)
			{
				try {
					moreGamesImg = Image.createImage("/last.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			g.setColor(0x000000);
			// The black fill assumes a 240x320 screen.
			g.fillRect(0, 0, 240, 320);
			if(moreGamesImg != null)
			{
				g.drawImage(moreGamesImg, 0, 0, 0);
			}
			g.setColor(0xFFFFFF);
			String[] lines = {"","更多精彩游戏", "尽在游戏频道", "wap.portal.example",};
			for(int i = 0;i<lines.length;i++)
			{		
				g.drawString(lines[i], 240 / 2, 20+25*i, Graphics.HCENTER | Graphics.TOP);
			}
			Game.garagePaintSoftkeyArrow( g, false, false, 7, 5);
		} else  if(RMIDlet.menuShowMoreGame)
		{

			if(moreGamesImg == null)
			{
				try {
					moreGamesImg = Image.createImage("/last.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			if(moreGamesImg != null)
			{
				g.drawImage(moreGamesImg, 0, 0, 0);
			}
			g.setColor(0xFFFFFF);
			String[] lines = {"","更多精彩游戏", "尽在游戏频道", "wap.portal.example",};
			for(int i = 0;i<lines.length;i++)
			{
				g.drawString(lines[i], 240 / 2, 20+25*i, Graphics.HCENTER | Graphics.TOP);
			}
			Game.garagePaintSoftkeyArrow( g, false, false, 7, 6);
		
		}else
		{
		Core.delegateDraw(g);
	}
	}

	public void pointerPressed(int x, int y)
	{
		// Only taps below y = 270 count: the left half acts as soft key 1 and the right half as
		// soft key 2. No release event is sent.
		if(y > 270)
		{
			if(x < 240/2)
			{
				Core.delegateKeyEvent(convertKeycode(DeviceConstants.KEYCODE_SOFT1), Core.KEY_EVENT_TYPE_PRESS);
			}
			else
			{
				Core.delegateKeyEvent(convertKeycode(DeviceConstants.KEYCODE_SOFT2), Core.KEY_EVENT_TYPE_PRESS);
			}
		}
	}
	
	public void keyPressed(int iKeyCode)
	{
		if(RMIDlet.showMoreGame)
		{
			if(iKeyCode == DeviceConstants.KEYCODE_SOFT1 || iKeyCode == -5)
			{
				RMIDlet.theMIDlet.ConnectWap();
			}
			// Soft key 1 or -5 connects first and then also quits here, while soft key 2 quits
			// without connecting.
			if(iKeyCode == DeviceConstants.KEYCODE_SOFT1 || iKeyCode == -5 || iKeyCode == DeviceConstants.KEYCODE_SOFT2)
			{
				Core.quitApp();
			}
		} else if(RMIDlet.menuShowMoreGame)
		{
			if(iKeyCode == DeviceConstants.KEYCODE_SOFT1 || iKeyCode == -5)//是
			{
				RMIDlet.theMIDlet.ConnectWap();
				Core.quitApp();
			}
			if(iKeyCode == DeviceConstants.KEYCODE_SOFT2)//否
			{
				// Clearing the flag sends the next paint and key presses back to Core.
				moreGamesImg = null;
				RMIDlet.menuShowMoreGame = false;
			}
		}else
		{
		
		Core.delegateKeyEvent(convertKeycode(iKeyCode), Core.KEY_EVENT_TYPE_PRESS);
	}
	}
	
	public void keyReleased(int iKeyCode)
	{
		// Releases reach Core even while a more-games screen is showing.
		Core.delegateKeyEvent(convertKeycode(iKeyCode), Core.KEY_EVENT_TYPE_RELEASE);
	}
	
	public void resumeOnShow()
	{
		if(Game.sm_gameMode != 6 &&
				Game.sm_gameMode != 7 &&
				Game.sm_gameMode != 5 &&
				Game.sm_gameMode != 4)
		{
			Core.postApplicationEvent(CoreConstants.CANVAS_SHOWN_EVENT);
		}
		else 
		{
			// Music 75 is played looped and recorded as AppMain's current music.
			Core.sm_rApplication.m_musicToStartInResume = 75;
			Device.playMusic(Core.sm_rApplication.m_musicToStartInResume , Device.INFINITE_LOOP);
			AppMain.sm_currentMusic = (short)Core.sm_rApplication.m_musicToStartInResume;
		}
		
	}
	
	protected void showNotify()
	{
		if(RMIDlet.smsSending)
			return;
		// Continue sound when coming back from pause
		resumeOnShow();
	}
	public void pauseOnHide()
	{
	
		if(	Game.sm_gameMode != 6	&&
					Game.sm_gameMode != 7	&&
					Game.sm_gameMode != 5		&&
					Game.sm_gameMode != 4)
		{
			Core.postApplicationEvent(CoreConstants.CANVAS_HIDDEN_EVENT);
		}
		else 
		{
			Device.handleInterruption();
		}
	}
	
	protected void hideNotify()
	{
		if(RMIDlet.smsSending)
			return;
		
		pauseOnHide();
		
	}
	
	private int convertKeycode(int keyCode)
	{
		// Soft keys, -5, -8 and -11 are checked first. Digits map to 10 to 19 (KEY_NUM7 gives 17),
		// star to 20 and pound to 21. Directions map to 1 to 4, and anything else gives -1.
		if (keyCode == DeviceConstants.KEYCODE_SOFT1)
			return 5;
		else if (keyCode == DeviceConstants.KEYCODE_SOFT2)
			return 6;
		else if (keyCode == -5)
			return 7;
		if (keyCode == -8)
			return 23;
		else if (keyCode == -11)
			return 24;
		
		switch (keyCode)
		{		
		case Canvas.KEY_NUM0: return 10;
		case Canvas.KEY_NUM1: return 11;
		case Canvas.KEY_NUM2: return 12;
		case Canvas.KEY_NUM3: return 13;
		case Canvas.KEY_NUM4: return 14;
		case Canvas.KEY_NUM5: return 15;
		case Canvas.KEY_NUM6: return 16;
		case Canvas.KEY_NUM7: return 17;
		case Canvas.KEY_NUM8: return 18;
		case Canvas.KEY_NUM9: return 19;
		case Canvas.KEY_STAR: return 20;
		case Canvas.KEY_POUND: return RCanvas.KEY_CODE_CAPS;
		}
		
		// getGameAction throws IllegalArgumentException for an invalid key code; that case also
		// yields -1.
		try
		{
			int gameAction = getGameAction(keyCode);
			switch (gameAction)
			{
				case UP:    return 1;
			    case DOWN:  return 2;
			    case LEFT:  return 3;
			    case RIGHT: return 4;
				default:
					return -1;
			}
		}
		catch (IllegalArgumentException e)
		{
			// Invalid keyCode, just ignore
			return -1;
		}
	}
	
}

// End
