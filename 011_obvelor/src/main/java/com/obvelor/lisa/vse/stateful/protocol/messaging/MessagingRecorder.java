/*
 * Base listener for recording a messaging exchange through a proxy: each instance watches one
 * destination and forwards every message it receives. onMessage pulls a transaction ID from the
 * message according to the tracking mode, registers the message with the shared
 * MessagingRecorderMatrix (as a new transaction on the request destination, otherwise as a
 * response), rewrites the ID and reply-to when the matrix asks, forwards the message, and then
 * reports it as forwarded. Response recorders take their tracking mode from the matrix's request
 * destination, so both sides read IDs the same way. Subclasses supply the transport-specific
 * accessors, lifecycle and forwarding.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.AsyncQueueWrapperListener;
import com.obvelor.lisa.test.TestExec;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MessagingRecorder	implements AsyncQueueWrapperListener {
	private static Log logger = LogFactory.getLog(MessagingRecorder.class);

	/** lookup in state to see if these should be forwarded to their intended destination */
	@NonNls
	protected static String VSE_FORWARD_STATE_KEY = "LISA_VSE_FORWARD_MESSAGE";

    /**
     * Separate subscriber and publisher contexts let each side resolve destination names from its
     * own state; checkDestinations uses both.
     */
    protected final TestExec ts_sub = TestExec.makeSimpleTestExec();
    protected final TestExec ts_pub = TestExec.makeSimpleTestExec();
    protected TestExec ts_base;
    
	protected AsyncQueueWrapper queue = null;
	protected DestinationProperties destination = null;
	protected Object publishDestination;
	protected String transactionId;
	private final MessagingRecorderMatrix matrixControl;

	/**
	 * Both contexts receive a copy of the base state; with a null base they start empty.
	 */
	public MessagingRecorder(TestExec base, DestinationProperties dest,
			MessagingRecorderMatrix control) {
		matrixControl = control;
		destination = dest;
		ts_base = base;
		if (ts_base != null) {
			Map<String, Object> state = ts_base.getAllState();
			synchronized (this) {
				ts_sub.setStateValues(state, false);
				ts_pub.setStateValues(state, false);
			}
		}
	}

    public abstract void prepareListener() throws Exception;

    public abstract void preparePublisher() throws Exception;

    public abstract void startRecorder() throws Exception;

    public abstract void stopRecorder() throws Exception;

	protected abstract String getMessageId(Object message);

	protected abstract String getCorrelationId(Object message);

	protected abstract void setMessageId(Object message, String id) throws Exception;

	protected abstract void setCorrelationId(Object message, String id) throws Exception;

    public abstract Object getSubscriberDestination();

    /**
     * Defaults to the subscriber destination; subclasses may return another one.
     */
    public Object getReplyToDestination() {
    	return getSubscriberDestination();
    }

    public abstract Object getPublisherDestination();

    protected abstract Object getReplyTo(Object message);

    protected abstract void setReplyTo(Object message, Object replyToDestination) throws Exception;

    protected abstract void setReferenceTransactionId();

	public MessagingRecorderMatrix getMatrixControl() {
		return matrixControl;
	}

	public synchronized void setPublishDestination(Object publishDestination) {
		this.publishDestination = publishDestination;
	}

	public synchronized void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public void onMessage(Object message, String stepName) {

		// The ID and reply-to are read from the message as received, before any rewrite below.
		RecorderInfoHolder infoHolder = new RecorderInfoHolder(getDestination(),
					message, getTransactionIdFromMessage(message),
					getSubscriberDestination(), getReplyTo(message));

		if (logger.isDebugEnabled())
			logger.debug("Received message on "+infoHolder.getDestination()+", ID: "+infoHolder.getTransactionId()+", replyTo: "+infoHolder.getReplyTo());

		// The matrix may return a different holder, and the rest of the method uses the one it
		// returns.
		if (getDestination().isRequestDestination()) {
			infoHolder = matrixControl.startNewTransaction(infoHolder);
		} else {
			infoHolder = matrixControl.addResponse(infoHolder);
		}

		// Rewriting, counting and forwarding run under the recorder's lock, which also guards the
		// synchronized setters, so they never interleave with a concurrent message or setter call.
		synchronized (this) {
			// The ID is rewritten only when the matrix supplies a different one; if that fails,
			// the failure is logged and the message is still forwarded with its original ID.
			if (infoHolder.getForwardTransactionId() != null && !infoHolder.getForwardTransactionId()
					.equals(infoHolder.getTransactionId())) {
				if (logger.isDebugEnabled())
					logger.debug("Switching ID "+infoHolder.getTransactionId()+" to transaction ID "
						+infoHolder.getForwardTransactionId());

				try {
					setTransactionId(message, infoHolder.getForwardTransactionId());
				} catch (Exception e) {
					logger.warn("Unable to switch ID on message from "+infoHolder.getTransactionId()+" to "+
						infoHolder.getForwardTransactionId()+": "+e.getMessage(), e);
				}
			}

			if (infoHolder.getForwardReplyTo() != null && !infoHolder.getForwardReplyTo().equals(infoHolder.getReplyTo())) {
				if (logger.isDebugEnabled())
					logger.debug("Switching ReplyTo "+infoHolder.getReplyTo()+" to replyTo "+infoHolder.getForwardReplyTo());

				try {
					setReplyTo(message, infoHolder.getForwardReplyTo());
				} catch (Exception e) {
					logger.warn("Unable to switch replyTo on message from "+infoHolder.getReplyTo()+" to "+
							infoHolder.getForwardReplyTo()+": "+e.getMessage(), e);
				}
			}

			destination.increaseMessageCount();
			matrixControl.refreshViewer();
			forwardMessage(message);
		}

		// For requests, the ID is read again after forwardMessage, so whatever ID the message then
		// carries is recorded as the forward ID.
		if (getDestination().isRequestDestination()) {
			String newTransactionId = getTransactionIdFromMessage(message);
			infoHolder.setForwardTransactionId(newTransactionId);
			matrixControl.requestForwarded(infoHolder);
		} else {
			matrixControl.responseForwarded(infoHolder);
		}
	}

	/**
	 * Maps the tracking mode to the ID source: MESSAGE_ID uses the message ID, CORRELATION_ID uses
	 * the correlation ID, and MESSAGE_TO_CORRELATION_ID uses the message ID on requests and the
	 * correlation ID on responses; any other mode, such as SEQUENTIAL, gives null.
	 */
	private String getTransactionIdFromMessage(Object message) {
		String transactionId;
		switch (getTransactionTracking()) {
		case MESSAGE_ID:
			transactionId = getMessageId(message);
			break;
		case MESSAGE_TO_CORRELATION_ID:
			// RequestDestination: Use Message ID
			// ResponseDestination: Use Correlation ID
			if (getDestination().isRequestDestination()) {
				transactionId = getMessageId(message);
			} else {
				transactionId = getCorrelationId(message);
			}
			break;
		case CORRELATION_ID:
			transactionId = getCorrelationId(message);
			break;
		default:
			transactionId = null;
			break;
		}
		return transactionId;
	}

	/**
	 * Writes to the same field that getTransactionIdFromMessage reads for the current mode; other
	 * modes leave the message unchanged.
	 */
	protected void setTransactionId(Object message, String id) throws Exception {
		switch (getTransactionTracking()) {
		case MESSAGE_ID:
			setMessageId(message, id);
			break;
		case MESSAGE_TO_CORRELATION_ID:
			// RequestDestination: Use Message ID
			// ResponseDestination: Use Correlation ID
			if (getDestination().isRequestDestination()) {
				setMessageId(message, id);
			} else {
				setCorrelationId(message, id);
			}
			break;
		case CORRELATION_ID:
			setCorrelationId(message, id);
			break;
		default: 
			break;
		}
	}

	/**
	 * A response recorder follows the request destination's mode rather than its own, so an ID
	 * taken from a request matches the one looked up on its response.
	 */
	private DestinationProperties.TransactionTracking getTransactionTracking() {
		DestinationProperties.TransactionTracking tt;
		if (getDestination().isRequestDestination()) {
			tt = getDestination().getTransactionTracking();
		} else {
			tt = getMatrixControl().getRequestDestination().getTransactionTracking(); 
		}
		return tt;
	}

    protected abstract void forwardMessage(Object message);

    public DestinationProperties getDestination() {
		return destination;
	}

	/**
	 * Applies only in PROXY mode and only to non-temporary destinations; it resolves both names
	 * through state and throws a localized error when the real and proxy names are equal, since
	 * the recorder would then listen on the same name it publishes to.
	 */
	protected synchronized void checkDestinations(DestinationProperties dp) throws Exception {
		if (getMatrixControl().getProtocol().getRecordingMode() == RecordingMode.PROXY &&
				!dp.isTemp()) {
			String dest;
			String proxyDest;
			// On a request destination, the real name is resolved in the publisher context and the
			// proxy name in the subscriber context; on a response destination, the two are
			// reversed.
			if (dp.isRequestDestination()) {
				dest = ts_pub.parseInState(dp.getDestination());
				proxyDest = ts_sub.parseInState(dp.getProxyDestination().getDestination());
			} else {
				dest = ts_sub.parseInState(dp.getDestination());
				proxyDest = ts_pub.parseInState(dp.getProxyDestination().getDestination());
			}
			if (proxyDest.equals(dest)) {
				throw new Exception(
					ModuleESB.resources.get(
						"autogen.vse.stateful.protocol.messaging.MessagingRecorder.str.1",
						new String[]{proxyDest}));
			}
		}
	}
}
