/*
 * Instruments TIBCO job, activity, thread-pool, messaging, file, operation-handler and
 * servlet-transport methods, and records what the calls do on transaction frames. A job's
 * createJob result is mapped in s_jobMap to a detached run frame. A later eval on a frame with no
 * parent looks that run frame up by eval's first argument and hangs itself under it, so an
 * activity run elsewhere joins the tree that created the job. The sync reply callback works the
 * same way: its constructor records the caller's parent frame, and its invoke links the callback
 * thread's root under a new run frame. block covers servlet responses: sendMessage keeps the
 * matching ServletFrame in a thread local while it runs, and a nested loadContent appends a script
 * to the body once per frame. State is stored as XML-like text built through reflective Wrapper
 * calls.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.profiler.CPUProfiler;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.extensions.WebExtensions;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.trackers.StreamOutInfo;
import com.obvelor.lisa.remote.transactions.trackers.TibcoJobWaiter;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.ThreadUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Monitoring of TIBCO.
 */
public class TibcoInterceptor extends AbstractInterceptor {
	/**
	 * preProcess and postProcess act only on specs with this prefix; any other spec leaves the
	 * frame untouched and gets false.
	 */
	private static final String TIBCO_PREFIX = "com.tibco.";
	
	/**
	 * Class names matched exactly against the spec argument, so a subclass reported under its own
	 * name does not match.
	 */
	private static final String JOB_CREATOR = "com.tibco.pe.core.JobCreator";
	private static final String ACTIVITY = "com.tibco.pe.plugin.Activity";
	private static final String THREAD_POOL = "com.tibco.pe.util.ThreadPool";
	private static final String RV_TRANSPORT = "com.tibco.tibrv.TibrvTransport";
	private static final String RV_MSG_CALLBACK = "com.tibco.tibrv.TibrvMsgCallback";
	private static final String TRANSPORT_SERVLET_DRIVER = "com.tibco.plugin.share.http.wssdk.ServletTransportDriver";
	private static final String TRANSPORT_ENTITY = "com.tibco.xml.soap.impl.transport.DefaultTransportEntity";
	private static final String OPERATION_HANDLER = "com.tibco.amf.platform.runtime.componentframework.internal.proxies.operation.OperationHandler";
	private static final String SYNC_CALLBACK = "com.tibco.amf.platform.runtime.componentframework.internal.proxies.operation.SyncToAsyncOperationHandler$SyncReplyCallback";
	
	/**
	 * Method names matched against the method argument; postProcess matches SEND with startsWith,
	 * so it also covers SEND_REQUEST and SEND_REPLY.
	 */
	private static final String CREATE_JOB = "createJob";
	private static final String EVAL = "eval";
	private static final String SCHEDULE = "schedule";
	private static final String SEND = "send";
	private static final String SEND_REQUEST = "sendRequest";
	private static final String SEND_REPLY = "sendReply";
	private static final String ON_MSG = "onMsg";
	private static final String SEND_MESSAGE = "sendMessage";
	private static final String LOAD_CONTENT = "loadContent";
	private static final String INVOKE = "invoke";
	private static final String INVOKE_CALLBACK = "invokeCallback";
	
	/**
	 * Links each object returned by createJob to its run frame. Weak keys let an entry go once the
	 * job object is unreachable. The synchronized wrapper is there because eval may read it on a
	 * thread other than the one that wrote it.
	 */
	private static final Map s_jobMap = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Links each SyncReplyCallback instance, as src in its constructor, to the parent frame that
	 * was current when it was built.
	 */
	private static final Map s_syncCallbackMap = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Set on entry to sendMessage and cleared on exit, so loadContent sees a frame only when it
	 * runs inside that call on the same thread.
	 */
	private static final ThreadLocal s_currentServletFrame = new ThreadLocal();
	
	/**
	 * Load rules to instrument.
	 */
	protected void loadRules() {
		// Jobs.
		Rules.addIntercept(JOB_CREATOR, CREATE_JOB, "*", false);
		// Only this two-argument eval is intercepted; preProcess reads args[0] as the job-map key
		// and args[1] as the request text.
		Rules.addIntercept(ACTIVITY, EVAL, "(Lcom/tibco/pe/plugin/ProcessContext;Lcom/tibco/xml/datamodel/XiNode;)Lcom/tibco/xml/datamodel/XiNode;", false);
		// No branch handles itsTime, so its frame only gets the TIBCO category in preProcess.
		Rules.addIntercept("com.tibco.pe.util.ReminderObserver", "itsTime", "(Lcom/tibco/pe/util/Reminder;J)V", false);
		// preProcess hands the scheduled Runnable and the current frame to
		// ThreadInterceptor.addThreadBlock.
		Rules.addIntercept(THREAD_POOL, SCHEDULE, "(Ljava/lang/Runnable;)V", false);
		
		// RV.
		Rules.addIntercept(RV_TRANSPORT, SEND, "(Lcom/tibco/tibrv/TibrvMsg;)V", false);
		Rules.addIntercept(RV_TRANSPORT, SEND_REQUEST, "(Lcom/tibco/tibrv/TibrvMsg;D)Lcom/tibco/tibrv/TibrvMsg;", false);
		Rules.addIntercept(RV_TRANSPORT, SEND_REPLY, "(Lcom/tibco/tibrv/TibrvMsg;Lcom/tibco/tibrv/TibrvMsg;)V", false);
		Rules.addIntercept(RV_MSG_CALLBACK, ON_MSG, "(Lcom/tibco/tibrv/TibrvListener;Lcom/tibco/tibrv/TibrvMsg;)V", false);
		
		// File adapter.
		Rules.addIntercept("com.tibco.plugin.file.FileEventSource", "fileChanged", "(Lcom/tibco/xml/datamodel/XiNode;)Z", false);
		Rules.addIntercept("com.tibco.plugin.file.FileEventData", "evSourceCreate", "(Lcom/tibco/plugin/file/FileData;Lcom/tibco/xml/datamodel/XiNode;)Lcom/tibco/xml/datamodel/XiNode;", false);
		Rules.addIntercept("com.tibco.plugin.file.FileEventData", "evSourceRemove", "(Lcom/tibco/plugin/file/FileData;Lcom/tibco/xml/datamodel/XiNode;)Lcom/tibco/xml/datamodel/XiNode;", false);
		Rules.addIntercept("com.tibco.plugin.file.FileEventData", "evSourceModify", "(Lcom/tibco/plugin/file/FileData;Lcom/tibco/xml/datamodel/XiNode;)Lcom/tibco/xml/datamodel/XiNode;", false);
		
		// AMF operation handlers.
		Rules.addIntercept(OPERATION_HANDLER, INVOKE, "*", false);
		Rules.addIntercept(OPERATION_HANDLER, INVOKE_CALLBACK, "*", false);
		Rules.addIntercept(SYNC_CALLBACK, INVOKE, "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", false);
		// The constructor is intercepted so postProcess can save the waiting frame before the
		// callback's invoke runs.
		Rules.addIntercept(SYNC_CALLBACK, "<init>", "(Lcom/tibco/amf/platform/runtime/componentframework/internal/proxies/operation/SyncToAsyncOperationHandler;Ljavax/transaction/TransactionManager;)V", false);
		
		// Servlet.
		Rules.addIntercept(TRANSPORT_SERVLET_DRIVER, SEND_MESSAGE, "(Lcom/tibco/xml/soap/api/transport/TransportMessage;Z)V", false);
		Rules.addIntercept(TRANSPORT_ENTITY, LOAD_CONTENT, "()V", false);
	}
	
	/**
	 * Inserts monitoring scripts into web frames as they are sent out.
	 */
	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		// Returns true for the two servlet-transport cases below and false otherwise.
		if(TRANSPORT_SERVLET_DRIVER.equals(spec) && SEND_MESSAGE.equals(method)) {
			if(wayIn) {
				Wrapper tmsg = new Wrapper(args[0]);
				Wrapper sctx = new Wrapper(tmsg.invoke("getTransportContext"));
				Wrapper bwrsp = new Wrapper(sctx.invoke("getResponseMessage"));
				// Reads field "a" of the response message and looks it up in StreamOutInfo's
				// response-to-frame map; a miss stores null, which disables injection for this
				// send.
				Object trsp = bwrsp.get("a");
				s_currentServletFrame.set(StreamOutInfo.getResponseToFrameMap().get(trsp));
			} else {
				// Clearing on exit keeps a later loadContent on this pooled thread from using a
				// stale frame.
				s_currentServletFrame.set(null);
			}
			return true;
		} else if(TRANSPORT_ENTITY.equals(spec) && LOAD_CONTENT.equals(method)) {
			ServletFrame servletFrame = (ServletFrame)s_currentServletFrame.get();
			// The boxed flag means the script is appended once per servlet frame even if
			// loadContent runs several times.
			if(servletFrame != null && !servletFrame.isLisaBoxed()) {
				servletFrame.setLisaBoxed(true);
				Wrapper wdte = new Wrapper(src);
				byte[] content = (byte[])wdte.get("m_data");
				byte[] lisabox = WebExtensions.getLisaBoxScript(servletFrame, content).getBytes();
				// With 100 content bytes and a 20-byte script, the new array holds 120 bytes, with
				// the script at offsets 100 to 119; getBytes uses the platform default charset.
				byte[] newcontent = new byte[content.length + lisabox.length];
				System.arraycopy(content, 0, newcontent, 0, content.length);
				System.arraycopy(lisabox, 0, newcontent, content.length, lisabox.length);
				wdte.invoke("setContent", new Object[] { newcontent });
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Start monitoring of TIBCO intercepted methods.
	 */
	public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if(spec.startsWith(TIBCO_PREFIX)) {
			// Set category.
			frame.setCategory(TransactionFrame.CATEGORY_TIBCO);
			
			// Jobs.
			if(ACTIVITY.equals(spec) && EVAL.equals(method)) {
				// Only a frame without a parent is re-homed; an eval already nested in a tree
				// stays where it is.
				if(frame.getParent() == null) {
					// Null when the key was never returned by an intercepted createJob or has been
					// collected, and then the frame stays a root.
					TransactionFrame runFrame = (TransactionFrame)s_jobMap.get(args[0]);
					if(runFrame != null) {
						// Add run frame and our frame to tree.
						runFrame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
						runFrame.getChildren().add(frame);
						frame.setParent(runFrame);
					}
				}
				
				// Capture activity info.
				Wrapper activity = new Wrapper(src);
				StringBuffer state = new StringBuffer();
				state.append("<Activity>");
				state.append("<Type>").append(activity.getClassName()).append("</Type>");
				state.append("<Name>").append(activity.get("name")).append("</Name>");
				state.append("<ProcDef>").append(activity.get("procDef")).append("</ProcDef>");
				state.append("</Activity>");
				frame.setState(state.toString());
				
				// Capture activity context.
				frame.setRequest(args[1] != null ? args[1].toString() : null);
			}
			// The specs tested here and in the eval branch differ, so at most one of them applies.
			if(THREAD_POOL.equals(spec) && SCHEDULE.equals(method)) {
				ThreadInterceptor.addThreadBlock((Runnable)args[0], frame);
			}
			
			else if(OPERATION_HANDLER.equals(spec) && INVOKE.equals(method)) {
				// Arguments are read by position: 0 name, 1 payload, 2 source context, 5
				// target-method holder.
				StringBuffer state = new StringBuffer();
				state.append("<OperationInvoke>");
				state.append("<Name>").append(args[0]).append("</Name>");
				state.append("<Payload>").append(args[1]).append("</Payload>");
				state.append("<SourceNode>").append(new Wrapper(args[2]).invoke("getSourceNodeName")).append("</SourceNode>");
				state.append("<SourceAddress>").append(new Wrapper(args[2]).invoke("getSourceSCAAddress")).append("</SourceAddress>");
				state.append("<ServiceName>").append(new Wrapper(args[2]).invoke("getServiceName")).append("</ServiceName>");
				state.append("<TargetMethod>").append(new Wrapper(args[5]).invoke("getTargetMethod")).append("</TargetMethod>");
				state.append("</OperationInvoke>");
				
				// Add invoke context.
				frame.setState(state);
			} else if(OPERATION_HANDLER.equals(spec) && INVOKE_CALLBACK.equals(method)) {
				// The callback overload has its payload at args[5] and the service context at
				// args[1].
				StringBuffer state = new StringBuffer();
				state.append("<OperationCallback>");
				state.append("<Name>").append(args[0]).append("</Name>");
				state.append("<Payload>").append(args[5]).append("</Payload>");
				state.append("<ServiceName>").append(new Wrapper(args[1]).invoke("getServiceName")).append("</ServiceName>");
				state.append("</OperationCallback>");
				frame.setState(state);
			}
		}
		// preProcess returns false whichever branch ran.
		return false;
	}
	
	/**
	 * Finish monitoring of TIBCO intercepted methods.
	 */
	public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		if(spec.startsWith(TIBCO_PREFIX)) {
			// Jobs.
			if(JOB_CREATOR.equals(spec) && CREATE_JOB.equals(method)) {
				// Insert run frame.
				s_jobMap.put(ret, createRunFrame(frame));
				
				// Capture job info.
				Wrapper job = new Wrapper(ret);
				StringBuffer state = new StringBuffer();
				state.append("<Job>");
				state.append("<Type>").append(job.getClassName()).append("</Type>");
				state.append("<Description>").append(job.invoke("describe")).append("</Description>");
				state.append("<State>").append(job.get("stateString")).append("</State>");
				state.append("</Job>");
				frame.setState(state.toString());
				
				// Add accumulator.
				frame.setAccumulator(new TibcoJobWaiter(job, frame.getRoot()));
			} else if(ACTIVITY.equals(spec) && EVAL.equals(method)) {
				// Capture activity context.
				frame.setResponse(ret != null ? ret.toString() : null);
				
				// Capture previous run frame.
				TransactionFrame runFrame = frame.getParent();
				// Only a parent of thread category, such as one attached in preProcess, is
				// updated. Each eval adds its clock time: 0 ms plus an eval of 40 ms gives 40 ms,
				// and a second of 25 ms gives 65 ms. The call tree is replaced by the latest
				// eval's.
				if(runFrame != null && runFrame.getCategory() == TransactionFrame.CATEGORY_THREAD) {
					runFrame.setClockDuration(runFrame.getClockDuration() + frame.getClockDuration());
					runFrame.setCallTree(frame.getCallTree());
				}
			} else if(SYNC_CALLBACK.equals(spec) && "<init>".equals(method)) {
				// Capture waiting frame.
				s_syncCallbackMap.put(src, frame.getParent());
				// Unlike the other branches, the constructor case returns true.
				return true;
			} else if(SYNC_CALLBACK.equals(spec) && INVOKE.equals(method) && (args.length == 3) && (args[2] instanceof Object[])) {
				// Capture waiting frame.
				TransactionFrame waitingFrame = (TransactionFrame)s_syncCallbackMap.get(src);
				
				// Add run frame and our frame to tree.
				if(waitingFrame != null) {
					// The callback thread's whole tree, through its root, moves under a new run
					// frame below the waiting frame. CPUProfiler.stopThreadCapture supplies that
					// run frame's call tree.
					TransactionFrame runFrame = createRunFrame(waitingFrame);
					runFrame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
					runFrame.setCallTree(CPUProfiler.stopThreadCapture());
					runFrame.getChildren().add(frame.getRoot());
					frame.getRoot().setParent(runFrame);
				}
			}
			
			// RV.
			else if((RV_TRANSPORT.equals(spec)) && (method.startsWith(SEND)) && (args.length > 0) && (args[0] != null)) {
				Wrapper transport = new Wrapper(src);
				Wrapper msg = new Wrapper(args[0]);
				StringBuffer state = new StringBuffer();
				state.append("<TibcoRV>");
				state.append("<Transport>").append(transport.invoke("getDescription")).append("</Transport>");
				// Appends the Wrapper itself, so this text comes from Wrapper's toString.
				state.append("<TransportImpl>").append(transport).append("</TransportImpl>");
				state.append("<SendSubject>").append(msg.invoke("getSendSubject")).append("</SendSubject>");
				state.append("<ReplySubject>").append(msg.invoke("getReplySubject")).append("</ReplySubject>");
				state.append("</TibcoRV>");
				frame.setState(state.toString());
				frame.setRequest(args[0].toString());
				if(SEND_REQUEST.equals(method)) {
					// For sendRequest the response is the returned reply. For sendReply it is the
					// second argument, while the request is always the first.
					frame.setResponse(ret != null ? ret.toString() : null);
				}
				if(SEND_REPLY.equals(method)) {
					frame.setResponse(args[1] != null ? args[1].toString() : null);
				}
			} 
			// A separate if, but its spec differs from every branch above, so it is still
			// exclusive. Here the received message is recorded as the response and the request is
			// left unset.
			if((RV_MSG_CALLBACK.equals(spec)) && (ON_MSG.equals(method)) && (args.length == 2) && (args[0] != null) && (args[1] != null)) {
				Wrapper listener = new Wrapper(args[0]);
				Wrapper msg = new Wrapper(args[1]);
				StringBuffer state = new StringBuffer();
				state.append("<TibcoRV>");
				state.append("<Listener>").append(listener).append("</Listener>");
				state.append("<SendSubject>").append(msg.invoke("getSendSubject")).append("</SendSubject>");
				state.append("<ReplySubject>").append(msg.invoke("getReplySubject")).append("</ReplySubject>");
				state.append("</TibcoRV>");
				frame.setState(state.toString());
				frame.setResponse(msg.toString());
			}
		}
		// postProcess returns false except in the callback-constructor case.
		return false;
	}
	
	/**
	 * Create run frame for job at scheduling point.
	 * @param waitingFrame Frame at scheduling point.
	 * @return Run frame for job.
	 */
	private TransactionFrame createRunFrame(TransactionFrame waitingFrame) {
		// Builds a synthetic frame that looks like Thread.run, with zero durations and the current
		// time, and links it to the waiting frame in both directions.
		TransactionFrame runFrame = new TransactionFrame();
		runFrame.setCategory(TransactionFrame.CATEGORY_THREAD);
		runFrame.setParent(waitingFrame);
		waitingFrame.getChildren().add(runFrame);
		// The waiting frame's transaction id is inherited when present; when it is null, the new
		// frame keeps its own.
		runFrame.setTransactionId(waitingFrame.getTransactionId() != null ? waitingFrame.getTransactionId() : runFrame.getTransactionId());
		runFrame.setAgentGuid(waitingFrame.getAgentGuid());
		runFrame.setTime(System.currentTimeMillis());
		runFrame.setClockDuration(0L);
		runFrame.setCpuDuration(0L);
		// The class name is the current thread's class, so the synthetic run() entry names the
		// thread type.
		runFrame.setClassName(Thread.currentThread().getClass().getName());
		runFrame.setMethod("run");
		runFrame.setSignature("()V");
		return runFrame;
	}
}
