package com.obvelor.lisa.swing.common;

import java.io.Serializable;

public class StartTestProgramOptions implements Serializable 
{
	/**
	 * Fixed for cross-process serialization; keep it when adding fields so older streams still
	 * read.
	 */
	private static final long serialVersionUID = -2291579634439194160L;
	private int  			 version 							  = 2;
    /**
     * Defaults to true, so the test program's main runs on the AWT event thread unless a caller
     * turns it off.
     */
    private boolean			 startTestProgramInAWTEventQueueThread = true;
    
	/**
	 * Retrieve indicator if should start test program in AWT Event Queue Thread
	 */
	public boolean isStartTestProgramInAWTEventQueueThread() {
		return startTestProgramInAWTEventQueueThread;
	}

	/**
	 * Determines if should start the test program in the AWT Event Queue Thread
	 */
	public void setStartTestProgramInAWTEventQueueThread(
			boolean startTestProgramInAWTEventQueueThread) {
		this.startTestProgramInAWTEventQueueThread = startTestProgramInAWTEventQueueThread;
	}

	/**
	 * Retrieve version
	 */
	public int getVersion() {
		return version;
	}
}
