/*
 * Turns MQ queue traffic into transaction frames. loadRules hooks queue-manager construction and
 * accessQueue under MQDispatcher's class name, and hooks get and put on both the queue and
 * destination classes. On entry to a get or put, block records whether each connection sends or
 * receives. Before a get, preProcess resets the message and may split the thread's transaction.
 * After a get or put, postProcess writes the message headers, payload and ids that link a put to
 * its later get. All three steps read the AgentQueueConnection that MQDispatcher maps to the
 * source object.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.AgentQueueConnection;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.MQDispatcher;
import com.obvelor.lisa.remote.transactions.wrappers.mq.MQMessage;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.util.Stack;

public class MQInterceptor extends AbstractInterceptor {

	/**
	 * Uses AgentQueueConnection's logger name, so the debug line at the end of postProcess goes to
	 * that category.
	 */
	private static final Log s_queueLogger = Log.getLogger(AgentQueueConnection.class.getName());

	// Classes
	public static final String MQ_QUEUE_MANAGER = "com.ibm.mq.MQQueueManager";
	/**
	 * Class names are compared to the intercepted clazz, so the queue and destination classes get
	 * the same handling.
	 */
	public static final String MQ_DESTINATION = "com.ibm.mq.MQDestination";
	public static final String MQ_QUEUE = "com.ibm.mq.MQQueue";

	// Methods
	public static final String MQ_ACCESS_QUEUE = "accessQueue";
	/**
	 * get and put are the only method names the hook methods below react to.
	 */
	private static final String MQ_GET = "get";
	private static final String MQ_PUT = "put";

	/**
	 * Plain holder of queue-manager connection settings. toString masks the password, while toXML
	 * writes every field.
	 */
	public static class QueueManagerInfo {
		public String name;
		public String host;
		public int port;
		public String channel;
		public String username;
		public String password;
		public String transport;
		public int ccsid;
		public String sendExit;
		public String receiveExit;
		public String securityExit;

		public QueueManagerInfo() {
			super();
		}

		public String toString() {
			return "[Name: " + name + "][EP: " + host + ":" + port + "][Channel: " + channel + "][Creds: " + username + "/*******][Transport: " + transport + "]";
		}

		/**
		 * Null strings become empty elements through toXmlString. A ccsid of 0 is written as an
		 * empty Ccsid element rather than "0"; for example, a ccsid of 1208 gives
		 * <Ccsid>1208</Ccsid>.
		 */
		public String toXML() {
			StringBuffer sb = new StringBuffer();
			sb.append("<QMInfo name='").append(toXmlString(name)).append("'>");
			sb.append("<Host>").append(toXmlString(host)).append("</Host>");
			sb.append("<Port>").append(port).append("</Port>");
			sb.append("<Channel>").append(toXmlString(channel)).append("</Channel>");
			sb.append("<Username>").append(toXmlString(username)).append("</Username>");
			sb.append("<Password>").append(toXmlString(password)).append("</Password>");
			sb.append("<Transport>").append(toXmlString(transport)).append("</Transport>");
			sb.append("<Ccsid>").append(ccsid == 0 ? "" : Integer.toString(ccsid)).append("</Ccsid>");
			sb.append("<SendExit>").append(toXmlString(sendExit)).append("</SendExit>");
			sb.append("<ReceiveExit>").append(toXmlString(receiveExit)).append("</ReceiveExit>");
			sb.append("<SecurityExit>").append(toXmlString(securityExit)).append("</SecurityExit>");
			sb.append("</QMInfo>");
			return sb.toString();
		}
	}

	public MQInterceptor() {
		super();
	}

	protected void loadRules() {
		// Make sure to hit on init to pick up all the data
		Rules.addIntercept(
				MQDispatcher.class.getName(),
				MQ_QUEUE_MANAGER,
				"<init>",
				"*",
				false);
		// Make sure to hit on accessQueue() calls to pick up the queue name
		Rules.addIntercept(
				MQDispatcher.class.getName(),
				MQ_QUEUE_MANAGER,
				MQ_ACCESS_QUEUE,
				"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/ibm/mq/MQQueue;",
				false);
		// Make sure to hit on get()/put() to track consistency of the calls
		Rules.addIntercept(
				MQ_QUEUE,
				MQ_GET,
				"(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;)V",
				false);
		// Both get overloads are hooked, with and without the trailing int, so either form of read
		// produces a frame.
		Rules.addIntercept(
				MQ_QUEUE,
				MQ_GET,
				"(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;I)V",
				false);
		Rules.addIntercept(
				MQ_QUEUE,
				MQ_PUT,
				"(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V",
				false);
		// The same get and put descriptors are registered again on the destination class.
		Rules.addIntercept(
				MQ_DESTINATION,
				MQ_GET,
				"(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;)V",
				false);
		Rules.addIntercept(
				MQ_DESTINATION,
				MQ_GET,
				"(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;I)V",
				false);
		Rules.addIntercept(
				MQ_DESTINATION,
				MQ_PUT,
				"(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V",
				false);
	}

	/**
	 * Acts only on entry to a get or put, and returns false on every path.
	 */
	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if (
			(MQ_QUEUE.equals(clazz) || MQ_DESTINATION.equals(clazz)) && 
			(MQ_PUT.equals(method) || MQ_GET.equals(method)) && wayIn
		) {
			AgentQueueConnection q = MQDispatcher.getAgentQueueConnection(src);
			// Guess the queue type from the first call seen: 1 for put, 2 for get
			if (q != null && q.getGuessedTypeForQueue() == 0) {
				// Type 0 means not yet guessed. Once set it is never changed, so a queue first
				// used by put stays 1 even if it is later read.
				if (MQ_PUT.equals(method)) {
					q.setGuessedTypeForQueue(1);
				}
				if (MQ_GET.equals(method)) {
					q.setGuessedTypeForQueue(2);
				}
			}
		}
		return false;
	}

	/**
	 * Only gets are handled before the call. The message is reset first so that postProcess can
	 * use isUninitialized to tell whether the get actually filled it.
	 */
	public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if ( 
				(MQ_QUEUE.equals(clazz) || MQ_DESTINATION.equals(clazz)) && 
				MQ_GET.equals(method)
		) {
			AgentQueueConnection q = MQDispatcher.getAgentQueueConnection(src);
			if (q != null) {
				// In every hooked get and put descriptor the message is the first argument.
				MQMessage mqmsg = new MQMessage(args[0]);
				mqmsg.uninitialize();
				mqmsg.commit();
				// The connection decides whether the message counts as a request. Anything else is
				// handled as a response later.
				if (q.isRequest(mqmsg)) {
					// Puts the incoming message on its own call stack

					TransactionFrame root = TransactionDispatcher.getRootFrame();
					// The current transaction is split only when the root frame is under manual
					// stack control. Otherwise the frame is only marked manual.
					if (root != null && root.isManualStack()) {
						// Remove the original frame from the main stack
						frame.getParent().getChildren().remove(frame);
						
						// Make the frame the head of the current stack
						Stack callStack = TransactionDispatcher.getCurrentStack();
						// Clearing before the push leaves the get as the sole frame, so later
						// calls on this thread nest under it and not under the old root.
						callStack.clear();
						callStack.push(frame);
						
						// Send the root with a new id, ending where the incoming message starts
						root.setFrameId(UUID.newUUID());
						root.setThreadName(ThreadUtils.toString(Thread.currentThread()));
						frame.setTime(System.currentTimeMillis());
						// Duration is in nanoseconds, the millisecond gap times 1,000,000. A root
						// at 1000 ms and a get at 1250 ms gives 250,000,000.
						root.setClockDuration(1000000L * (frame.getTime() - root.getTime()));
						
						if (!TransactionDispatcher.isDisableSend()) {
							JMSAgentClient.sendTransaction(root);
						}
					}
					// Set whether or not the root was split, so the incoming request's frame is
					// always marked as manually stacked.
					frame.setManualStack(true);
				}
			}
		}
		return false;
	}

	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if ( 
			(MQ_QUEUE.equals(clazz) || MQ_DESTINATION.equals(clazz)) && 
			(MQ_GET.equals(method) || MQ_PUT.equals(method))
		) {
			AgentQueueConnection q = MQDispatcher.getAgentQueueConnection(src);
			// With no tracked connection, the frame gets no MQ details and true is returned
			// instead of false.
			if (q == null) return true;

			MQMessage mqmsg = new MQMessage(args[0]);

			boolean inbound = MQ_GET.equals(method);
			boolean outbound = MQ_PUT.equals(method);
			boolean isRequest = q.isRequest(mqmsg);
			boolean isResponse = !isRequest;

			// A get that left the reset message uninitialized received nothing. The thread's stack
			// is cleared and the frame is left undescribed.
			if (inbound && mqmsg.isUninitialized()) {
				Stack callStack = TransactionDispatcher.getCurrentStack();
				callStack.clear();
				return true;
			}

			frame.setCategory(TransactionFrame.CATEGORY_MQ);
			frame.setAsynchronous(true);
			frame.setIncoming(inbound);
			frame.setOutgoing(outbound);

			StringBuffer state = new StringBuffer();

			// Ids are hex-encoded so they can serve as frame ids and sit in XML text.
			String msgId = StringUtils.toHexString(mqmsg.messageId);
			String corId = StringUtils.toHexString(mqmsg.correlationId);
			String groupId = StringUtils.toHexString(mqmsg.groupId);
			String acctToken = StringUtils.toHexString(mqmsg.accountingToken);
			// Ties ids to the queue: the same correlation id on queues with different names yields
			// different ids, because the name's hashCode is appended.
			String suffix = ":" + q.getName().hashCode();
			String putDateTime = (mqmsg.putDateTime == null) ? "null" : Long.toString(mqmsg.putDateTime.getTimeInMillis());
			String payload = mqmsg.getData();
			// A payload that is not safe XML is flagged binary. The raw bytes are Base64-encoded
			// with whitespace removed so they fit in one element.
			boolean isBinary = !StringUtils.isSafeXMLString(payload);
			String binaryPayload = StringUtils.removeWhitespace(Base64.encode(mqmsg.getBinaryData()));

			state.append("<MQMessage>");
			state.append("<MessageType>").append(mqmsg.messageType).append("</MessageType>");
			state.append("<MessageId>").append(toXmlString(msgId)).append("</MessageId>");
			state.append("<CorrelationId>").append(toXmlString(corId)).append("</CorrelationId>");
			state.append("<ReplyToQueue>").append(toXmlString(mqmsg.replyToQueueName)).append("</ReplyToQueue>");
			state.append("<ReplyToQueueManager>").append(toXmlString(mqmsg.replyToQueueManagerName)).append("</ReplyToQueueManager>");
			state.append("<ApplicationIdData>").append(toXmlString(mqmsg.applicationIdData)).append("</ApplicationIdData>");
			state.append("<ApplicationOriginData>").append(toXmlString(mqmsg.applicationOriginData)).append("</ApplicationOriginData>");
			state.append("<Format>").append(toXmlString(mqmsg.format)).append("</Format>");
			state.append("<PutApplicationName>").append(toXmlString(mqmsg.putApplicationName)).append("</PutApplicationName>");
			state.append("<CharacterSet>").append(mqmsg.characterSet).append("</CharacterSet>");
			state.append("<BackoutCount>").append(mqmsg.backoutCount).append("</BackoutCount>");
			state.append("<Encoding>").append(mqmsg.encoding).append("</Encoding>");
			state.append("<Expiry>").append(mqmsg.expiry).append("</Expiry>");
			state.append("<Feedback>").append(mqmsg.feedback).append("</Feedback>");
			state.append("<OriginalLength>").append(mqmsg.originalLength).append("</OriginalLength>");
			state.append("<MessageFlags>").append(mqmsg.messageFlags).append("</MessageFlags>");
			state.append("<MessageSequenceNumber>").append(mqmsg.messageSequenceNumber).append("</MessageSequenceNumber>");
			state.append("<OriginalLength>").append(mqmsg.originalLength).append("</OriginalLength>");
			state.append("<Persistence>").append(mqmsg.persistence).append("</Persistence>");
			state.append("<Priority>").append(mqmsg.priority).append("</Priority>");
			state.append("<PutApplicationType>").append(mqmsg.putApplicationType).append("</PutApplicationType>");
			state.append("<Report>").append(mqmsg.report).append("</Report>");
			state.append("<PutDateTime>").append(putDateTime).append("</PutDateTime>");
			state.append("<GroupId>").append(toXmlString(groupId)).append("</GroupId>");
			state.append("<AccountingToken>").append(toXmlString(acctToken)).append("</AccountingToken>");
			state.append("<IsResponse>").append(isResponse).append("</IsResponse>");
			// The raw payload is included only when request/response capture is on, the same
			// switch that guards the text payload below.
			if (TransactionDispatcher.isCaptureRequestResponse()) {
				state.append("<BinaryPayload>").append(binaryPayload).append("</BinaryPayload>");
			}
			state.append("<IsBinary>").append(isBinary).append("</IsBinary>");


			// For a put, the frame id is the correlation id, or the message id when that is null,
			// plus the queue suffix. For example, "AB12" on a queue whose name hashes to 42 gives
			// "AB12:42".
			if (outbound) {
				if (isRequest) frame.setFrameId(corId != null ? corId : msgId);
				if (isResponse) frame.setFrameId(corId != null ? corId : msgId);
				frame.setFrameId(frame.getFrameId() + suffix);
			}

			// A get builds its parent id the same way, so it matches the frame id of the put that
			// sent the same ids to the same queue name.
			if (inbound) {
				frame.setTime(System.currentTimeMillis()); // Normalize time to the local clock.
				if (isRequest) frame.setParentId(corId != null ? corId : msgId);
				if (isResponse) frame.setParentId(corId != null ? corId : msgId);
				frame.setParentId(frame.getParentId() + suffix);
			}

			// The connection's own XML is nested inside the MQMessage element before it is closed.
			frame.setQueue(q.getName());
			state.append(q.toXML());
			state.append("</MQMessage>");

			frame.setState(state.toString());

			if (TransactionDispatcher.isCaptureRequestResponse()) {
				// Binary text is converted to a safe XML string before storing. Requests go to the
				// request field and responses to the response field.
				if (isBinary) payload = StringUtils.toSafeXMLString(payload);
				if (isResponse) frame.setResponse(payload);
				if (isRequest) frame.setRequest(payload);
			}

			s_queueLogger.dev("[MQ] " + frame.toDebugString() + "[REQUEST:" + isRequest + "]");
		}
		return false;
	}

	/**
	 * Null becomes an empty string. Otherwise the text is trimmed, then XML-escaped.
	 */
	private static String toXmlString(Object o) {
		return o == null ? "" : StringUtils.toEscapedXMLString(o.toString().trim());
	}
}
