/*
 * Runs a loop that opens a server socket on the first free port in the driver's configured range,
 * accepts one connection at a time, and wraps each in an Endpoint whose read loop runs on this
 * same thread. Payloads that arrive as SEND or CALL packets come back through objectReceived and
 * call, which look up a handler method by the payload's class with Call.findHandlerMethod and
 * invoke it reflectively on this controller. The endpoint field is shared with other threads:
 * getEndpoint hands it out, and doneWithEndpoint takes it under the object lock before closing it.
 * stop and shutdown close the endpoint and server socket and unregister the controller from
 * DriverControllerFactory, after which a failing accept makes run return.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

final class DriverController extends Endpoint.CallHandler implements Runnable {

	private static final Log log = Log.getLogger(DriverController.class.getName());

	/** the driver instance being controlled by this runnable */
	private Driver driver;

	/** the thread that is running this runnable */
	private Thread thread;

	/** the server socket we listen on for LISA to communicate with us */
	private ServerSocket serverSocket;

	/** the endpoint through which we and LISA exchange packets */
	private Endpoint endpoint;

	/**
	 * attempts to open up the server socket on which Driver will communicate
	 * with LISA
	 * 
	 * @param driver supplies the port range to try
	 */
	private static ServerSocket openServerSocket(Driver driver) {
		// Ports are tried from min to max inclusive, so a range of 5000-5002 allows three attempts
		// before giving up with null.
		int minPort = driver.getJdbcSimPort();
		int maxPort = driver.getJdbcSimPortMax();
		ServerSocket result = null;
		int portUsed = minPort;

		for (portUsed = minPort; portUsed <= maxPort; portUsed++) {
			try {
				// A backlog of 1 fits the loop in run, which serves only one connection at a time.
				result = new ServerSocket(portUsed, 1);
				if (log.isInfoEnabled()) {
					if (result != null) {
						if (result.getInetAddress() != null) {
							log.info("Opened port " + result.getInetAddress().getHostName() + ":" + result.getLocalPort());
						}
					}
				}
				return result;
			} catch (Throwable th) {
				String message = th.getMessage();
				// A socket exists here only if it was built and the logging after it threw, so it
				// is closed before deciding whether to move on.
				if (result != null) {
					try {
						result.close();
					} catch (Throwable th1) {
						// eating it
					}
				}
				// Only a message containing " in use" counts as a busy port and moves on to the
				// next number; any other failure ends the whole search with a RuntimeException
				// instead of trying the remaining ports.
				if ((message != null) && (message.toLowerCase().contains(" in use"))) {
					// the port is taken, try the next one.
					log.debug("Port " + portUsed + " in use, trying the next one");
					result = null;
					continue;
				}
				log.fatal("Exception opening port " + th);
				throw new RuntimeException("An error occurred trying to find a port to use in the range " + minPort + "-" + maxPort + ".", th);
			}
		}
		log.fatal("No available port");
		return null;
	}

	/**
	 * Polls every 150 ms until run has built an endpoint; with waitForConnection false it returns
	 * at once, possibly null, and an interrupt also ends the wait with whatever is set.
	 */
	final Endpoint getEndpoint(boolean waitForConnection) {
		while (endpoint == null && waitForConnection) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException ie) {
				break;
			}
		}
		return endpoint;
	}

	/**
	 * stop closes the endpoint and server socket first, then the run thread is interrupted and the
	 * reference dropped.
	 */
	final synchronized void shutdown() {
		log.warn("Somebody called DriverController.shutdown()");
		stop();
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	DriverController(Driver driver) throws IOException {
		this.driver = driver;
	}

	public void run() {
		// A null result, meaning no port was free, is turned into a RuntimeException at the top of
		// the loop.
		serverSocket = openServerSocket(driver);

		// keep accepting connections and processing their packets.
		while (true) {
			if (serverSocket == null) {
				throw new RuntimeException("There are no ports available in the range " + driver.getJdbcSimPort() + "-" + driver.getJdbcSimPortMax());
			}

			// Cleared before each accept so that getEndpoint(true) callers wait for the next
			// connection rather than receiving the previous one.
			endpoint = null;
			try {
				log.debug("Waiting on a connection on port " + serverSocket.getLocalPort());
				Socket s = serverSocket.accept();
				log.debug("Got an incoming connection on port " + serverSocket.getLocalPort());
				// The Endpoint constructor performs the handshake; a handshake mismatch comes out
				// as IllegalArgumentException, which is logged and the loop simply accepts again.
				endpoint = new Endpoint(s, this);
				// Blocks this thread until the endpoint's read loop ends, so a second client is
				// not accepted while one is being served.
				processCurrentEndpoint();
				log.debug("Done processing the endpoint");
			} catch (IllegalArgumentException iae) {
				log.warn("Endpoint had a handshake exception");
			} catch (SocketTimeoutException ste) {
				// this is expected
				log.dev("Socket timeout exception, this is expected");
			} catch (Throwable th) {
				// Read into a local because stop on another thread may null the field; a missing
				// or closed server socket means the controller was stopped, so run returns, while
				// any other failure closes it and searches the port range again.
				ServerSocket ss = serverSocket;
				if (ss == null || ss.isClosed()) {
					log.info("Server socket closed, controller exiting");
					return;
				}
				log.warn("Exception while communicating with LISA: " + th);
				log.info("Re-opening server socket");
				closeServerSocket();
				serverSocket = openServerSocket(driver);
			} finally {
				// Runs on every path, including the return above, so each accepted endpoint is
				// closed.
				doneWithEndpoint();
			}
		}
	}

	private synchronized boolean threadIsInterrupted() {
		return thread.isInterrupted();
	}

	private void processCurrentEndpoint() {
		endpoint.run();
	}

	/**
	 * Taking and clearing the field under the lock means that when run's finally and stop race,
	 * only one of them gets the endpoint to close.
	 */
	private void doneWithEndpoint() {
		log.debug("Done with endpoint");
		Endpoint ep;
		synchronized (this) {
			ep = endpoint;
			endpoint = null;
		}
		if (ep != null) {
			// Endpoint leaves a SocketTimeoutException as its read end cause while a heartbeat
			// request is unanswered, so a connection lost in that state makes the driver reset its
			// connection state.
			if (ep.getReadEndCause() instanceof SocketTimeoutException) {
				log.error("Endpoint was terminated unexpectedly ... resetting state of connections");
				driver.changeStateEndpointTerminatedUnexpectedly();
			}
			ep.close();
		}
	}

	/**
	 * Failures are printed rather than returned because a SEND packet has no response to carry
	 * them.
	 */
	public void objectReceived(Object o) {
		if (log.isDebugEnabled()) {
			log.debug("Object received: " + o.getClass().getCanonicalName());
		}
		// The private methods below that take a Datum or Call type have no direct callers in this
		// class and are the candidates for this lookup.
		Method handler = Call.findHandlerMethod(getClass(), o.getClass());
		if (handler == null) {
			log.error("Could not find handler method");
			new UnsupportedOperationException("Unsupported datum object: " + o.getClass()).printStackTrace();
		} else {
			try {
				log.debug("Running handler method");
				handler.invoke(this, new Object[] { o });
				log.debug("Done with handler method");
			} catch (Throwable th) {
				log.error("Error occurred running handler method " + th);
				new RuntimeException("An error occurred handling a datum: " + o.getClass(), th).printStackTrace();
			}
		}
	}

	private void changeState(Datum.ChangeState cs) {
		driver.changeState(cs.getEntities(), cs.getState());
	}

	/**
	 * Errors are returned as the result object instead of thrown, so Endpoint.processRemoteCall
	 * sends them back as an ordinary response payload rather than wrapping them.
	 */
	public Object call(Object call) {
		if (log.isDebugEnabled()) {
			log.debug("Call: " + call.getClass().getCanonicalName());
		}
		Method handler = Call.findHandlerMethod(getClass(), call.getClass());
		Object result;

		if (handler == null) {
			log.error("Could not find handler method");
			result = new UnsupportedOperationException("Unsupported call object: " + call.getClass());
		}
		else {
			try {
				log.debug("Running handler method");
				result = handler.invoke(this, new Object[] { call });
				log.debug("Done with handler method");
			} catch (Throwable th) {
				log.debug("Error occurred running handler method " + th);
				result = new RuntimeException("An error occurred executing a call: " + call.getClass(), th);
			}
		}
		
		return result;
	}

	/**
	 * The argument is not read; its type only selects this handler during the reflective lookup,
	 * as with the two handlers below.
	 */
	private List getLoadedDrivers(Call.GetLoadedDrivers gld) {
		return driver.getLoadedDrivers();
	}

	private Map getExecutionStatistics(Call.GetExecutionStatistics ges) {
		return driver.getStatistics();
	}

	private List getRecordingEntities(Call.GetRecordingEntities gre) {
		return driver.getRecordingEntities();
	}

	/**
	 * Reports only when the endpoint recorded a cause, which Endpoint does not do for a plain
	 * end-of-stream, and writes to the DriverManager log writer or, if none is set, standard
	 * error.
	 */
	public void readThreadEnded() {
		log.info("Read thread ended");
		Throwable th = endpoint == null ? null : endpoint.getReadEndCause();
		if (th != null) {
			PrintWriter out = DriverManager.getLogWriter();
			if (out == null) {
				out = new PrintWriter(System.err);
			}
			out.println("An unexpected exception caused a termination of our connection to LISA.");
			th.printStackTrace(out);
			out.flush();
		}
	}

	/**
	 * Removing the controller from the factory last lets a later createDriverController for the
	 * same port build a fresh controller.
	 */
	void stop() {
		log.info("Somebody called DriverController.stop()");
		doneWithEndpoint();
		closeServerSocket();
		DriverControllerFactory.remove(this);
	}

	private void closeServerSocket() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ioe) {
				// eating it
			}
		}
		// The field is cleared even when close fails, so run's exception handler sees null and
		// exits.
		serverSocket = null;
	}

	public synchronized void setThread(Thread thread) {
		this.thread = thread;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

}
