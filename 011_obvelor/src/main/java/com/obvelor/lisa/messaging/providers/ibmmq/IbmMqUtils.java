/*
 * Wraps the IBM MQ Java classes in static helpers that open and close queue managers and queues,
 * put and get messages, discover queues, copy messages and convert ids. MQException failures are
 * turned into LisaException subclasses by toLisaException. It builds text from resource strings
 * plus the completion and reason names and picks the subclass by reason code. A shared identity
 * map lets threads take turns on one MQQueue object through lockQueue and unlockQueue. Reason and
 * completion code names are found once by reflection over MQException and cached in two static
 * fields.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.MQCFIN;
import com.ibm.mq.pcf.MQCFSL;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqAuthException;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqInterruptedException;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqLisaException;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqOptionsException;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqTimeoutException;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.WaitCondition;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbmMqUtils
{
	private static final Log logger = LogFactory.getLog(IbmMqUtils.class);
	
	/**
	 * Maps each locked queue object to the thread holding it, and is also the monitor that
	 * lockQueue waits on and unlockQueue notifies. Identity keys mean two MQQueue objects for the
	 * same queue name are locked separately.
	 */
	private static final Map<MQQueue, Thread> queueLockMap;
	static {
		// Any Throwable from the exclusions is swallowed, so class initialisation still reaches
		// the map assignment below.
		try{
			//keep these reason codes out of the MQ log
			MQException.logExclude(2033);
			MQException.logExclude(2549);

		}
		catch(Throwable t){
			
		}
		queueLockMap = new IdentityHashMap<MQQueue, Thread>();
	}
	private IbmMqUtils() {}
	
	
	public static MQQueueManager createQueueManager(String queueManagerName, Map<String, Object> props) throws LisaException {
		
		// Verbose tracing is switched on only when debug logging is on and the system property
		// lisa.mq.trace is true.
		if (logger.isDebugEnabled() && Boolean.getBoolean("lisa.mq.trace")) {
			MQEnvironment.enableTracing(4);  //set tracing level to 4 (verbose)
		}
		
		// The props are copied into a Hashtable because that is the type the MQQueueManager
		// constructor takes; the caller's map is left unchanged.
		Hashtable<String, Object> h = new Hashtable<String, Object>(props);
		if (logger.isDebugEnabled()) logger.debug("Opening queue manager " + queueManagerName + " with properties: " + props.toString());
		MQQueueManager mqm = null;
		try {
			mqm = new MQQueueManager(queueManagerName, h);
		}
		catch (MQException e) {
			// The resource text gets the queue manager name and is then extended by
			// toLisaException with the completion and reason text.
			throw toLisaException(e, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.0", new String[]{queueManagerName})); //$NON-NLS-1$
		}
		if (logger.isTraceEnabled()) logger.trace("Successfully opened queue manager " + queueManagerName);
		return mqm;
	}
	
	public static void closeMqQueueManager(MQQueueManager instance) throws LisaException {
		
		try {
			if (logger.isDebugEnabled()) logger.debug("Closing queue anager " + instance.name);
			instance.close();
			if (logger.isTraceEnabled()) logger.trace("Finished closing queue anager " + instance.name);
		}
		catch (MQException e) {
			throw toLisaException(e, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.1", new String[]{instance.name})); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks if the MqQueueManager is open
	 *
	 * @return TRUE if the MQQueueManager is open, FALSE otherwise
	 */ 
	public static boolean isMqQueueManagerOpen(MQQueueManager instance)
	{
		return instance.isOpen();
	}
	
	public static MQQueue openQueue(MQQueueManager mqm, String queueName, int openOptions, String overrideMqm) throws LisaException {
		// The override path runs only when overrideMqm is non-empty and, once trimmed, differs
		// from the manager's name; mqm.name QM1 with override " QM1 " falls through to the plain
		// accessQueue below.
		if (!StrUtil.isEmpty(overrideMqm) && !overrideMqm.trim().equals(mqm.name)) { //remoteQM is different, add the correct flag
			openOptions |= 0x2000;
			if (logger.isDebugEnabled()) logger.debug("Accessing queue " + queueName + " with override QM " + overrideMqm + " and options " + openOptions);
			try {
				// The untrimmed override name is passed on, and 0x2000 has been ORed into the
				// options the caller gave.
				MQQueue queue = mqm.accessQueue(queueName, openOptions, overrideMqm, null, null);
				if (logger.isTraceEnabled()) logger.trace("Successfully accessed queue " + queueName);
				return queue;
			}
			catch (MQException e) {
				throw toLisaException(e, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.3", new Object[]{queueName, overrideMqm, openOptions})); //$NON-NLS-1$
			}
			
		}

		if (logger.isDebugEnabled()) logger.debug("Accessing queue " + queueName + " with options " + openOptions);
		
		try {
			MQQueue queue = mqm.accessQueue(queueName, openOptions);
			if (logger.isTraceEnabled()) logger.trace("Successfully accessed output queue " + queueName);
			return queue;
		}
		catch (MQException e) {
			throw toLisaException(e, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.2",  new Object[]{queueName, openOptions})); //$NON-NLS-1$
		}
	}
	
	public static MQQueue openTempQueue(MQQueueManager mqm, String modelQueueName, int openOptions, String dynamicQueueName) throws LisaException {
		// An empty model name only logs a warning; the access is still attempted, and any MQ
		// failure is thrown as a LisaException.
		if (StrUtil.isEmpty(modelQueueName)) {
			logger.warn("Queue Model is empty, creating a temp queue will probably result in an error");
		}
		
		if (logger.isDebugEnabled()) logger.debug("Creating temporary queue " + dynamicQueueName + " with model " + modelQueueName);
		
		try {
			
			// 0x20 is always ORed into the caller's options, the manager name is passed empty, and
			// dynamicQueueName is given as the name for the new queue.
			MQQueue queue = mqm.accessQueue(modelQueueName, openOptions | 0x20, "", dynamicQueueName, null);
			
			if (logger.isDebugEnabled()) {
				if (queue != null) logger.debug("Created a temp/dynamic Queue.  NAME: " + queue.name);
				else logger.debug("Attempted a create of a temp/dynamic Queue.  Got a null.");
			}
			
			// Close option 2 is ORed in only when the definition type is 2; a null queue is
			// returned as is.
			if (queue != null && queue.getDefinitionType() == 2) {
				queue.closeOptions |= 2; //auto delete on close
			}
			return queue;
		}
		catch (MQException e) {
			throw toLisaException(e, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.4", new String[]{dynamicQueueName})); //$NON-NLS-1$
		}
	}
	
	public static void closeQueue(MQQueue queue) throws LisaException {
		try {
			if (logger.isDebugEnabled()) logger.debug("Closing queue " + queue.name);
			queue.close();
			if (logger.isTraceEnabled()) logger.trace("Finished closing queue " + queue.name);
		}
		catch (MQException e) {
			throw toLisaException(e, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.5", new String[]{queue.name})); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks if the MQQueue is open
	 *
	 * @return TRUE if the MQQueue is open, FALSE otherwise
	 */
	public static boolean isQueueOpen(MQQueue queue) {
		return queue.isOpen();
	}
	
	public static MQMessage put(MQQueue queue, MQMessage msg, MQPutMessageOptions pmo) throws LisaException {
		// A context reference is filled in only when one of the 0x300 option bits is set and the
		// caller left it null; a reference already set is kept.
		if ((pmo.options & 0x300) != 0 && pmo.contextReference == null) {
			//passing context needs a context reference, which
			pmo.contextReference = queue; //is required on the put
		}

		try {
			if (logger.isDebugEnabled()) logger.debug("Putting message on queue " + queue.name + " with options " + pmo.options);
			queue.put(msg, pmo);
			if (logger.isTraceEnabled()) logger.trace("Finished putting message on queue " + queue.name);
		}
		catch (MQException e) {
			throw toLisaException(e);
		}
		return msg;
	}
	
	/**
	 * Blocks while any entry for this queue object exists, then records the current thread as
	 * owner and returns true. It returns false if waitFor reports that the timeout passed with the
	 * entry still there. A thread that already holds the lock also waits, since only presence is
	 * checked, not the owner.
	 */
	public static boolean lockQueue(final MQQueue queue, long timeout) throws InterruptedLisaException{
		synchronized (queueLockMap) {
			
			if(queueLockMap.containsKey(queue)){
				try{
					WaitCondition<Map<MQQueue, Thread>> cond = new WaitCondition<Map<MQQueue, Thread>>(queueLockMap){
						@Override
						protected boolean checkCondition(Map<MQQueue, Thread> monitor) {
							// Each waiter tests only its own queue, so releasing a different queue
							// leaves it waiting.
							return !queueLockMap.containsKey(queue);
						}
					};
					if(!cond.waitFor(timeout)){
						return false;
					}
				}catch(InterruptedException ie){
					Thread.currentThread().interrupt();
					throw new InterruptedLisaException(ie.getMessage(), ie);
				}
				
			}
			queueLockMap.put(queue, Thread.currentThread());
			return true;
		}
	}
	
	public static void unlockQueue(MQQueue queue){
		synchronized (queueLockMap) {
			// Only the owning thread can release; a call from another thread, or for a queue that
			// is not locked, changes nothing and notifies no one.
			if(queueLockMap.get(queue) == Thread.currentThread()){
				queueLockMap.remove(queue);
				// notifyAll wakes every waiter on the map. Each waiter rechecks its own queue's
				// condition.
				queueLockMap.notifyAll();
			}
		}
	}
	
	public static MQMessage get(MQQueue queue, MQMessage msg, MQGetMessageOptions gmo) throws LisaException {
		try {
			if (logger.isTraceEnabled()) logger.trace("Getting message from queue " + queue.name + " with options " + gmo.options);
			queue.get(msg, gmo);
			if (logger.isTraceEnabled()) logger.trace("Received message from queue " + queue.name);
		}
		catch (MQException e) {
			// Reason codes that IbmMqTimeoutException accepts mean no message arrived, so null is
			// returned instead of throwing; callers must check for null.
			if (IbmMqTimeoutException.matchesReasonCode(e.reasonCode)) { //this is ok
				if (logger.isTraceEnabled()) logger.trace("Did not get message from queue " + queue.name);
				return null;
			}
			throw toLisaException(e);
		}
		return msg;
	}
	
	public static void runDiscovery(AssetContext ctx, IbmMqQueueManagerAsset mqmAsset, MQQueueManager mqm, ProgressCallback progress) throws LisaException {
		// progress may be null, so each update is guarded separately.
		if (progress != null) progress.setStatus("Opening admin connection.");
		PCFMessageAgent agent = createAgent(mqm);
		try {
			if (progress != null) progress.setDeterminate(.25);
			if (progress != null) progress.setStatus("Inquiring queue information from queue manager.");
			//all queue names, all queue types
			PCFParameter[] inqParms = new PCFParameter[]{
					new MQCFST(2016, "*"),
					new MQCFIN(20, 1001)
					};
			//inquire queue names
			MQMessage[] response = agent.send(18, inqParms);
			
			if (progress != null) progress.setDeterminate(.5);
			if (progress != null) progress.setStatus("Examining queue information.");
			// Only the first response message is examined; a nonzero reason in its PCF header ends
			// discovery quietly with nothing saved.
			MQMessage msg = response[0];
			// The header, string list and integer list are each read from msg in turn, so they
			// must be built in this order.
			MQCFH pcfHeader = new MQCFH(msg);
			if (pcfHeader.reason != 0) { //bad...
				return;
			}
			
			//get the queue names
			MQCFSL uniqueStringListParam = new MQCFSL(msg);
			String[] queueNames = uniqueStringListParam.strings;
			
			//and the queue types
			MQCFIL uniqueIntListParam = new MQCFIL(msg);
			int[] queueTypes = uniqueIntListParam.values;
			
			// Names and types are paired by index and the loop stops at the shorter array; queue
			// types not listed in the switch are skipped.
			for (int i = 0; i < queueNames.length && i < queueTypes.length; i++) {
				String queueName = queueNames[i].trim();
				switch (queueTypes[i]) {
					// Model queues are saved as temporary-queue assets named by the model, while
					// the four types below become plain queue assets.
					case MQConstants.MQQT_MODEL: //model queue, add it as a template
						IbmMqTempQueueAsset tqa = new IbmMqTempQueueAsset();
						tqa.setQueueManagerAsset(mqmAsset);
						tqa.setQueueModelName(queueName);
						ctx.getAssetDatabase().saveAsset(ctx, tqa);
						break;
					case MQConstants.MQQT_LOCAL: //local
					case MQConstants.MQQT_ALIAS: //alias
					case MQConstants.MQQT_REMOTE: //remote
					case MQConstants.MQQT_CLUSTER: //cluster
						IbmMqQueueAsset qa = new IbmMqQueueAsset();
						qa.setQueueManagerAsset(mqmAsset);
						qa.setQueueName(queueName);
						ctx.getAssetDatabase().saveAsset(ctx, qa);
						break;
				}
			}
		}
		catch (MQException e) {
			throw toLisaException(e);
		}
		catch (IOException e) {
			throw new LisaException("Error parsing MQ PCF messages: " + e.getMessage(), e);
		}
		finally {
			// Disconnect runs on every exit, including the early return; its own failure is only
			// logged so it cannot replace an exception already in flight.
			try {
				agent.disconnect();
			}
			catch (MQException e) {
				if (logger.isDebugEnabled()) logger.debug("Error closing admin connection: " + e.getMessage());
			}
		}
	}
	
	/**
	 * A failed connect becomes a LisaException, so callers never receive an unconnected agent.
	 */
	private static PCFMessageAgent createAgent(MQQueueManager qMan) throws LisaException {
		PCFMessageAgent agent = new PCFMessageAgent();
		try {
			agent.connect(qMan);
		}
		catch (MQException e) {
			throw toLisaException(e);
		}
		return agent;
	}
	
	public static MQMessage copyMqMessage(MQMessage mqm) {
		MQMessage mqm2 = new MQMessage();
		// Id and token arrays get fresh copies so later changes to one message's arrays do not
		// reach the other; the remaining fields are assigned directly.
		mqm2.accountingToken = copyBytes(mqm.accountingToken);
		mqm2.correlationId = copyBytes(mqm.correlationId);
		mqm2.groupId = copyBytes(mqm.groupId);
		mqm2.messageId = copyBytes(mqm.messageId);
		mqm2.applicationIdData = mqm.applicationIdData;
		mqm2.applicationOriginData = mqm.applicationOriginData;
		
		mqm2.report = mqm.report;
		mqm2.messageType = mqm.messageType;
		mqm2.expiry = mqm.expiry;
		mqm2.feedback = mqm.feedback;
		
		mqm2.encoding = mqm.encoding;
		mqm2.characterSet = mqm.characterSet;
		mqm2.priority = mqm.priority;
		mqm2.persistence = mqm.persistence;
		
		mqm2.format = mqm.format;
		mqm2.replyToQueueName = mqm.replyToQueueName;
		mqm2.replyToQueueManagerName = mqm.replyToQueueManagerName;
		mqm2.userId = mqm.userId;
		mqm2.backoutCount = mqm.backoutCount;
		
		mqm2.putApplicationType = mqm.putApplicationType;
		mqm2.messageSequenceNumber = mqm.messageSequenceNumber;
		mqm2.offset = mqm.offset;
		
		mqm2.applicationIdData = mqm.applicationIdData;
		mqm2.putApplicationName = mqm.putApplicationName;
		mqm2.applicationOriginData = mqm.applicationOriginData;
		
		mqm2.putDateTime = mqm.putDateTime;
		mqm2.messageFlags = mqm.messageFlags;
		mqm2.originalLength = mqm.originalLength;
		

		try {
			// getDataLength bytes are read from the source, then both messages are rewound to 0 so
			// each can be read from the start; an IOException becomes an unchecked
			// RuntimeException.
			byte[] payload = new byte[mqm.getDataLength()];
			mqm.readFully(payload);
			mqm.seek(0);
			mqm2.write(payload);
			mqm2.seek(0);
			return mqm2;
		} catch (IOException e) {
			throw new RuntimeException("Unable to copy MQ Message: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Null stays null; otherwise a new array of equal length holding the same bytes.
	 */
	private static byte[] copyBytes(byte[] bytes) {
		if(bytes == null){
			return null;
		}
		
		byte[] newBytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		return newBytes;
	}
	
	public static LisaException toLisaException(MQException e) {
		return toLisaException(e, null);
	}
		
	/**
	 * The text is msgPre, the completion string and the reason string joined by ", ", or starts at
	 * the completion string when msgPre is null. The checks run in a fixed order, so a code
	 * matched by several classes gets the first: timeout, then auth, options, interrupted.
	 */
	public static LisaException toLisaException(MQException e, String msgPre) {
		int reasonCode = e.reasonCode;
		int completionCode = e.completionCode;
		String msgPost = getCompletionString(completionCode) + ", " + getReasonString(reasonCode); //$NON-NLS-1$
		
		String msg = null;
		if (msgPre != null) {
			msg = msgPre + ", " + msgPost;
		}
		else msg = msgPost;
		
		//figure out which exception to send
		
		//Check to see if it's a timeout case
		if (IbmMqTimeoutException.matchesReasonCode(reasonCode)) {
			return new IbmMqTimeoutException(msg, e, completionCode, reasonCode);
		}
		//check for authorization exception
		else if (IbmMqAuthException.matchesReasonCode(reasonCode)) {
			return new IbmMqAuthException(msg, e, completionCode, reasonCode);
		}
		//check for options exception
		else if (IbmMqOptionsException.matchesReasonCode(reasonCode)) {
			return new IbmMqOptionsException(msg, e, completionCode, reasonCode);
		}
		//check to see if it's any of the "interrupt" reason codes
		else if (IbmMqInterruptedException.matchesReasonCode(reasonCode)) {
			return new IbmMqInterruptedException(msg, e, completionCode, reasonCode);
		}
		//just produce the general exception
		else return new IbmMqLisaException(msg, e, completionCode, reasonCode);
	}
	
	private static String getReasonString(int reason) {
		String s = null;
		synchronized(IbmMqUtils.class){
			// The map is built once, on first use, under the class lock; later calls only read it.
			if(reasonCodes == null){
				reasonCodes = new ConstantValueToNameMap("MQRC_", MQException.class);
			}
		}
		
		// A known code is reported as number and name, an unknown one by number alone.
		s = reasonCodes.getName(reason);
		if (s != null) {
			return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.6", new Object[]{reason, s}); //$NON-NLS-1$
		}
		else {
			return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.7", new Object[]{reason}); //$NON-NLS-1$
		}
	}
	
	private static String getCompletionString(int completionCode) {
		String s = null;
		synchronized(IbmMqUtils.class){
			// Same lazy build as for reason codes, using the MQCC_ fields of MQException.
			if(completionCodes == null){
				completionCodes = new ConstantValueToNameMap("MQCC_", MQException.class);
			}
		}
		
		s = completionCodes.getName(completionCode);
		if (s != null) {
			return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.8", new Object[]{completionCode, s}); //$NON-NLS-1$
		}
		else {
			return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqUtils.str.9", new Object[]{completionCode}); //$NON-NLS-1$
		}
	}
	
	/**
	 * Filled lazily by getReasonString and getCompletionString.
	 */
	private static ConstantValueToNameMap reasonCodes;
	private static ConstantValueToNameMap completionCodes;
	
	/**
	 * Reverse lookup from an int constant's value to its field name, for fields of evalClass whose
	 * names start with a prefix.
	 */
	private static class ConstantValueToNameMap{
		private final Map<Integer, String> map = new HashMap<Integer, String>();
		
		private ConstantValueToNameMap(String fieldPrefix, Class evalClass){
			// Fields that can't be read, such as inaccessible or non-static ones, are skipped.
			// When two names share a value the later put wins, and getDeclaredFields gives no
			// fixed order, so which name is kept is not defined.
			for(Field f : evalClass.getDeclaredFields()){
				if(f.getName().startsWith(fieldPrefix) && f.getType() == Integer.TYPE){
					Integer val = null;
					try{
						val = (Integer)f.get(evalClass);
					}catch(Exception e){
						continue;
					}
					map.put(val, f.getName());
				}
			}
		}
		
		public String getName(Integer val){
			return this.map.get(val);
		}
	}

	/**
	 * True for null, an empty array, or an array of only zero bytes; {0, 0} is empty, {0, 1} is
	 * not.
	 */
	public static boolean isEmpty(byte[] bytes){
		if(bytes == null || bytes.length == 0)
			return true;

		for (byte b : bytes) {
			if(b != 0){
				return false;
			}
		}
		return true;
	}
	
	public static String getMessageId(MQMessage mqm){
		// Message, correlation and group ids use 24 bytes, the accounting token 32; the length
		// matters only when a null id is set.
		return encodeId(mqm.messageId, 24);
	}
	
	public static void setMessageId(MQMessage mqm, String id){
		mqm.messageId = decodeId(id, 24);
	}
	
	public static String getCorrelationId(MQMessage mqm){
		return encodeId(mqm.correlationId, 24);
	}
	
	public static void setCorrelationId(MQMessage mqm, String id){
		mqm.correlationId = decodeId(id, 24);
	}
	
	public static String getgroupId(MQMessage mqm){
		return encodeId(mqm.groupId, 24);
	}
	
	public static void setGroupId(MQMessage mqm, String id){
		mqm.groupId = decodeId(id, 24);
	}
	
	public static String getAccountingToken(MQMessage mqm){
		return encodeId(mqm.accountingToken, 32);
	}
	
	public static void setAccountingToken(MQMessage mqm, String id){
		mqm.accountingToken = decodeId(id, 32);
	}
	
	private static String encodeId(byte[] id, int length){
		if(id == null)
			return null;
		
		// An all-zero id reads back as null, like a null one; otherwise the bytes become a String
		// in the platform default charset.
		boolean nullId = true;
		for(int i=0, j=id.length; i < j && nullId; i++){
			nullId &= id[i] == 0;
		}
		
		if(nullId){
			return null;
		}
		
		return new String(id);
	}
	
	private static byte[] decodeId(String id, int length){
		// A null id gives a zero-filled array of the given length, which encodeId reads back as
		// null, so setMessageId(msg, null) makes getMessageId return null. A non-null id gives its
		// default-charset bytes, not padded or cut to length.
		if(id == null){
			return new byte[length];
		}
		
		return id.getBytes();
	}
	
	public static String toHexString(byte[] barray){
		if(barray == null)
			return null;
		// The result is null only when every byte is zero.
		for (int i = 0; i < barray.length; i++) {
			if (barray[i] != 0) {
				// Each byte gives exactly two lower-case digits, so 0x05 gives "05" and 0x80 gives
				// "80".
				return StringUtils.toHexString(barray);
			}
		}
		// Reached for an all-zero array and also for an empty one, where the loop never runs.
		return null;
	}
	
	public static byte[] fromHexString(String hexString){
		// Null gives an empty array, not null.
		if(hexString == null){
			return new byte[0];
		}
		int x = 0;
		boolean remainderNibble = hexString.length() % 2 == 1;
		// The result holds one byte per pair of digits, plus one for an odd last digit. For
		// example, "0a1" parses to {0x0a, 0x01}.
		byte[] result = new byte[(hexString.length()+1)/2];
		
		// Stopping before length - 1 keeps each substring a full pair; for "abcd" i takes 0 and 2.
		// Any non-hex character makes Integer.parseInt throw NumberFormatException.
		for(int i = 0, j = hexString.length() - 1; i < j; i+=2){
			result[x++] = (byte)Integer.parseInt(hexString.substring(i, i+2), 16);
		}
	
		if(remainderNibble){
			result[x] = (byte)Integer.parseInt(hexString.substring(hexString.length()-1,hexString.length()), 16);
		}
		
		return result;
	}
	
	public static void setMQMessageVersion(MQMessage msg, Integer version) throws LisaException{
		try {
			// A null version throws NullPointerException on unboxing before any MQ call is made.
			msg.setVersion(version.intValue());
		} catch (MQException e) {
			throw IbmMqUtils.toLisaException(e);

		}
	}	
}
