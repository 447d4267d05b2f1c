/*
 * Test step that takes the next message from a named asynchronous queue wrapper, looked up through
 * the AsyncQueueWrapperControl of the running test, and publishes it as the step's response.
 * initialize reads the wrapper key, timeout, error step, payload flag and a DynObject template
 * element from XML, and writeSubXML writes the same tags back. execute delegates to openExec,
 * which resolves the timeout, waits for a message and wraps it in a DynObject; any failure becomes
 * a node-failed event routed to the onError step. destroy sets a state flag that ends the
 * unbounded wait loop in openExec.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This node allows a consumer communicate with a queue wrapper and get messages of the
 * queue. 
 * This node is usually used to check if a message was posted on the queue. 
 * 
 */
@Step(nameKey = "com.obvelor.lisa.jms.AsyncConsumerNode.name", descriptionKey = "com.obvelor.lisa.jms.AsyncConsumerNode.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = {"IBM", "JCAPS", "Oracle", "Sonic", "TIBCO", "bea", "msgingNodes", "webMethods"}, controller = "com.obvelor.lisa.jms.AsyncConsumerNodeController", editor = "com.obvelor.lisa.jms.AsyncConsumerNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.asyncconsumernode", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.asyncconsumernode.lg")
public class AsyncConsumerNode extends TestNode implements CloneImplemented, PropertyUser, StepWithErrorHandler {

    // Fallback name used by generateName when no wrapper key is set.
    public static final String DEFAULT_STEP_NAME = ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.0");

    protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.AsyncConsumerNode");

    // These tag names are shared by initialize and writeSubXML, so renaming one breaks reading of
    // previously saved steps.
    private static final String WARPPER_NAME_KEY_TAG = "wrapperKeyName";

    private static final String WAIT_TIMEOUT_KEY_TAG = "waitTimeOut";

    private static final String MESSAGE_DYN_OBJECT_TAG = "messageDynObj";

    // State key polled by the no-timeout loop in openExec; destroy sets it to true so a waiting
    // consumer gives up.
    private static final String KEY_STOPTHREAD="lisa.hidden.asyncconsumer.stop";


    @NonNls public static final String ONEXCEPTION_NODE = "onExNode";

	/**
     * Tag name for serialization
     */
    public static final String AUTO_EXTRACT_PAYLOAD_TAG="autoExtractPayLoad";

    /**
     * State key holding the name of the subscriber step that delivered the last response.
     */
    public static final String PROP_LAST_RESPONSE_SUBSCRIBER_STEP = "lisa.hidden.last.response.subscriberStep";

    // handles dynamic object-related state and parsing 
    private DynObject dynObjectResponse = null;
    // allows dynamic object to be stored in a non-active state
    private Element dynObjElement;
    // Key passed to AsyncQueueWrapperControl.getAsyncQueueWrapper; initialize puts
    // "lisa.default.asyncqueue.wrapper" here when the XML tag is absent.
    private String asyncQueueWrapper = null;
    /**
     * The string variant of the waitTimeOut
     */
    private String waitTimeOutString = NO_TIMEOUT;
    // Name of the step passed to raiseNodeFailedEvent when execution fails; it starts as "abort".
    private String onError = "abort";
   
    /**
     * No timeout indicator.
     */
    public static final int NO_TIMEOUT_INT = -1;

    /**
     * String version of the no timeout indicator
     */
    public static final String NO_TIMEOUT = Integer.toString(NO_TIMEOUT_INT);
    
    /**
     * Indicates whether to auto-extract the payload from certain message types.  For instance, if a
     * JMS message, extract the payload from inside the JMS message rather than the JMS message itself,
     * which may be a generic container (in accordance of JMS 1.1 API).
     */
    private boolean autoExtractPayload = false;

    public String getAsyncQueueWrapper() {
        return asyncQueueWrapper;
    }

    public void setAsyncQueueWrapper(String asyncQueueWrapper) {
        this.asyncQueueWrapper = asyncQueueWrapper;
    }

    /**
     * @return Returns the waitTimeOut.
     */
    public String getWaitTimeOut() {
        return waitTimeOutString;
    }

    /**
     * @param waitTimeOut The waitTimeOut to set.
     */
    public void setWaitTimeOut(String waitTimeOut) {
        // Empty input falls back to NO_TIMEOUT ("-1"). Other text is stored unparsed because
        // openExec resolves it through parseInState at run time.
        waitTimeOutString = StrUtil.isEmpty(waitTimeOut) ? NO_TIMEOUT : waitTimeOut;
    }

    public DynObject getDynObjectResponse() {
        return dynObjectResponse;
    }

    public void setDynObjectResponse(DynObject dynObjectResponse) {
        this.dynObjectResponse = dynObjectResponse;
    }

    public Element getDynObjElement() {
        return dynObjElement;
    }

    public void setDynObjElement(Element dynObjElement) {
        this.dynObjElement = dynObjElement;
    }
    
    public boolean isAutoExtractPayload() {
		return autoExtractPayload;
	}

	public void setAutoExtractPayload(boolean autoExtractPayload) {
		this.autoExtractPayload = autoExtractPayload;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.lisa.test.TestNode#getTypeName()
	 */
    @Override
    public String getTypeName() throws Exception {
        return ModuleLegacy.resources.get("jms.async.consumer.node.name");
    }

    /** The editor might ask for this. */
    public String getOnError() {
        return onError;
    }
    
    /** The editor might set this. */
    public void setOnError(String node) {
         onError = node;
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.lisa.test.TestNode#initialize(com.obvelor.lisa.test.TestCase,
	 *      org.w3c.dom.Element)
	 */
    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        String tmp = XMLUtils.findChildGetItsText(node, WARPPER_NAME_KEY_TAG);
        if (tmp==null) setAsyncQueueWrapper("lisa.default.asyncqueue.wrapper");
        else setAsyncQueueWrapper(tmp);

        tmp = XMLUtils.findChildGetItsText(node, WAIT_TIMEOUT_KEY_TAG);
        // The timeout is reset before the tag is read, so a missing tag always yields "-1" rather
        // than a value left from earlier.
        setWaitTimeOut(NO_TIMEOUT);
        if (tmp != null) {
        		setWaitTimeOut(tmp);
        }

        // Only the inner DynObject element is kept, and it is parsed later in openExec or
        // writeSubXML. A missing wrapper tag therefore leaves no template and cannot cause a parse
        // error here.
        dynObjElement = XMLUtils.findChildElement(node, MESSAGE_DYN_OBJECT_TAG);

        // if the object is not found, then there will be no parsing problem and there will be no dyn obj
        if (dynObjElement != null) dynObjElement = XMLUtils.findChildElement(dynObjElement, DynObject.DYNOBJECT_TAG);
        else dynObjElement = null;

        tmp = XMLUtils.findChildGetItsText(node,ONEXCEPTION_NODE);
		if (tmp != null) {
			setOnError(tmp);
        }
        // A missing or unreadable flag defaults to false.
        autoExtractPayload = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, AUTO_EXTRACT_PAYLOAD_TAG), false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.test.TestNode#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The DynObject and the DOM element are deep-copied, so a clone and its source never share
        // response state; cloneNode(true) copies the whole subtree.
        AsyncConsumerNode n = (AsyncConsumerNode) super.clone();
        try {
            n.setAsyncQueueWrapper(getAsyncQueueWrapper());
            n.setWaitTimeOut(getWaitTimeOut());
            n.setOnError(getOnError());
            
            // must clone - IMPORTANT!
            if (dynObjectResponse != null) {
                n.setDynObjectResponse((DynObject) this.getDynObjectResponse().clone());
            }
            if (dynObjElement != null) {
                n.setDynObjElement((Element) this.getDynObjElement().cloneNode(true));
            }
            
            return n;
        } catch (Exception ex) {
            // Any failure while copying is reported as CloneNotSupportedException, carrying the
            // cause's message.
            throw new CloneNotSupportedException(ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.2", new String[]{ex.getMessage()}));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.test.TestNodeXML#writeSubXML(java.io.PrintWriter)
     */
    @Override
    public void writeSubXML(PrintWriter ps) {
        // String.valueOf turns a null wrapper key into the text "null".
        XMLUtils.streamTagAndChild(ps, WARPPER_NAME_KEY_TAG, String.valueOf(getAsyncQueueWrapper()));
        XMLUtils.streamTagAndChild(ps, WAIT_TIMEOUT_KEY_TAG, String.valueOf(getWaitTimeOut()));
        // The messageDynObj tag is always written, even when empty, so initialize can rely on its
        // presence.
        XMLUtils.streamOpenTag(ps, MESSAGE_DYN_OBJECT_TAG);
        if (dynObjectResponse != null) {
            dynObjectResponse.writeXML(ps);
        } else {
            try {
                if (dynObjElement != null) {
                    // When only the stored element exists, a parsed copy is written and the field
                    // is reset to null. This keeps openExec on its element-template branch
                    // afterwards. A parse failure is only logged, leaving the tag empty.
                    dynObjectResponse = (DynObject) DynObject.readDynObject(dynObjElement).clone();
                    dynObjectResponse.writeXML(ps);
                    dynObjectResponse = null;
                }
            } catch (Exception e) {
                cat.debug("Failed to write a DynObject to XML from an existing Element...", e);
            }
        }
        XMLUtils.streamCloseTag(ps, MESSAGE_DYN_OBJECT_TAG);
        // The error-step tag is omitted when onError is null, and initialize then keeps its
        // default.
        if(getOnError()!=null)
			XMLUtils.streamTagAndChild(ps,ONEXCEPTION_NODE,getOnError());
		XMLUtils.streamTagAndChild(ps,AUTO_EXTRACT_PAYLOAD_TAG,String.valueOf(isAutoExtractPayload()));
        ps.flush();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public void execute(TestExec ts) throws TestRunException {
        try {
            openExec(ts);
        } catch (Throwable ex) {
            // Any Throwable, including a bad timeout or a missing wrapper, clears the response and
            // raises a failed-node event that sends control to the onError step.
            dynObjectResponse = null;
            raiseNodeFailedEvent(ts, getOnError(), name,
                                 ModuleLegacy.resources.get("jms.async.consumer.exe.failed") + " " + ex.toString(), null);
        }
    }

    public void openExec(TestExec ts) throws Throwable {

        // The event text joins the wrapper key and timeout without a separator.
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, this.name, getAsyncQueueWrapper()
                + String.valueOf(getWaitTimeOut()));

        try {
            long tout, s;

            // The stored timeout may contain property references, which parseInState resolves. A
            // non-numeric result throws NumberFormatException, which is logged here and then
            // handled by execute.
            String waitTimeoutString = ts.parseInState(getWaitTimeOut());
            try {
                tout = Long.parseLong(waitTimeoutString);
            } catch (NumberFormatException nfe) {
                log.debug("Invalid Wait timeout value: " + waitTimeoutString, nfe);
                throw nfe;
            }

            // Timeouts are given in seconds and converted to milliseconds, so 5 becomes 5000. The
            // values -1 and 0 and other negatives are left unchanged.
            if (tout > 0) {
                tout = tout * 1000;
            }

            AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
            // The wrapper is looked up afresh on each run, and a missing one stops the step with a
            // TestRunException naming the key.
            AsyncQueueWrapper qw = aqc.getAsyncQueueWrapper(getAsyncQueueWrapper());

            if (qw == null) {
                throw new TestRunException(ModuleLegacy.resources.get("jms.async.consumer.exe.no.queue", new String[] { getAsyncQueueWrapper() }), null);
            }

            ts.log(ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.3"), aqc.toString());
            ts.log(ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.4"), qw.toString());

            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.5", new String[]{qw.getTargetDescription()}));

            // The start time is taken after the wrapper lookup, so the measured time mostly
            // reflects the wait for a message.
            s = System.currentTimeMillis();
            Object resp = null;

            AsyncQueueWrapper.MessageEntry entry = null;
            // For -1 the wait runs in 1000 ms slices, and the stop flag is checked before each
            // slice. If the flag is set, entry stays null and the step ends with a null response.
            if (tout == NO_TIMEOUT_INT) {
                while(entry == null) {
                    //poll once a second so a stop request can end the wait
                    boolean stopThread = ts.getStateBoolean(KEY_STOPTHREAD, false);
                    if(stopThread){
                    	ts.warn("Message Consumer requested to stop. ");
                    	break;
                    }
                    entry = qw.getNextMessageEntry(1000, TimeUnit.MILLISECONDS);
                }
            } else if (tout > 0) {
                // A positive timeout gives one bounded wait, for example 30 seconds becomes 30000
                // ms.
                entry = qw.getNextMessageEntry(tout, TimeUnit.MILLISECONDS);
            } else {
                // A timeout of 0, or any negative value other than -1 (for example -5), reaches
                // the no-argument call.
                entry = qw.getNextMessageEntry();
            }

            if (entry != null) {
                resp = entry.getMessage();
                // The subscriber-step name is cleared when absent, so a name from an earlier
                // message never stays attached to this one.
                if (entry.getStepName() != null) {
                    ts.setStateObject(PROP_LAST_RESPONSE_SUBSCRIBER_STEP, entry.getStepName());
                } else {
                    ts.removeState(PROP_LAST_RESPONSE_SUBSCRIBER_STEP);
                }
                
                // save the transport headers and the message, if applicable - must save
                // before we null out the dynObjectResponse later on in this method
                JMSEngine.saveReceivedMessage(resp, ts, this);
            }

            if (resp != null) {
                // Wrapper-specific processing sees the raw message before any payload extraction.
                qw.specialMessageProcessing(ts, resp);

                if (isAutoExtractPayload()) {
                    resp = AutoMessagePropertyExtractor.extractPayload(resp, ts);
                }

                // Strings always get a new DynObject. Otherwise, with no template or only a
                // SimpleObj, the stored element supplies a template if present, or a DynObject is
                // built from the message class. An existing richer template is cloned and filled
                // so its settings carry over to the new value.
                if (resp instanceof String) {
                    dynObjectResponse = DynObject.makeDynObjectFrom(resp.getClass(), resp);
                } else if (dynObjectResponse == null || dynObjectResponse instanceof SimpleObj) {
                    if (dynObjElement != null) { // see if we delayed parsing
                        DynObject localDynObject = (DynObject) DynObject.readDynObject(dynObjElement).clone();
                        localDynObject.setValue(resp);
                        localDynObject.reconstitute(ts);
                        dynObjectResponse = localDynObject;
                    } else {
                        dynObjectResponse = DynObject.makeDynObjectFrom(resp.getClass(), resp);
                    }
                } else {
                    DynObject localDynObject = (DynObject) dynObjectResponse.clone();
                    localDynObject.setValue(resp);
                    localDynObject.reconstitute(ts);
                    dynObjectResponse = localDynObject;
                }
                
            } else {
                // A null response also clears the previous DynObject, so stale data is not exposed
                // to later steps.
                dynObjectResponse = null; // thread safe
            }
            
            long exec = System.currentTimeMillis() - s;
            ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
            ts.setLastResponse(resp);
            // "lisa.lastDynObj" receives the raw (possibly extracted) message, not the DynObject
            // wrapper.
            ts.setStateValue("lisa.lastDynObj", resp, false); // capture result
            // The response event is raised only when that event type is not filtered, and a null
            // response is shown as the text "null".
            if (!TestEvent.isEventFiltered(ts, 17)) {
                String sv;
                if (resp == null) {
                    sv = "null";
                } else {
                    sv = resp.toString();
                }

                ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.utils.PropertyUser#fillAllPropertiesReferenced(java.util.Collection)
     */
    public void fillAllPropertiesReferenced(Collection props) {
        // The wrapper key, error step and timeout strings are scanned because each may hold
        // property references, in addition to those found in the DynObject.
        PropertyUserUtils.autoFillPropsFromObject(props, dynObjectResponse, true);
        PropertyUserUtils.fillGettersFromString(props, asyncQueueWrapper);
        PropertyUserUtils.fillGettersFromString(props, onError);
        PropertyUserUtils.fillGettersFromString(props, waitTimeOutString);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.utils.PropertyUser#fillAllPropertiesSet(java.util.Collection)
     */
    public void fillAllPropertiesSet(Collection props) {
        // Only the DynObject can set properties; the plain string fields only read them.
        PropertyUserUtils.autoFillPropsFromObject(props, dynObjectResponse, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.test.TestNode#destroy(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public void destroy(TestExec ts) {
    	// The stop flag is set first so any consumer still waiting in openExec's no-timeout loop
    	// exits. Invalid wrappers are then cleared before the inherited cleanup runs.
    	ts.setStateObject(KEY_STOPTHREAD, true);
    	AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
    	if(aqc != null ){
    		aqc.clearInvalid();
    	}
        super.destroy(ts);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.test.TestNode#onMessage(java.lang.Object)
     */
    public void onMessage(Object msg) {
        // wake a thread waiting on this node
        synchronized (this) {
            // notify wakes at most one thread waiting on this instance's monitor.
            this.notify();
        }
    }

    /**
     * Need to support older TC versions to be able to read props
     */
    private Object readResolve() {
        // For older serialized forms that lack the string field, the int field read from the
        // stream is converted, so 30 becomes "30".
        if (waitTimeOutString == null) {
            waitTimeOutString = Integer.toString(waitTimeOut);
        }
        return this;
    }

    // Read only by readResolve, to carry the timeout over from older serialized forms.
    private int waitTimeOut = NO_TIMEOUT_INT;
    /**
     * Generates a name for this Step Instance.
     */
	@Override
	public String generateName() {
		// A non-empty wrapper key goes into a formatted resource string, and any other case uses
		// DEFAULT_STEP_NAME.
		if (!StringUtils.isEmpty(this.getAsyncQueueWrapper()))
			return ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.6", 
					new String[]{this.getAsyncQueueWrapper()});
		else
			return DEFAULT_STEP_NAME;
	}
}
