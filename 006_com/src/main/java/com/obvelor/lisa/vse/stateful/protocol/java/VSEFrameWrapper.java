/*
 * Bundles a VSEFrame with two blocking queues of wrappers of this same type, a response queue and
 * a result queue, plus a validating flag. The frame and both queues are fixed at construction
 * through private setters, so only the flag can change afterwards.
 */
package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.concurrent.BlockingQueue;

public class VSEFrameWrapper {
	
	private VSEFrame frame;
	private BlockingQueue<VSEFrameWrapper> responseQueue;
	private BlockingQueue<VSEFrameWrapper> resultQueue;
	/**
	 * Starts false, and the constructor sets it false again, so only setValidating can turn it on.
	 */
	private boolean validating = false;
	
	public VSEFrameWrapper (VSEFrame frame, BlockingQueue<VSEFrameWrapper> responseQueue, BlockingQueue<VSEFrameWrapper> resultQueue) {
		this.frame = frame;
		setResponseQueue(responseQueue);
		setResultQueue(resultQueue);
		/** This is set to indicate that the frame is being used for validation purposes. */
		this.validating  = false;
	}

	public VSEFrame getFrame() {
		return frame;
	}

	private void setResponseQueue(BlockingQueue<VSEFrameWrapper> responseQueue) {
		this.responseQueue = responseQueue;
	}
	
	public BlockingQueue<VSEFrameWrapper> getResponseQueue() {
		return responseQueue;
	}

	private void setResultQueue(BlockingQueue<VSEFrameWrapper> resultQueue) {
		this.resultQueue = resultQueue;
	}

	public BlockingQueue<VSEFrameWrapper> getResultQueue() {
		return resultQueue;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}
	
	public boolean isValidating() {
		return this.validating;
	}

}
