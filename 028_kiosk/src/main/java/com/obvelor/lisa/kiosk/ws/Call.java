package com.obvelor.lisa.kiosk.ws;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.Log;

import javax.swing.SwingUtilities;

/**
 * Base class for web service calls. Each instance of this class corresponds to
 * a single web service call.
 * <p>
 * When a web service call is invoked, it reports its result using a
 * {@link ResultHandler ResultHandler} associated with the web service call. The
 * {@link ResultHandler} is invoked on the Swing dispatch thread for
 * thread-safety.
 */
abstract class Call implements Runnable {

	// queuing state: initialize, execute, report results, already dead
	private static enum State {
		INIT, EXECUTE, REPORT, DEAD
	};

	// strips the package off a class name:
	private static String getSimpleName(Class<?> clazz) {
		String name = clazz.getName();
		int p = name.lastIndexOf('.');
		return name.substring(p + 1);
	}

	private ResultHandler resultHandler;
	private State state;
	private Object result;

	/**
	 * Creates a new Call.
	 */
	protected Call(ResultHandler outHandler) {
		this.resultHandler = outHandler;
		state = State.INIT;
	}

	/**
	 * Returns the class name minus the package.
	 */
	private String getName() {
		return getSimpleName(getClass());
	}

	/**
	 * Executes the web service call in its own thread. This should only be
	 * called by external code.
	 */
	public void invoke() {
		if (state != State.INIT)
			throw new IllegalStateException(GUIStrings
					.getString("Call.USER_INVOKE_ERROR"));
		Thread thread = new Thread(this, "WebServiceCall-" + getName());
		state = State.EXECUTE;
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Calls {@link #executeCall} to perform the web service call on a separate
	 * thread. Once the web service call has been completed on the other thread,
	 * it executes the {@link ResultHandler#handleResult} for its
	 * {@link ResultHandler}. The {@link ResultHandler} is run on the Swing
	 * dispatch thread for thread-safety.
	 */
	public final void run() {
		switch (state) {
		case EXECUTE:
			try {
				// make the actual web service call
				result = executeCall();
			} catch (Throwable th) {
				// if a throwable occurred, it's the result
				this.result = th;
			}
			// Before placing this call again on the event queue, flip 
			// the state to avoid concurrent execution of this state.
			state = State.REPORT;
			SwingUtilities.invokeLater(this);
			break;
		case REPORT:
			reportResult();
			state = State.DEAD;
			break;
		default:
			throw new IllegalStateException(GUIStrings
					.getString("Call.USER_RUN_ERROR"));
		}
	}

	/**
	 * Perform the call. Actual web service calls are implemented by subclasses
	 * in this method.
	 */
	protected abstract Object executeCall() throws Exception;

	/**
	 * Reports the result of a web service call. The result will either be a
	 * normally-returned object or the throwable that caused the call to fail.
	 */
	private void reportResult() {
		Throwable th;
		if (result instanceof Throwable) {
			/*
			 * Web service calls often completely obscure the exception that was
			 * thrown. To handle this we get the "cause" of each throwable until
			 * we have the original. Then we get its message.
			 */
			th = (Throwable) result;
			while (th.getCause() != null)
				th = th.getCause();
			String msg = th.getLocalizedMessage() != null ? th
					.getLocalizedMessage() : th.toString();
			Log.log("An error occurred invoking the " + getName()
					+ " web service call.", th);
			resultHandler.webServiceCallFailed(msg);
		} else {
			resultHandler.handleResult(result);
		}
	}
}
