/*
 * Shows a full-screen splash sequence on its own thread, then starts a thread supplied by the
 * caller. showNotify starts run, which first paints the game logo and a five-star level row for
 * two seconds. It then repaints every 200 ms while a sound prompt waits for a soft key or a touch.
 * Finally it steps through the logoInfo frame table, starting a MIDI player on the first frame if
 * sound was chosen. run, paint and the key handlers share the static flags showGameLogo,
 * showSoundAsk and showLogoEffect to select the phase; however run ends, it releases images and
 * the player and starts the constructor's thread.
 */
package logo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class splashCanvas extends Canvas implements Runnable
{
	private int screenWidth, screenHeight;
	/**
	 * When true, the right soft key enables sound and the two prompt images swap sides; when
	 * false, the left key enables it.
	 */
	private boolean swapSoft;
	private int gameLevel;
	private String logoImgPath;

	/**
	 * Internal codes that translateKeyCode and pointerPressed produce; doKeyPressed reacts only to
	 * these two.
	 */
	private static final int KEY_LEFT 		= 1024;
	private static final int KEY_RIGHT 		= 1025;

	/**
	 * Static phase flags: run clears showGameLogo, doKeyPressed clears showSoundAsk, and run
	 * clears showLogoEffect when the table ends. enableSoundEffect decides whether playSound
	 * starts the player.
	 */
	public static boolean enableSoundEffect = false;
	public static boolean showLogoEffect 	= true;
	public static boolean showGameLogo 		= true;
	public static boolean showSoundAsk 		= true;

	private Image[] imgLogo;
	private Image[] imgAskSound;
	private Image[] imgAni;

	private Player play;
	private Thread backThread;
	private volatile Thread runThread;
    /**
     * Time of the previous animation frame; 0 means no frame has been timed yet.
     */
    long lastTime = 0;

	/**
	 * Delay for most frames and the minimum interval between frames in run; index is the current
	 * row of logoInfo.
	 */
	public static int sleeptime = 40;
	public static int index = 0;

	/**
	 * X positions of the three animated slots, measured from the left edge of the background image
	 * imgAni[0].
	 */
	private int[] widthOffsets = {35, 88, 140};
	private int[] heightOffsets = {16, 14, 5, 1, -3, -2, 2};
	/**
	 * Instance initializers run in text order, so logoInfo must stay declared below these arrays
	 * that it reads.
	 */
	private int[] heightOffsetsAlt = {18, 15, -2, 0};

	// Each frame: three (image kind, y offset) pairs, then the delay in ms
	private int[][] logoInfo =  {
			{2, heightOffsets[6], 0, heightOffsets[6], 1, heightOffsets[6], 500},	//0
			{2, heightOffsets[2], 0, heightOffsets[2], 1, heightOffsets[2], sleeptime},
			{2, heightOffsets[1], 0, heightOffsets[1], 1, heightOffsets[1], sleeptime},
			{2, heightOffsets[0], 0, heightOffsets[0], 1, heightOffsets[0], sleeptime, 2},	//3

			{-1, heightOffsetsAlt[0], -1, heightOffsetsAlt[0], -1, heightOffsetsAlt[0], sleeptime},	//4
			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[0], -1, heightOffsetsAlt[0], sleeptime},	//5
			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[1], -1, heightOffsetsAlt[0], sleeptime},	//6
			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[2], -1, heightOffsetsAlt[0], sleeptime},	//7
			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[3], -1, heightOffsetsAlt[0], sleeptime},	//8
			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[0], -1, heightOffsetsAlt[0], sleeptime},	//9

			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[1], 5, heightOffsetsAlt[0], sleeptime, 1},	//10
			{-1, heightOffsetsAlt[0], 5, heightOffsetsAlt[2], 5, heightOffsetsAlt[1], sleeptime},	//11

			{5, heightOffsetsAlt[0], 5, heightOffsetsAlt[3], 5, heightOffsetsAlt[2], sleeptime},	//12
			{5, heightOffsetsAlt[1], 5, heightOffsetsAlt[0], 5, heightOffsetsAlt[3], sleeptime},	//13
			{5, heightOffsetsAlt[2], 5, heightOffsetsAlt[1], 5, heightOffsetsAlt[0], sleeptime},	//14
			{5, heightOffsetsAlt[3], 5, heightOffsetsAlt[2], 5, heightOffsetsAlt[1], sleeptime},	//15

			{5, heightOffsetsAlt[0], 5, heightOffsetsAlt[3], 5, heightOffsetsAlt[2], sleeptime},	//16
			{5, heightOffsetsAlt[1], 5, heightOffsetsAlt[0], 5, heightOffsetsAlt[3], sleeptime},	//17
			{5, heightOffsetsAlt[2], 2, heightOffsets[0], 5, heightOffsetsAlt[0], sleeptime},		//18
			{5, heightOffsetsAlt[3], 2, heightOffsets[1], 5, heightOffsetsAlt[1], sleeptime},		//19
			{5, heightOffsetsAlt[0], 2, heightOffsets[2], 5, heightOffsetsAlt[2], sleeptime},	//20

			{5, heightOffsetsAlt[1], 2, heightOffsets[3], 5, heightOffsetsAlt[3], sleeptime},		//21
			{5, heightOffsetsAlt[2], 2, heightOffsets[4], 5, heightOffsetsAlt[0], sleeptime},		//22
			{5, heightOffsetsAlt[3], 2, heightOffsets[5], 5, heightOffsetsAlt[1], sleeptime},		//23
			{3, heightOffsets[0], 2, heightOffsets[6], 5, heightOffsetsAlt[2], sleeptime},		//24
			{3, heightOffsets[1], 2, heightOffsets[6], 5, heightOffsetsAlt[3], sleeptime},		//25

			{3, heightOffsets[2], 2, heightOffsets[6], 5, heightOffsetsAlt[0], sleeptime},		//26
			{3, heightOffsets[3], 2, heightOffsets[6], 5, heightOffsetsAlt[1], sleeptime},		//27
			{3, heightOffsets[4], 2, heightOffsets[6], 5, heightOffsetsAlt[2], sleeptime},		//28
			{3, heightOffsets[5], 2, heightOffsets[6], 5, heightOffsetsAlt[3], sleeptime},		//29

			{4, heightOffsets[0], 2, heightOffsets[6], 3, heightOffsets[6], sleeptime},			//30
			{4, heightOffsets[1], 2, heightOffsets[6], 3, heightOffsets[6], sleeptime},			//31
			{4, heightOffsets[2], 2, heightOffsets[6], 3, heightOffsets[6], sleeptime},			//32
			{4, heightOffsets[6], 2, heightOffsets[6], 3, heightOffsets[6], 1000, },							//33
};

	/**
	 * Images and the player are loaded here, before showNotify starts run; the thread t is started
	 * only when run finishes.
	 */
	public splashCanvas(Thread t, int sw, int sh, boolean swap, String logoPath, int level)
	{
		this.setFullScreenMode(true);
		backThread = t;
		this.swapSoft = swap;
		this.screenWidth = sw;
		this.screenHeight = sh;
		this.logoImgPath = logoPath;
		this.gameLevel = level;
		try
		{
			// If -6 reports game action DOWN, isMotoKeyCode makes translateKeyCode pass -6 through
			// instead of mapping it to the left soft key. getGameAction may throw for unknown
			// codes, and that is ignored.
			if(getGameAction(-6) == Canvas.DOWN)
			{
				this.isMotoKeyCode = true;
			}
		}
		catch(Exception e)
		{
		}

		init();
		initSound();
	}

	public void keyPressed(int keyCode)
	{
		keyCode = translateKeyCode(keyCode);
		doKeyPressed(keyCode);
	}

	public void doKeyPressed(int keyCode)
	{
		// Keys count only while the prompt is on screen, so presses during the two-second logo are
		// dropped. Either choice starts the animation; only enableSoundEffect differs. Example:
		// with swapSoft false, KEY_LEFT enables sound and KEY_RIGHT disables it.
		if(showSoundAsk && !showGameLogo)
		{
			if((swapSoft && keyCode == KEY_RIGHT) || (!swapSoft && keyCode == KEY_LEFT))
			{
				enableSoundEffect = true;
				showLogoEffect= true;
				showSoundAsk = false;
			}
			else if((!swapSoft && keyCode == KEY_RIGHT) || (swapSoft && keyCode == KEY_LEFT))
			{
				enableSoundEffect = false;
				showLogoEffect= true;
				showSoundAsk = false;
			}
		}
	}

	public void paint(Graphics g)
	{
		// Each splash phase paints this white fill over with black; white remains only after the
		// animation.
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if(showGameLogo)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawLogo(g);
		}
		else if(showSoundAsk)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawLogo(g);
			drawAskSound(g);
		}
		else if(showLogoEffect)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawAni(g);
		}
		else
		{
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	private void drawLogo(Graphics g)
	{
		// The title image is centred at a quarter of the height, and imgLogo[1] plus the stars sit
		// on the vertical centre.
		g.drawImage(imgLogo[0], (screenWidth >> 1), (screenHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(imgLogo[1], (screenWidth >> 1) - 75, (screenHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
		Image imgStar = null;
		// Stars are 20 px apart, starting 30 px left of centre; the first gameLevel stars use
		// imgLogo[2] and the rest imgLogo[3]. Example: level 3 on a 240-wide screen gives
		// imgLogo[2] at x 90, 110 and 130, and imgLogo[3] at 150 and 170.
		for(int i = 0; i < 5; i++)
		{
			if(i < gameLevel)
			{
				imgStar = imgLogo[2];
			}
			else
			{
				imgStar = imgLogo[3];
			}
			g.drawImage(imgStar, (screenWidth >> 1) - 30 + 20 * i, (screenHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
		}
	}

	private void drawAskSound(Graphics g)
	{
		// imgAskSound[2] goes under whichever soft key enables sound in doKeyPressed, and
		// imgAskSound[3] under the other.
		if(swapSoft)
		{
			g.drawImage(imgAskSound[3], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(imgAskSound[2], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else
		{
			g.drawImage(imgAskSound[2], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(imgAskSound[3], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		// imgAskSound[1] is tiled every 4 px across the width, 33 px above the bottom, with
		// imgAskSound[0] centred above it.
		for(int i = 0; i < screenWidth; i+=4)
		{
			g.drawImage(imgAskSound[1], i, screenHeight - 33, 0);
		}
		g.drawImage(imgAskSound[0], (screenWidth >> 1), screenHeight - 46, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public void run()
	{
		try
		{
			// serviceRepaints blocks until paint has run, so the logo stays on screen for the
			// whole 2 s sleep.
			if(showGameLogo)
			{
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(2000);

				showGameLogo = false;
			}

			while(true)
			{
				// Repaints every 200 ms until doKeyPressed clears showSoundAsk.
				if(showSoundAsk)
				{
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(200);
				}
				else
				{
					while(showLogoEffect)
					{
						if(index == 0)
						{
							playSound();
						}

						this.repaint();
						this.serviceRepaints();
						// Column 6 holds the frame's own delay: 500 ms for the first row, 1000 ms
						// for the last, and sleeptime for the rest.
						Thread.sleep(logoInfo[index][6]);
						index++;
						// Tops up the time since the previous frame to at least sleeptime ms; if
						// only 30 ms passed, it sleeps 10 more.
						if (lastTime == 0) {
							lastTime = System.currentTimeMillis();
						} else {
							long waitTime = System.currentTimeMillis() - lastTime;
							if (waitTime < sleeptime) {
								Thread.sleep(sleeptime - waitTime);
							}
							lastTime = System.currentTimeMillis();
						}
						// With 34 rows, the animation ends after row 33 is shown, and the break
						// then leaves the outer loop.
						if(index >= logoInfo.length)
						{
							showLogoEffect = false;
						}
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			// Runs on completion or on any exception, including an interrupted sleep, so images
			// and the player are freed before backThread begins.
			StopThread();
			clear();
			backThread.start();
		}
	}

	public void init()
	{
		try
		{
			imgLogo = new Image[4];
			// Any failed load skips the remaining loads and leaves later entries null; imgLogo[1]
			// to imgLogo[3] hold star0 to star2.
			imgLogo[0] = Image.createImage(logoImgPath);
			for(int i = 0; i < 3; i++)
			{
				imgLogo[i + 1] = Image.createImage("/logo/star" + i + ".png");
			}

			imgAskSound = new Image[4];
			for(int i = 0; i < 4; i++)
			{
				imgAskSound[i] = Image.createImage("/logo/ask" + i + ".png");
			}

			imgAni = new Image[9];
			for(int i = 0; i < 9; i++)
			{
				imgAni[i] = Image.createImage("/logo/ani" + i + ".png");
			}
		}
		catch(Exception e)
		{
			System.out.println("there is a error when init");
		}
	}

	public void initSound()
	{
		try
		{
			play = Manager.createPlayer(this.getClass().getResourceAsStream("/logo/sound1.mid"),"audio/midi");
			// realize() does the loading here rather than inside start() on the first frame; 60 is
			// on VolumeControl's 0–100 scale.
			play.realize();
			VolumeControl vc = (VolumeControl)play.getControl("VolumeControl");
			if(vc != null)
			{
				vc.setLevel(60);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void drawAni(Graphics g)
	{
		// Resets the clip origin to 0,0 and keeps the clip size.
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		// xOff and yOff are the top-left corner of the centred background, and slot positions are
		// measured from it. Example: a 240-wide screen and a 200-wide image give xOff 20, so slot
		// 1 sits at x 108.
		int xOff = (screenWidth - imgAni[0].getWidth()) >> 1;
		int yOff = (screenHeight - imgAni[0].getHeight()) >> 1;
		g.drawImage(imgAni[0], xOff, yOff, 0);
		for(int i = 0; i < 3; i ++)
		{
			// Slot i reads its kind from column i*2 and its y offset from column i*2+1, and kind
			// -1 leaves it empty. Kinds 3 and 4 always use the first and third slot x, so row 33
			// draws kind 4 at 140 and kind 3 at 35.
			if(logoInfo[index][i * 2] != -1)
			{
				int xPos = widthOffsets[i];
				if(logoInfo[index][i * 2] == 3)
				{
					xPos = widthOffsets[0];
				}
				else if(logoInfo[index][i * 2] == 4)
				{
					xPos = widthOffsets[2];
				}
				// Kind 5 chooses its image by y offset: 18 draws imgAni[7] top-anchored at 73, 15
				// draws imgAni[6] centred at 100, -2 draws imgAni[8] at 72, and 0 draws nothing.
				// corr shifts slots 1 and 2 one pixel left.
				if(logoInfo[index][i * 2] == 5)
				{
					int[] corr = {0, -1, -1};
					if(logoInfo[index][i * 2 + 1] == heightOffsetsAlt[0])
					{
						g.drawImage(imgAni[7], xPos + corr[i] + xOff, 73 + yOff, Graphics.HCENTER | Graphics.TOP);
					}
					else if(logoInfo[index][i * 2 + 1] == heightOffsetsAlt[1])
					{
						g.drawImage(imgAni[logoInfo[index][i * 2] + 1], xPos + xOff, 100 + yOff, Graphics.HCENTER | Graphics.VCENTER);
					}
					else if(logoInfo[index][i * 2 + 1] == heightOffsetsAlt[2])
					{
						g.drawImage(imgAni[8], xPos + corr[i] + xOff, 72 + yOff, Graphics.HCENTER | Graphics.TOP);
					}
				}
				else
				{
					// Other kinds draw imgAni[kind + 1] centred at 100 plus the offset; kind 4
					// with offset 16 draws imgAni[5] at y 116 + yOff.
					g.drawImage(imgAni[logoInfo[index][i * 2] + 1], xPos + xOff, logoInfo[index][i * 2 + 1] + 100 + yOff, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Clearing runThread lets showNotify start a thread again; while it is set, showing the canvas
	 * again does not start a second run.
	 */
	public synchronized void StopThread()
	{
		if (runThread != null)
		{
			runThread=null;
		}
	}

	public void playSound()
	{
		try
		{
			// Sound plays only if it was chosen at the prompt and initSound created the player; a
			// failed start is ignored.
			if(enableSoundEffect && play != null)
			{
				play.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	public void clear()
	{
		// The reference drops, the player close and the gc request with its 40 ms pause all happen
		// before run starts backThread.
		imgLogo = null;
		imgAskSound = null;
		imgAni = null;

		widthOffsets = null;
		heightOffsets = null;
		heightOffsetsAlt = null;
		logoInfo = null;
		if(play != null)
		{
			play.close();
		}
		play = null;
		System.out.println(" play.deallocate();");
		try
		{
			System.gc();
			Thread.sleep(40);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void showNotify()
	{
		// runThread is volatile, so a null written by StopThread on the run thread is seen here.
		if(runThread == null)
		{
			runThread = new Thread(this);
			runThread.start();
		}
	}

	public void pointerPressed(int x, int y)
	{
		// Touch zones are fixed pixels, not scaled to the screen: below y 290, x under 70 acts as
		// the left soft key and x over 170 as the right, and the middle band is ignored.
		if(y > 290)
		{
			if(x < 70)
			{
				doKeyPressed(KEY_LEFT);
			}
			else if(x > 170)
			{
				doKeyPressed(KEY_RIGHT);
			}
		}
	}

	private boolean isMotoKeyCode;
	/**
	 * Maps -6, 21 and -21 to KEY_LEFT and -7, 22 and -22 to KEY_RIGHT; other codes pass through
	 * unchanged, and doKeyPressed ignores them.
	 */
	private int translateKeyCode(int keyCode)
	{
		if(keyCode == -6)
		{
			if(isMotoKeyCode)
			{
				return -6;
			}
			else
			{
				return KEY_LEFT;
			}
		}
		else if(keyCode == -21 || keyCode == 21)
		{
			return KEY_LEFT;
		}
		else if(keyCode == 22 || keyCode == -22 || keyCode == -7)
		{
			return KEY_RIGHT;
		}
		return keyCode;
	}
}
