/*
 * Drives a MIDP application through a few threads that share static state. A start thread,
 * launched by the splash screen, shows the RCanvas and initialises resources. It then spawns a
 * main loop thread, which times, updates, paints and swaps CanvasControllers, and an action
 * thread, which runs queued actions on AppMain in FIFO order. Canvas hide and show events move
 * sm_applicationState between running, suspended and waiting for a key press that confirms the
 * resume. Quitting asks every running thread to stop, waits briefly, then destroys the MIDlet;
 * helpers also handle single-record RMS stores, clipping and loading of name-mapped,
 * nibble-swapped resources.
 */
package com.cydevan.rtool.mobile;

import com.RMIDlet;
import com.cydevan.nfscarbon.AppMain;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import logo.splashCanvas;

// Declare the Core class
public final class Core implements Runnable
{
	public static boolean keyCheat = false;
	//The "main class" of the MIDlet (Provides access to the Display)
	public static MIDlet midlet;
	
	/**
	 * Must be set before APP_STARTING_EVENT is posted, because the start constructor puts the
	 * splash screen on it.
	 */
	public static Display display;
	
	public static boolean debug = false;
	
	/** RCanvas object.
	 */
	public static RCanvas sm_rCanvas;	
	
	/** AppMain object.
	 */
	static AppMain sm_rApplication;

		
	/******************************************************************
	 *                       Canvas controller.                       *
	 ******************************************************************/

	/** Active controller object.
	 */
	private static CanvasController sm_activeCanvasController = null;

	
	/** The controller to change to at next draw iteration.
	 */
	private static CanvasController sm_nextCanvasController = null;

	

	/******************************************************************
	 *                          Thread control.                       *
	 ******************************************************************/

	private static final int THREAD_ID_MAIN_LOOP = 0;	// main drawing & logic thread
	private static final int THREAD_ID_ACTION_THREAD = 1;	// performs posted actions
	private static final int THREAD_ID_START = 2;
	private static final int THREAD_ID_RESUME = 3;
	private static final int THREAD_ID_FINALIZE = 4;
	/**
	 * Each thread ID above doubles as an index into sm_threadState, so THREAD_COUNT must stay one
	 * more than the largest ID.
	 */
	private static final int THREAD_COUNT = 5;

	/**
	 * Entries are 0, matching none of these states, until the start thread sets all of them to
	 * STOPPED.
	 */
	private static final int THREAD_STATE_STOPPED = 1;
	private static final int THREAD_STATE_RUNNING = 2;
	private static final int THREAD_STATE_REQUESTED_STOP = 3;

	/**
	 * Guarded by synchronizing on the array itself when a thread claims, stops or requests stops;
	 * the loops read their own entry without the lock.
	 */
	private static int[] sm_threadState = new int[THREAD_COUNT];
	/**
	 * Chooses which branch of run() this instance executes.
	 */
	private final int m_threadType;
	/** Stop-wait threshold limit in milliseconds.
	 */
	private static final int THREAD_STOP_TIMEOUT = 1500;

	/** Resume confirmation dialog thread timeout in milliseconds.
	 */
	private static final int THREAD_RESUME_CONFIRM_TIME = 0;


	/******************************************************************
	 *                      Action thread variables.                  *
	 ******************************************************************/
	
	/** Action queue Vector.
	 */
	private static Vector sm_actionQueue;
	
	/** Index of last action posted.
	 */
	private static int sm_lastActionProgressIndex = 0;

	/** Progress index of last action completed.
	 */
	private static int sm_lastActionCompleted = 0;
	
	/**
	 * Slot indexes into the Object[3] that postAction builds and the action thread unpacks.
	 */
	private static final int ACTION_DATA_ID = 0;
	private static final int ACTION_DATA_PROGRESS_INDEX = 1;
	private static final int ACTION_DATA_SOURCE = 2;

	
	/******************************************************************
	 *                       Application state flags.                 *
	 ******************************************************************/

	private static final int APP_STATE_INITIALIZING = 1;
	private static final int APP_STATE_RUNNING = 2;
	private static final int APP_STATE_SUSPENDED = 3;
	private static final int APP_STATE_RESUME_WAITING_CONFIRM = 4;
	private static final int APP_STATE_RESUME_PROCESSING = 5;
	private static final int APP_STATE_RESUME_ABORTED = 6;
	private static final int APP_STATE_FINALIZING = 7;

	/**
	 * Written by the lifecycle events, the resume and finalize threads, quitApp and the confirming
	 * key press; the main loop and action thread only do work in RUNNING or FINALIZING.
	 */
	private static int sm_applicationState = APP_STATE_INITIALIZING;


	/******************************************************************
	 *                          Canvas state flags.                   *
	 ******************************************************************/

	/** Canvas show/hide state not allowed flag.
	 */
	protected static final int CANVAS_HIDE_NOT_ALLOWED = 1;
	
	/** Canvas show/hide state allowed flag.
	 */
	protected static final int CANVAS_HIDE_ALLOWED = 2;
	
	/** Canvas show/hide state debug trigger flag.
	 */
	protected static final int CANVAS_HIDE_DEBUG_TRIGGER = 3;
	
	/** Whether canvas show/hide is currently allowed.
	 */
	protected static int sm_allowCanvasHideStatus  = CANVAS_HIDE_NOT_ALLOWED;


	/******************************************************************
	 *                    Rendering & Input parameters.               *
	 ******************************************************************/

	/** Upper bound of the elapsed time passed to a main loop iteration.
	 */
	public static final int MAX_MAIN_LOOP_ITERATION_TIME = 500;
	
	/** Debug switch for identifying painting problems.
	 */
	private static final boolean USE_DEBUG_IDENTIFYING = false;

	int test = 0;
	boolean bai = true;
	
	/** Double-buffer Image object.
	 */
	private static Image m_doubleBuffer;

	/** Double-buffer image painting.
	 */
	private static final boolean DOUBLE_BUFFER_PAINTING = false;

	/** Bolded font to draw softkey labels.
	 */
	private static final Font softkeyLabelFont = Font.getFont(Font.FACE_SYSTEM,
		Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	/** Bitmask of pressed keys.
	 */
	private static int m_keyStateBits = 0;
	
	/** Time of last key pressed at.
	 */
	private static long m_lastTimePressed = 0;
	
	/** Last typed key code.
	 */
	private static int m_lastKeyPressed = 0;

	/** How many times last key is pressed. Useful for
	 * typing emulation.
	 */
	private static int m_keyRepeatedTimes = 0;
	
	/** Press event.
	 */
	static final int KEY_EVENT_TYPE_PRESS = 1;
	
	/** Release event.
	 */
	static final int KEY_EVENT_TYPE_RELEASE = 2;
	

	
	/******************************************************************
	 *                       Constructor & start.     			  	  *
	 ******************************************************************/

	private Core(int threadId)
	{
		// The constructor both logs and launches; the thread is bound to this instance, so
		// m_threadType decides what it runs.
		RMIDlet.showMess("<" + threadId + ">");
		m_threadType = threadId;
		Thread thread = new Thread(this);

		// The start thread is not started here but handed to the splash screen. The RCanvas is
		// created only once, so later start events reuse it.
		if (m_threadType == THREAD_ID_START)
		{
			if (sm_rCanvas == null)
            {
				sm_rCanvas = new RCanvas();
            }

			// The splash screen runs the start thread when it is done
			splashCanvas logoCanvas = new splashCanvas(thread, 240, 320, false, "/splogo.png", 3); 
			display.setCurrent(logoCanvas);
		}
		else
		{
			// Every other thread type starts at once.
			thread.start();
		}
	}
	
	
	/******************************************************************
	 *            Application lifecycle event processing.			  *
	 ******************************************************************/

	/**
	 * @param eventCode one of APP_STARTING_EVENT, APP_PAUSING_EVENT, APP_RESUMING_EVENT,
	 *	APP_FINALIZING_EVENT, CANVAS_SHOWN_EVENT & CANVAS_HIDDEN_EVENT, see CoreConstants.java
	 */
	public static void postApplicationEvent(int eventCode)
	{
		// Clears all held-key bits so no key stays reported as pressed across a lifecycle change.
		m_keyStateBits = 0;

		// Canvas show and hide events reach the switch only while the status is
		// CANVAS_HIDE_NOT_ALLOWED; under either other status they are dropped.
		if (sm_allowCanvasHideStatus != CANVAS_HIDE_NOT_ALLOWED)
		{
			if (eventCode == CoreConstants.CANVAS_HIDDEN_EVENT ||
				eventCode == CoreConstants.CANVAS_SHOWN_EVENT)
			{
				return;
			}
		}

		// Pausing and resuming are only driven by the canvas events
		if (eventCode == CoreConstants.APP_RESUMING_EVENT ||
			eventCode == CoreConstants.APP_PAUSING_EVENT)
		{
			return;
		}
		
		// Example: while RUNNING, a hide event notifies AppMain of pausing and sets SUSPENDED. A
		// show event then sets RESUME_WAITING_CONFIRM and starts a resume thread, and the next key
		// event returns the state to RUNNING.
		switch (eventCode)
		{
			case CoreConstants.APP_STARTING_EVENT:
			{
				// Initialize resources, but don't do that in calling thread
				new Core(THREAD_ID_START);
				break;
			}
			
			case CoreConstants.CANVAS_HIDDEN_EVENT:
			case CoreConstants.APP_PAUSING_EVENT:
			{
				if (sm_applicationState == APP_STATE_RUNNING)
				{
					// Switch to suspended state on pause
					sm_rApplication.applicationEventNotify(CoreConstants.APP_PAUSING_EVENT);
					sm_applicationState = APP_STATE_SUSPENDED;
				}
				else if (sm_applicationState == APP_STATE_RESUME_WAITING_CONFIRM)
				{
					sm_applicationState = APP_STATE_RESUME_ABORTED;
				}

				break;
			}

			case CoreConstants.CANVAS_SHOWN_EVENT:
			case CoreConstants.APP_RESUMING_EVENT:
			{				
				if (sm_applicationState == APP_STATE_SUSPENDED)
				{
					// Switch to waiting confirmation state on resume; start a resume thread;
                	// stay in that state until resume is confirmed by a key press
					sm_applicationState = APP_STATE_RESUME_WAITING_CONFIRM;
					new Core(THREAD_ID_RESUME);
				}
				else if (sm_applicationState == APP_STATE_RESUME_ABORTED)
				{
					sm_applicationState = APP_STATE_RESUME_WAITING_CONFIRM;
				}

				break;
			}

			default:
				break;
		}
	}

	
	/******************************************************************
	 *                      Posting actions.                    	  *
	 ******************************************************************/

	/**
	 * @param actionId action ID
	 * @param data absolutely anything
	 * @return progress index
	 */
	public static int postAction(int actionId, Object data)
	{
		// Indices start at 1 and only grow, so a larger index always belongs to a later action.
		sm_lastActionProgressIndex++;
		
		Object[] actionData = new Object[3];
		actionData[ACTION_DATA_ID] = new Integer(actionId);
		actionData[ACTION_DATA_PROGRESS_INDEX] = new Integer(sm_lastActionProgressIndex);
		actionData[ACTION_DATA_SOURCE] = data;
		
		// Precondition: the start thread must already have created sm_actionQueue; before that
		// this call throws NullPointerException.
		sm_actionQueue.addElement(actionData);

		return sm_lastActionProgressIndex;
	}	

	
	/**
	 * @param progressIndex return value from postAction()
	 * @return true if the specified action has ended its execution
	 */
	public static boolean isActionCompleted(int progressIndex)
	{
		// Works because the action thread finishes actions in posting order. Example: after action
		// 5 ends, indices 1 through 5 all report true. An action that threw still counts as
		// completed.
		return (progressIndex <= sm_lastActionCompleted);
	}
	
	
	
	/******************************************************************
	 *                      Input utility methods.                    *
	 ******************************************************************/
	
	/**
	 * @param key key code
	 * @return true if that key is currently pressed
	 */
	public static boolean getKeyState(int key)
	{
		// Java shifts an int by the key modulo 32, so only codes 0 to 31 map to distinct bits.
		return ((m_keyStateBits & (1 << key)) != 0);
	}

	
	/******************************************************************
	 *                       Canvas controller.                       *
	 ******************************************************************/

	/**
	 * Set another CanvasController to delegate drawing & input to.
	 * Blocks until it is activated if waitForChange is set.
	 * @param controller controller to activate
	 * @param waitForChange whether to wait for controller to be activated
	 */
	public static void setCanvasController(CanvasController controller, boolean waitForChange)
	{
		// Calling with the already active controller records nothing, even if a different
		// controller is pending.
		if (sm_activeCanvasController != controller)
		{
			// Only the main loop thread performs the swap, at the end of an iteration, so waiting
			// is meaningful only from another thread.
			sm_nextCanvasController = controller;
			
			while (waitForChange && (sm_activeCanvasController != controller))
			{
				try
				{
					// Polls every 50 ms until the main loop has made the swap.
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	
	/**
	 * Get current canvas controller.
	 */
	public static CanvasController getCanvasController()
	{
		return sm_activeCanvasController;
	}
	
	
	/**
	 * Allow or disallow RCanvas show/hide actions (pause/resume).
	 */
	public static void setAllowCanvasHide(boolean allow)
	{
		// Only two of the three flags are reachable here; CANVAS_HIDE_DEBUG_TRIGGER is never set
		// by this method.
		sm_allowCanvasHideStatus = (allow)? CANVAS_HIDE_ALLOWED : CANVAS_HIDE_NOT_ALLOWED;
	}
	
	
	/**
	 * Start finalizing the application.
	 */
	public static void quitApp()
	{
		// The state is set before the thread starts, so the main loop and action thread keep
		// working through finalization.
		sm_applicationState = APP_STATE_FINALIZING;
		new Core(THREAD_ID_FINALIZE);
	}
	

	/******************************************************************
	 *             Thread body, animation timer & logic loop.         *
	 ******************************************************************/

	public void run()
	{
		try
		{
			// BEGIN THREAD SYNCHRONIZATION
			synchronized (sm_threadState)
			{
				// A thread asked to stop before it began exits here without reaching the final
				// block, so its entry stays REQUESTED_STOP.
				if (sm_threadState[m_threadType] == THREAD_STATE_REQUESTED_STOP)
				{
					return;
				}
	
				sm_threadState[m_threadType] = THREAD_STATE_RUNNING;
			}
			// END THREAD SYNCHRONIZATION

			if (m_threadType == THREAD_ID_START)
			{
				// Replaces the splash screen that ran this thread.
				display.setCurrent(sm_rCanvas);
			
				// Initialize core objects
				sm_actionQueue = new Vector(THREAD_COUNT);
				Resources.init();

				// Initialize application
				for (int i = 0; i < THREAD_COUNT; i++)
				{
					// The reset must come before the loop threads are created, or it would
					// overwrite the RUNNING entries they set. It also marks this start thread
					// STOPPED.
					sm_threadState[i] = THREAD_STATE_STOPPED;
				}
			
				new Core(THREAD_ID_MAIN_LOOP);
				new Core(THREAD_ID_ACTION_THREAD);

				// The action thread idles until the state becomes RUNNING. Assigning
				// sm_rApplication first keeps it from calling performAction on null.
				sm_rApplication = new AppMain();
				
				sm_applicationState = APP_STATE_RUNNING;
				sm_rApplication.applicationEventNotify(CoreConstants.APP_STARTING_EVENT);
			}
			else if (m_threadType == THREAD_ID_RESUME)
			{
				// Wait for the confirmation time; fall back to suspended state
				// unless resume confirmation is still awaited
				Thread.sleep(THREAD_RESUME_CONFIRM_TIME);
				
				// With a confirm time of 0, this check runs almost at once. Any state other than
				// still waiting, for example RESUME_ABORTED, is set back to SUSPENDED.
				if (sm_applicationState != APP_STATE_RESUME_WAITING_CONFIRM)
				{
					sm_applicationState = APP_STATE_SUSPENDED;
				}
			}
			else if (m_threadType == THREAD_ID_FINALIZE)
			{
				try
				{
					// BEGIN THREAD SYNCHRONIZATION
					synchronized (sm_threadState)
					{
						for (int i = 0; i < THREAD_COUNT; i++)
						{
							if (sm_threadState[i] == THREAD_STATE_RUNNING)
							{
								// This includes this finalize thread's own entry, which was set
								// RUNNING above.
								sm_threadState[i] = THREAD_STATE_REQUESTED_STOP;
							}
						}
					}
					// END THREAD SYNCHRONIZATION

					try
					{
						sm_rApplication.applicationEventNotify(CoreConstants.APP_FINALIZING_EVENT);
					}
					
					catch (Throwable e)
					{ 
					}
	
					// Marks itself stopped so the wait below does not wait on this thread.
					sm_threadState[THREAD_ID_FINALIZE] = THREAD_STATE_STOPPED;
	
					boolean waitForStopThreads = true;
					long time = System.currentTimeMillis();
					
					// Polls every 100 ms until every entry is STOPPED or 1500 ms have passed. The
					// MIDlet is destroyed in either case.
					while (waitForStopThreads && (System.currentTimeMillis() - time < THREAD_STOP_TIMEOUT))
					{
						waitForStopThreads = false;
						
						for (int i = 0; i < THREAD_COUNT; i++)
						{
							waitForStopThreads = waitForStopThreads || (sm_threadState[i] != THREAD_STATE_STOPPED);
						}
						
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				
				catch (Throwable e)
				{ 
				}
				
				// Reached even if notifying AppMain or the wait threw.
				midlet.notifyDestroyed();
			}
			else if (m_threadType == THREAD_ID_MAIN_LOOP)
			{
				long time = System.currentTimeMillis();

				// The loop ends when finalization changes this entry to REQUESTED_STOP; the final
				// block then marks it STOPPED.
				while (sm_threadState[m_threadType] == THREAD_STATE_RUNNING)
				{
					try
					{
						// While either RMIDlet flag is set, the loop only repaints the canvas. It
						// skips timing, controller swaps and the yield, and retries at once.
						if(RMIDlet.showMoreGame || RMIDlet.menuShowMoreGame){
							sm_rCanvas.repaint();
							sm_rCanvas.serviceRepaints();
							continue;
						}
					}
					catch (Exception e)
					{
					}
					
					if ((sm_applicationState == APP_STATE_RUNNING) || (sm_applicationState == APP_STATE_FINALIZING))
					{
						if (sm_activeCanvasController != null)
						{
							long workTime = System.currentTimeMillis() - time;
							
							// Clamps long gaps, such as time spent suspended while this timer was
							// not refreshed, so a controller never sees more than 500 ms. Example:
							// a gap of 1200 ms is passed as 500.
							if (workTime > MAX_MAIN_LOOP_ITERATION_TIME)
							{
								workTime = MAX_MAIN_LOOP_ITERATION_TIME;
							}
							
							time = System.currentTimeMillis();
							
							sm_activeCanvasController.mainLoopIteration((int) workTime);
							System.gc();
			            	sm_rCanvas.doMidp2Paint();
						}
						else
						{
							// Keeps the timer current while no controller is active, so the first
							// controller does not get a stale elapsed time.
							time = System.currentTimeMillis();
						}
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					// The swap happens only here, between iterations. The old controller loses
					// focus before the new one gains it.
					if (sm_activeCanvasController != sm_nextCanvasController)
					{
						if (sm_activeCanvasController != null)
						{
							sm_activeCanvasController.focusChange(false);
						}
						
						sm_activeCanvasController = sm_nextCanvasController;
						if (sm_activeCanvasController != null)
						{
							sm_activeCanvasController.focusChange(true);
						}
					}

					Thread.yield();
				}
			}
			else if (m_threadType == THREAD_ID_ACTION_THREAD)
			{
				while (sm_threadState[m_threadType] == THREAD_STATE_RUNNING)
				{
					while ((sm_applicationState != APP_STATE_RUNNING) && 
						(sm_applicationState != APP_STATE_FINALIZING))
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					// Actions are taken from the front of the queue, so they run in posting order.
					if (!sm_actionQueue.isEmpty())
					{
						Object[] actionData = (Object[])(sm_actionQueue.firstElement());
						sm_actionQueue.removeElementAt(0);
						
						try
						{
							sm_rApplication.performAction(
								((Integer)actionData[ACTION_DATA_ID]).intValue(),
								actionData[ACTION_DATA_SOURCE]
							);
						}
						catch (Throwable e)
						{ 
						}

						// Recorded even when performAction threw, so waiters on isActionCompleted
						// are never blocked by a failed action.
						sm_lastActionCompleted = ((Integer)actionData[ACTION_DATA_PROGRESS_INDEX]).intValue();
					}

					Thread.yield();
				}
			}
		}
		catch (Throwable e)
		{
			RMIDlet.showMess(".."+e.toString());
			e.printStackTrace();
			// A loop thread that failed while still running is replaced by a new thread of the
			// same type after 200 ms. It returns without marking itself STOPPED, so the entry
			// stays RUNNING for the replacement.
			if (sm_threadState[m_threadType] == THREAD_STATE_RUNNING)
			{
				// Restart a failed loop thread
				if ((m_threadType == THREAD_ID_MAIN_LOOP) || (m_threadType == THREAD_ID_ACTION_THREAD))
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e1)
					{
					}
					
					new Core(m_threadType);
					
					return;
				}			
			}
		}
		
		// BEGIN SYNCHRONIZATION
		synchronized (sm_threadState)
		{
			// Start, resume and failed non-loop threads, and loop threads that left their loop,
			// all end here as STOPPED.
			sm_threadState[m_threadType] = THREAD_STATE_STOPPED;
		}
		// END SYNCHRONIZATION
	}

	
	/******************************************************************
	 *                      Drawing and input.               		  *
	 ******************************************************************/

	private static final void drawSoftkeyLabels(Graphics g, CanvasController activeCanvasController)
	{
		g.setFont(softkeyLabelFont);
		g.setClip(0, 0, CanvasController.sm_screenWidth, CanvasController.sm_screenHeight);

		String leftSoftkeyLabel = activeCanvasController.m_softkeyLabels[CanvasController.SOFTKEY_PRIMARY];
		String rightSoftkeyLabel = activeCanvasController.m_softkeyLabels[CanvasController.SOFTKEY_SECONDARY];
		
		int anchor = Graphics.BOTTOM | Graphics.LEFT;
		int textY = CanvasController.sm_screenHeight - 2;
		int textX;
		
		// Two passes reuse one variable: pass 0 draws the left label anchored bottom-left at x 2,
		// pass 1 the right label anchored bottom-right at width minus 2. Example: on a 240x320
		// screen the anchors are (2,318) and (238,318).
		for (int i = 0; i < 2; i++)
		{
			textX = (i == 0)? 2 : CanvasController.sm_screenWidth - 2;
			// Null or empty labels are skipped.
			if ((leftSoftkeyLabel != null) && (leftSoftkeyLabel.length() > 0))
			{
				g.setColor(0x00000000);
				
				// Four black copies offset by one pixel up, right, left and down form an outline;
				// the white copy drawn last sits on top.
				g.drawString(leftSoftkeyLabel, textX, textY - 1, anchor);
				g.drawString(leftSoftkeyLabel, textX + 1, textY, anchor);
				g.drawString(leftSoftkeyLabel, textX - 1, textY, anchor);
				g.drawString(leftSoftkeyLabel, textX, textY + 1, anchor);
				
				g.setColor(0x00FFFFFF);
				g.drawString(leftSoftkeyLabel, textX, textY, anchor);
			}
			
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
			leftSoftkeyLabel = rightSoftkeyLabel;
		}
	}


	static void delegateDraw(Graphics g)
	{
		try
		{
			// While the resume waits for confirmation, the screen is cleared to black with only a
			// prompt centred 20 pixels above the bottom, and the controller is not painted.
			if (sm_applicationState == APP_STATE_RESUME_WAITING_CONFIRM)
			{
				g.setClip(0, 0, CanvasController.sm_screenWidth,
					CanvasController.sm_screenHeight);
				g.setColor(0x00000000);
				g.fillRect(0, 0, CanvasController.sm_screenWidth,
					CanvasController.sm_screenHeight);

				g.setColor(0x00FFFFFF);
                g.drawString("按任意键继续", CanvasController.sm_screenWidth >> 1,
                	CanvasController.sm_screenHeight - 20,
					Graphics.HCENTER | Graphics.BOTTOM);

				return;
			}
			// Read once into a local so a swap by the main loop cannot change the controller
			// partway through painting and labelling.
			CanvasController activeCanvasController = sm_activeCanvasController;
			
			if (activeCanvasController != null)
			{
				g.setClip(0, 0, CanvasController.sm_screenWidth,
					CanvasController.sm_screenHeight);
				
				activeCanvasController.paint(g);
				drawSoftkeyLabels(g, activeCanvasController);
			}
		}
		catch (Throwable e)
		{
		}
	}

	
	/*
	 * Process a key press or release event passed on by RCanvas.
	 */
	static void delegateKeyEvent(int keyCode, int keyAction)
	{
		try
		{
			// Any key event, press or release, confirms the resume. The key is consumed and not
			// passed to the controller; RESUME_PROCESSING holds while AppMain handles the resume.
			if (sm_applicationState == APP_STATE_RESUME_WAITING_CONFIRM)
			{
				sm_applicationState = APP_STATE_RESUME_PROCESSING;
				try
				{
					sm_rApplication.applicationEventNotify(CoreConstants.APP_RESUMING_EVENT);
				}
				catch (Throwable e)
				{
				}
				sm_applicationState = APP_STATE_RUNNING;
				return;
			}
			CanvasController activeCanvasController = sm_activeCanvasController;
			
			if (activeCanvasController == null) 
                return;
			
			if (keyAction == KEY_EVENT_TYPE_PRESS)
			{
				// A code of -1 is skipped because shifting by -1 would set bit 31.
				if (keyCode != -1)
				{
					// Bits use the code before directional remapping, so getKeyState sees the raw
					// key.
					m_keyStateBits |= (1 << keyCode);
				}
				
				// Input mode 3 is typing: keys 10..21 feed the typing emulation
				if ((activeCanvasController.m_inputMode == CanvasController.INPUT_MODE_TYPING) &&
					((keyCode >= 10) && (keyCode <= 21)))
				{
					typingInputPress(keyCode, activeCanvasController);
				}
				else
				{
					// Input mode 2 maps the number keys to directions
					if (activeCanvasController.m_inputMode == CanvasController.INPUT_MODE_DIRECTIONAL)
					{
						// Remaps as follows: 18 to 2, 12 to 1, 16 to 4, 14 to 3 and 15 to 7. Other
						// codes pass through unchanged.
						if (keyCode == 18)
						{
							keyCode = 2;
						}
						else if (keyCode == 12)
						{
							keyCode = 1;
						}
						else if (keyCode == 16)
						{
							keyCode = 4;
						}
						else if (keyCode == 14)
						{
							keyCode = 3;
						}
						else if (keyCode == 15)
						{
							keyCode = 7;
						}
					}
					
					activeCanvasController.keyPressed(keyCode);
				}
			}
			else if (keyAction == KEY_EVENT_TYPE_RELEASE)
			{
				if (keyCode != -1)
				{
					m_keyStateBits &= ~(1 << keyCode);
				}
				
				// Releases only check codes 10 to 19, although presses feed typing for 10 to 21.
				// In typing mode, a release of 20 or 21 goes to keyReleased instead.
				if ((activeCanvasController.m_inputMode == CanvasController.INPUT_MODE_TYPING) &&
					((keyCode >= 10) && (keyCode <= 19)))
				{
					// Commit the last character of the key after a long press
					if ((System.currentTimeMillis() - m_lastTimePressed) > CanvasController.TYPING_HOLD_DELAY)
					{
						// Code 102 commits the last entry of the key's CHAR_TABLE row. Example:
						// key 12 uses row 2. The counters are then reset so the next press starts
						// a new cycle.
						activeCanvasController.typingInput(102, keyCode,
							RCanvas.CHAR_TABLE[keyCode - 10][
								RCanvas.CHAR_TABLE[keyCode - 10].length - 1]
						);
						m_keyRepeatedTimes = 0;
						m_lastTimePressed = 0;
					}
				}
				else
				{
					if (activeCanvasController.m_inputMode == CanvasController.INPUT_MODE_DIRECTIONAL)
					{
						if (keyCode == 18)
						{
							keyCode = 2;
						}
						else if (keyCode == 12)
						{
							keyCode = 1;
						}
						else if (keyCode == 16)
						{
							keyCode = 4;
						}
						else if (keyCode == 14)
						{
							keyCode = 3;
						}
						else if (keyCode == 15)
						{
							keyCode = 7;
						}
					}
					
					activeCanvasController.keyReleased(keyCode);
				}
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	
	/*
	 * typingInputPress() called from delegateKeyEvent().
	 */
	private static final void typingInputPress(int keyCode, CanvasController activeCanvasController)
	{
		long currentTime = System.currentTimeMillis();
		
		// Pressing the same key again within 700ms cycles through its characters
		if ((currentTime - m_lastTimePressed < CanvasController.TYPING_REPEAT_DELAY) && (keyCode == m_lastKeyPressed))
		{
			// The repeat count is compared with m_lastKeyPressed before that field is updated
			// below.
			m_keyRepeatedTimes++;
		}
		else
		{
			m_keyRepeatedTimes = 0;
		}
		
		// Caps sends code 103 and returns before the last key and press time are stored, so it
		// never becomes the key a later press repeats.
		if (keyCode == RCanvas.KEY_CODE_CAPS)
		{
			activeCanvasController.typingInput(103, keyCode, '\0');
			
			return;
		}
		
		int keyIndex = keyCode - 10;
		m_lastTimePressed = currentTime;
		m_lastKeyPressed = keyCode;

		// keyIndex is at least 0 because only codes 10 and up reach here. The row length check
		// prevents a modulo by zero.
		if ((keyIndex < RCanvas.CHAR_TABLE.length) && 
			(RCanvas.CHAR_TABLE[keyIndex].length > 0))
		{
			// Code 100 marks a fresh character and 101 a replacement while cycling. Example: four
			// quick presses on a key whose row has 3 characters give repeat counts 0 to 3, so
			// indices 0, 1, 2, 0 with codes 100, 101, 101, 101.
			activeCanvasController.typingInput(
				(m_keyRepeatedTimes > 0)? 101 : 100, 
				keyCode, 
				RCanvas.CHAR_TABLE[keyIndex][m_keyRepeatedTimes % RCanvas.CHAR_TABLE[keyIndex].length]
			);
		}
	}
	
	
	/******************************************************************
	 *                      Loading & saving files.            		  *
	 ******************************************************************/

	public static byte[] loadRMSData(String fileName) throws Exception 
	{
		RecordStore recStore = null;
		try 
		{
			// Opening without create throws if the store does not exist.
			recStore = RecordStore.openRecordStore(fileName,false);
			if (recStore == null || recStore.getNumRecords() < 1)
			{
				// An existing but empty store is also reported as an exception.
				throw new NullPointerException();
			}
				
			// Each store holds its data as a single record with ID 1.
			return recStore.getRecord(1);
		} 
		catch (Exception e) 
        {
			// Failures are rethrown to the caller; the finally block still closes the store.
			throw e;
		}
		finally 
        {
			try 
            {
				if (recStore != null)
                {
					recStore.closeRecordStore();
                }
            }
			catch (Exception ex) 
            {
            }
		}
    }

	public static void saveRMSData(byte[] data, String fileName) throws Exception
	{
		RecordStore recStore = null;
		try 
		{
			recStore = RecordStore.openRecordStore(fileName,true);
			if (recStore.getNumRecords() < 1)
			{
				// In a new store the first record added gets ID 1, so the setRecord below always
				// has a record to replace.
				recStore.addRecord(null, 0, 0);
			}
			recStore.setRecord(1, data, 0, data.length);
		} 
		catch (Exception e) 
		{
			throw e;
		}
		finally 
		{
			try {
				if (recStore != null)
					recStore.closeRecordStore();
			}
			catch (Exception ex) {

			}
		}
	}

	public static void deleteRMSData(String fileName) 
	{
		try 
		{
			// Errors such as a missing store are ignored.
			RecordStore.deleteRecordStore(fileName);
		}
		catch (Exception ex){
			
		}
	}
	
	
	/******************************************************************
	 *                      Auxiliary drawing methods.            	  *
	 ******************************************************************/

	public static boolean cutClip(Graphics g, int x, int y, int w, int h, int[] prevClip)
	{
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		
		// prevClip must hold at least 4 ints. It receives the old clip even when false is
		// returned, so the caller can restore it afterwards.
		prevClip[0] = clipx;
		prevClip[1] = clipy;
		prevClip[2] = clipw;
		prevClip[3] = cliph;
		
		// Intersects the rectangle with the current clip. Example: clip 0,0,240,320 and rectangle
		// -10,300,50,50 give x 0, w 40, then h 20, so the clip becomes 0,300,40,20.
		if (x < clipx)
		{
			w -= clipx - x;
			x = clipx;
		}
		if (y < clipy)
		{
			h -= clipy - y;
			y = clipy;
		}
		
		if (x + w > clipx + clipw)
		{
			w = clipx + clipw - x;
		}
		if (y + h > clipy + cliph)
		{
			h = clipy + cliph - y;
		}		
		
		if ((w > 0) && (h > 0))
		{
			g.setClip(x, y, w, h);
			
			return true;
		}
		else
		{
			// An empty intersection leaves the clip unchanged.
			return false;
		}
	}
	
	
	/******************************************************************
	 *                      Services for MIDlet Loader.            	  *
	 ******************************************************************/

	public static String encryptName(String name)
	{
		// A .png or .mid suffix is removed first and replaced by a trailing code.
		boolean png = false;
		boolean mid = false;
		
		if (name.endsWith(".png"))
		{
			png = true;
			name = name.substring(0, name.length() - 4);
		}
		else if (name.endsWith(".mid"))
		{
			mid = true;
			name = name.substring(0, name.length() - 4);
		}
		
		StringBuffer sb = new StringBuffer();
		
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == '.')
			{
				// Each dot becomes "29". Every other character becomes "0" followed by its decimal
				// distance from 'a', so characters below 'a' give negative numbers.
				sb.append(29);
			}
			else
			{
				sb.append(0x0);
				sb.append(chars[i] - 'a');
			}
		}
		
		// Example: "bg.png" maps b to "01" and g to "06", then appends "30" for png, giving
		// "010630".
		if (png)
		{
			sb.append(30);
		}
		else if (mid)
		{
			sb.append(31);
		}
		
		return sb.toString();
	}
	
	
	public static void compress(byte[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			byte b = data[i];
			// Swaps the high and low 4 bits of each byte in place. Example: 0x3A becomes 0xA3, and
			// applying it twice restores the input. loadResource uses it to restore stored bytes.
			data[i] = (byte)(((b & 0x0F) << 4) | ((b & 0xF0) >> 4));
		}
	}
	
	/**
	 * Subtracted from the int header of each resource to get its data length.
	 */
	public static final int LEN_OFFSET = 1203;

	public static InputStream loadResource(String name)
	{		
		RMIDlet.showMess("<R>Load:" + name + "</R>");

		DataInputStream dis = null;

		try
		{
			// Resources are looked up at the root under their mapped name, so a leading slash is
			// removed before mapping.
			if (name.startsWith("/"))
			{
				name = name.substring(1);
			}
			
			dis =
				new DataInputStream(midlet.getClass().getResourceAsStream("/" + encryptName(name)));

			RMIDlet.showMess("<R>Load:" + name + "/" + ((dis==null)?"null":"DIS") + "</R>");
			
			// A missing resource leaves the DataInputStream wrapping null, so this read throws.
			// The error, like a negative length, is caught below and null is returned.
			int len = dis.readInt() - LEN_OFFSET;

			byte[] data = new byte[len];
			
			RMIDlet.showMess("<R>Load2:" + name + "/" + len + "</R>");
			
			int read = 0;
			int pointer = 0;

			// Reads until the buffer is full or the stream ends; read may return fewer bytes than
			// asked.
			while ((read = dis.read(data, pointer, data.length - pointer)) > -1)
			{
				RMIDlet.showMess("<R>Loading:" + name + "/" + read + "</R>");
				pointer += read;
				if(pointer >= data.length) break;
			}
			RMIDlet.showMess("<R>Load3:" + name + "/" + len + "</R>");
			compress(data);
			
			RMIDlet.showMess("<R>Load Complete:" + name + "</R>");
			return new ByteArrayInputStream(data);
		}
		catch (Throwable e)
		{
			RMIDlet.showMess("<R>" + e.toString() + "</R>");
			return null;
		}
		finally
		{
			try
			{
				// With no stream, close throws and the exception is ignored.
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static Image loadImage(String imageName) throws IOException
	{
		InputStream is = loadResource(imageName);

		if (is == null)
		{
			// Returns null for any resource that failed to load; only Image.createImage can raise
			// IOException here.
			return null;
		}

		return Image.createImage(is);
	}
}
