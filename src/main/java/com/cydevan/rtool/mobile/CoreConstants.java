package com.cydevan.rtool.mobile;

/**
 * Core constants.
 */
public class CoreConstants
{
	/**
	 * The app is starting up, and will not be functional before
	 * it receives this event.
	 */
	public static final int APP_STARTING_EVENT = 1;

	/**
	 * The app is going somewhere else (a phone just received a call).
	 */
	public static final int APP_PAUSING_EVENT = 2;

	/**
	 * The app is back to life.
	 */
	public static final int APP_RESUMING_EVENT = 3;

	/**
	 * The app is closing and will not be functional after receiving
	 * this event, although some multithreading work may be done further.
	 */
	public static final int APP_FINALIZING_EVENT = 4;

	/**
	 * The canvas was shown; handled by Core like a resume.
	 */
	static final int CANVAS_SHOWN_EVENT = 11;

	
	/**
	 * The canvas was hidden; handled by Core like a pause.
	 */
	static final int CANVAS_HIDDEN_EVENT = 12; 

	/**
	 * Hidden constructor.
	 */
	private CoreConstants()
	{
	}
}
