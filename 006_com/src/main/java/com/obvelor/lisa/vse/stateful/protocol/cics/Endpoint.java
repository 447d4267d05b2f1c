package com.obvelor.lisa.vse.stateful.protocol.cics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is an endpoint for a conversation with the CICS broker over a
 * socket.
 * 
 * 
 */
final class Endpoint implements Runnable {

	/** logging */
	private static final Log log = LogFactory.getLog(Endpoint.class);

	/** Message representing death */
	static final Message DEATH = new Message();

	/**
	 * Handshake string sent to and expected from the other side.
	 * 
	 */
	private static final String HANDSHAKE = "LISACICS";

	/** message used when the connection is lost */
	private static final String CNXN_LOST_MSG = "The connection to the CICS broker has been lost.  Please refer to logs on that system for more details.";

	/** our endpoint */
	private Socket socket;

	/** the incoming side */
	private DataInputStream in;

	/** the outgoing side */
	private DataOutputStream out;

	/** guards the outgoing side */
	private Lock outputLock = new ReentrantLock();

	/** current message handler */
	private MessageHandler messageHandler;

	/** map of outstanding replies being waited for */
	private Map<Long, LinkedBlockingQueue<Message>> outstandingReplies;

	/** cause of the read loop ending, unless it was end of stream */
	private Throwable readEndCause;

	/**
	 * constructor opens the endpoint
	 * 
	 * @param socket
	 *            endpoint socket
	 * @param messageHandler
	 *            message handler
	 * @throws IOException
	 *             for io errors
	 */
	Endpoint(Socket socket, MessageHandler messageHandler) throws IOException {
		// set once our handshake has been sent
		boolean doingHandshake = false;
		try {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());

			// handshake with the other side
			Utils.writeEBCDICString(out, HANDSHAKE);
			out.flush();
			// From here on a failure means the peer answered badly rather than the send failing,
			// and it is reported as IllegalArgumentException instead of IOException.
			doingHandshake = true;
			in = new DataInputStream(socket.getInputStream());

			if (!HANDSHAKE.equals(Utils.readEBCDICString(in))) {
				throw new IOException("Did not receive correct handshake bytes.");
			}
		} catch (IOException ioe) {
			// Releases the socket and streams before rethrowing, since the caller never receives
			// this object.
			this.close();
			if (doingHandshake) {
				throw new IllegalArgumentException("Cannot handshake; abandoning connection.\n" + ioe.getMessage());
			} else {
				throw ioe;
			}
		}
		outstandingReplies = new ConcurrentHashMap<Long, LinkedBlockingQueue<Message>>();
		readEndCause = null;
		this.messageHandler = messageHandler;
	}

	/**
	 * Whether the endpoint is in use
	 * 
	 * @return open?
	 */
	boolean isOpen() {
		outputLock.lock();
		try {
			return (out != null);
		} finally {
			outputLock.unlock();
		}
	}

	/**
	 * send data to the broker
	 * 
	 * @param message
	 *            message to send
	 * @throws IOException
	 *             for any issue
	 */
	void send(final Message message) throws IOException {
		outputLock.lock();
		try {
			if (out == null) {
				throw new IOException("Endpoint is closed.");
			}
			// Writing runs in a privileged block so the socket write is allowed even when the
			// caller lacks permission; the IOException is carried out as the return value because
			// PrivilegedAction cannot throw it.
			IOException exc = (IOException) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						Message.writeMessage(out, message);
					} catch (IOException exc) {
						return exc;
					}
					return null;
				}
			});
			if (exc != null) {
				throw exc;
			}
			out.flush();
		} finally {
			outputLock.unlock();
		}
	}

	/**
	 * Sends a message and waits for a response message. The response is
	 * matched to the sent message by its correlation ID.
	 * 
	 * @param message
	 *            message to send
	 * @throws IOException
	 *             for any issue
	 * @return reply
	 */
	Message sendAndWait(Message message) throws IOException {
		Long key = new Long(message.getCorrelationId());
		LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

		// Registered before sending so a fast reply cannot arrive before its queue is in the map.
		outstandingReplies.put(key, queue);
		try {
			this.send(message);
			try {
				Message result = queue.take();
				// DEATH is the marker the read loop pushes into every waiting queue when it ends,
				// so a waiter never blocks forever on a lost connection.
				if (result == DEATH) {
					throw new IOException(CNXN_LOST_MSG);
				} else {
					return result;
				}
			} catch (InterruptedException exc) {
				IOException facade = new IOException("Interruption waiting for response.");

				facade.initCause(exc);
				throw facade;
			}
		} finally {
			// Always unregistered, whatever the outcome, so later replies with the same
			// correlation ID go unclaimed rather than to a stale queue.
			outstandingReplies.remove(key);
		}
	}

	/**
	 * Reads data from the remote broker
	 */
	public void run() {
		// Loops until close() clears the input stream; any read or handling failure closes the
		// endpoint and so ends the loop.
		while (in != null) {
			try {
				Message msg = Message.readMessage(in);
				if (msg.isReply()) {
					Long key = new Long(msg.getCorrelationId());
					LinkedBlockingQueue<Message> queue = outstandingReplies.get(key);
					if (queue == null) {
						log.error("Just received a reply to a non-existent originating message.");
					} else {
						while (!queue.offer(msg)) {
							// wait for offer to succeed.
						}
					}
				} else {
					// Incoming requests are handled on this reader thread, and any response is
					// sent back before the next message is read.
					msg.setEndpoint(this);
					Message response = messageHandler.processMessage(msg);
					if (response != null) {
						send(response);
					}
				}
			} catch (Throwable exc) {
				// End of stream counts as a normal close, so no cause is recorded for it.
				if (!(exc instanceof EOFException)) {
					readEndCause = exc;
				}
				close();
			}
		}

		// Wakes every caller still in sendAndWait with DEATH so each gets a connection-lost
		// IOException.
		for (LinkedBlockingQueue<Message> queue : outstandingReplies.values()) {
			while (!queue.offer(DEATH)) {
				// wait for offer to succeed.
			}
		}
		messageHandler.readThreadEnded(this);
	}

	/**
	 * Return read end cause
	 * 
	 * @return error
	 */
	public Throwable getReadEndCause() {
		return readEndCause;
	}

	/**
	 * close the connection
	 */
	public synchronized void close() {
		// Takes the output lock so close cannot run in the middle of a send.
		outputLock.lock();
		try {
			if (in != null) {
				try {
					in.close();
				} catch (IOException exc) {
					// ignored
				} finally {
					in = null;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException exc) {
					// ignored
				} finally {
					out = null;
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException exc) {
					// ignored
				} finally {
					socket = null;
				}
			}
		} finally {
			outputLock.unlock();
		}
	}
}
