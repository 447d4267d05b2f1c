package com.obvelor.lisa.jms.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.PCFConstants;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class used to abstract away IBM MQ PCF operations, in particular: copy queue delete queue create queue
 * query queue
 */
public class MQPCFAdminUtil {
	private static Log logger = LogFactory.getLog(MQPCFAdminUtil.class);

	private MQPCFAdminUtil() {

	}

	/**
	 * Creates a PCFMessageAgent for the specified queue manager.
	 * @param qMan
	 */
	public static PCFMessageAgent createAgent(MQQueueManager qMan) throws LisaException {
		// The agent is returned connected; callers own it and must disconnect it.
		PCFMessageAgent agent = new PCFMessageAgent();
		try {
			agent.connect(qMan);
			return agent;
		} catch (MQException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.0",
					new String[] { getReasonName(e.reasonCode) }), e);
		}

	}

	/**
	 * Creates a PCFMessageAgent for the specified queue manager.
	 * @param qMan
	 */
	public static PCFMessageAgent createAgent(MQQueueManager qMan, String targetQueue, String alternateQueueManager)
			throws LisaException {
		PCFMessageAgent agent = new PCFMessageAgent();
		try {
			agent.connect(qMan, targetQueue, alternateQueueManager);
			return agent;
		} catch (MQException e) {
			// The alternate queue manager name goes into the message to show which one failed.
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.1",
					new String[] { getReasonName(e.reasonCode), alternateQueueManager }), e);
		}

	}

	/**
	 * Wrapper around the overloaded copyQueue method, which sets the replace attribute to false.
	 */
	public static void copyQueue(PCFMessageAgent agent, String originalQueueName, String newQueueName)
			throws LisaException {
		// With replace false, copying onto an existing queue name fails instead of overwriting it.
		copyQueue(agent, originalQueueName, newQueueName, false);
	}

	/**
	 * Copys the queue definition. This will copy ONLY the queue definition (not messages) from one queue to another queue.
	 */
	public static void copyQueue(PCFMessageAgent agent, String originalQueueName, String newQueueName,
			boolean replace) throws LisaException {
		try {
			PCFMessage copy = new PCFMessage(10);
			copy.addParameter(3001, originalQueueName);
			copy.addParameter(3002, newQueueName);
			copy.addParameter(20, 1);
			if (replace) {
				// The replace parameter is added only when asked for, so the default of no replace
				// holds.
				copy.addParameter(1006, 1);
			}
			sendMessage(agent, copy);
		} catch (MQException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.2",
					new String[] { originalQueueName, newQueueName, getReasonName(e.reasonCode) }), e);
		} catch (IOException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.3",
					new String[] { originalQueueName, newQueueName, e.getMessage() }), e);
		}
	}

	/**
	 * This will delete a queue.
	 * @param agent
	 * @param deleteQueueName Name of the queue to be deleted.
	 */
	public static void deleteQueue(PCFMessageAgent agent, String deleteQueueName) throws LisaException {
		try {
			PCFMessage delete = new PCFMessage(12);
			delete.addParameter(2016, deleteQueueName);
			sendMessage(agent, delete);
		} catch (MQException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.4",
					new String[] { deleteQueueName, getReasonName(e.reasonCode) }), e);
		} catch (IOException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.5",
					new String[] { deleteQueueName, e.getMessage() }), e);
		}
	}

	/**
	 * Creates a default queue.
	 * @param agent
	 * @param newQueueName Name of the queue to be created
	 */
	public static void createQueue(PCFMessageAgent agent, String newQueueName) throws LisaException {
		try {
			PCFMessage create = new PCFMessage(11);
			create.addParameter(2016, newQueueName);
			create.addParameter(20, 1);
			sendMessage(agent, create);
		} catch (MQException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.6",
					new String[] { newQueueName, getReasonName(e.reasonCode) }), e);
		} catch (IOException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.7",
					new String[] { newQueueName, e.getMessage() }), e);
		}
	}

	/**
	 * Retreives a Map of properties for a requested queue. Note that property names are translated as Strings from their constant integer values (from
	 * CMQCFC.* and CMQC.*). Property values may be objects of type Integer, String, or byte[].
	 * @param agent
	 * @param queueName
	 * @throws LisaException
	 */
	public static Map<String, Object> queryQueueParameters(PCFMessageAgent agent, String queueName)
			throws LisaException {
		PCFMessage inquiry = new PCFMessage(13);
		inquiry.addParameter(2016, queueName);
		PCFMessage[] responses;
		try {
			responses = sendMessage(agent, inquiry);
		} catch (MQException e) {
			// The MQ reason code is translated to its constant name for the error text.
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.8", new String[] {
					queueName,
					PCFConstants.lookupReasonCode(e.reasonCode) }), e);
		} catch (IOException e) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.8",
					new String[] { queueName, e.getMessage() }), e);
		}

		// An empty reply means no queue matched the name.
		if (responses.length == 0) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.9",
					new String[] { queueName }), null);
		}

		// More than one reply means the name matched several queues, so one property map could not
		// be built.
		if (responses.length > 1) {
			throw new LisaException(ModuleESB.resources.get("autogen.jms.mq.MQPCFAdminUtil.str.10",
					new String[] { queueName }), null);
		}

		Map<String, Object> props = new HashMap<String, Object>();
		Enumeration params = responses[0].getParameters();
		while (params.hasMoreElements()) {
			PCFParameter param = (PCFParameter) params.nextElement();
			// Keys are constant names from PCFConstants.lookupParameter, not the integer ids;
			// duplicate names would overwrite earlier values.
			props.put(getConstantName(param.getParameter()), param.getValue());
		}

		return props;
	}

	private static PCFMessage[] sendMessage(PCFMessageAgent agent, PCFMessage pcf) throws MQException, IOException {
		// Parameters are listed only at debug level, since each one is looked up and logged.
		if (logger.isDebugEnabled()) {
			logger.debug("Sending PCF Message, Type: " + getConstantName(pcf.getType()));
			logParameters(pcf);
		}

		PCFMessage[] responses = agent.send(pcf);

		if (logger.isDebugEnabled()) {
			int count = 0;
			for (PCFMessage response : responses) {
				// The type shown is the request's type, not that of the response.
				logger.debug("Received PCF Response #" + count + ", Type: " + getConstantName(pcf.getType())
						+ ", Reason: " + getReasonName(response.getReason()));
				logParameters(response);
				count++;
			}
		}

		return responses;
	}

	private static void logParameters(PCFMessage response) {
		Enumeration params = response.getParameters();
		while (params.hasMoreElements()) {

			PCFParameter param = (PCFParameter) params.nextElement();
			logger.debug(getConstantName(param.getParameter()) + " = " + param.getValue());
		}
	}

	public static String getConstantName(int value) {
		return PCFConstants.lookupParameter(value);
	}

	public static String getReasonName(int value) {
		return PCFConstants.lookupReasonCode(value);
	}
}
