/*
 * Shared constants: a remote object name, a starter class name, square 195-pixel thumbnail
 * dimensions and the platform line separator.
 */
package com.obvelor.lisa.swing.common;

public class Constants {
    public static final String SWING_TEST_SERVER_REMOTE_OBJECT_NAME = 
        "lisa.SwingTestProgramManager";
    
    public static final String SWING_TEST_PROGRAM_STARTER_CLASS_NAME = 
        "com.obvelor.lisa.swing.client.SwingTestProgramStarter";
    
    public static final int THUMBNAIL_WIDTH = 195;
    public static final int THUMBNAIL_HEIGHT = 195;

	/**
	 * Read once, when the class loads.
	 */
	public static final String LINE_SEPARATOR = 
		System.getProperty("line.separator");
    
    private Constants() {
        // prevent construction of class
    }
}
