package com.cydevan.rtool.mobile;

/**
 * A class to define constants for resources.
 */
class ResourceConstants
{

	/**
	 * The file name of the resource bundle's header file.
	 */
    public static final String HEAD_FILE_NAME = "/a";

    /**
     * A non-public constructor, the class shall not be instantiated.
     */
    private ResourceConstants()
    {
    	// NOP
    }
}

// End
