package com.cydevan.rtool.mobile;

/**
 * Base class for applications with empty default handlers.
 */
class AbstractRApplication implements RApplication
{

	/**
	 * Both handlers ignore their input, so subclasses override only what they handle.
	 */
	public void applicationEventNotify( int event )
	{
	}

	public void performAction( int actionID, Object param )
	{
	}


}
