/*
 * Instruments a BPEL process engine and its messaging layer, turning engine calls into activity
 * records on the transaction frame and passing bus messages to the JMS interceptor. loadRules
 * registers the intercepted methods, and block filters out calls nested inside Tom methods and
 * inner EngineMessage constructors. preProcess pushes a WebspherePSActivityInfo onto a per-thread
 * stack kept in currentWad and fills it with metadata, inputs and engine messages read by
 * reflection. postProcess adds results and outputs, and for the calls that pushed a record it pops
 * that record and writes it to the frame. initWps resolves the engine and SDO types lazily into
 * static Class and Method fields, so the handlers that read engine objects call it first. Bus
 * messages are matched to JMS wrappers through two identity maps, one of them filled when a JMS
 * message instantiates its internal message.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.trackers.WebspherePSActivityInfo;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;
import com.obvelor.lisa.remote.transactions.wrappers.jms.ibm.WebspherePSJsSdoMessageWrapper;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state: every field is static. The activity stacks, the message maps and the
 * reflection handles are therefore shared by all instances of the interceptor, and apart from the
 * ThreadLocals they are also shared by all threads.
 */
public class WebspherePSInterceptor extends AbstractInterceptor {

    /**
     * These are engine classes found by name in initWps. class_BpelEngine doubles as the flag that
     * initialization succeeded, because initWps loads only while it is null and resets it to null
     * on failure. The other classes may stay null, which is why code that tests message types
     * checks them for null before calling isAssignableFrom.
     */
    private static Class class_BpelEngine;
    private static Class class_Tom;
    private static Class class_EngineMessage;
    private static Class class_BpelEngineMessage;
    private static Class class_BpelContinueLinkMessage2;
    private static Class class_BpelMicroflowCompensationCompletedEngineMessage;
    private static Class class_BpelOnAlarmEngineMessage;
    private static Class class_BpelSubProcessTerminatedFromActivityEngineMessage;
    private static Class class_BpelMessageContainerEngineMessage;
    private static Class class_EngineContext;
    private static Class class_EngineNavigationContext;
    private static Class class_FamilyProcessContext;
    private static Class class_EngineResult;
    private static Class class_ClientObjectWrapper;
    private static Class class_ActivityInstanceB;
    private static Class class_ActivityTemplateB;

    /**
     * These are the Service Data Objects interfaces. objectToString uses them to render data
     * graphs property by property instead of as serialized bytes, and it skips those branches when
     * a class is null.
     */
    private static Class class_sdo_DataObject; // commonj.sdo.DataObject
    private static Class class_sdo_Sequence; // commonj.sdo.Sequence
    private static Class class_sdo_Property; // commonj.sdo.Property
    private static Class class_sdo_Type; // commonj.sdo.Type

    /**
     * Reflective handles filled by initWps. Only method_BpelEngine_getTom and
     * method_EngineContext_getFamilyProcessContext are looked up strictly. The rest come from
     * getOptionalMethod and are null when absent, which runGetter treats as giving no value.
     */
    private static Method method_BpelEngine_getTom;
    private static Method method_EngineResult_getOutputMessage;
    private static Method method_ClientObjectWrapper_getObject;
    private static Method method_EngineResult_getPiid;
    private static Method method_EngineResult_getReplyAtid;
    private static Method method_EngineResult_getMessages;
    private static Method method_ActivityInstanceB_getAIID;
    private static Method method_ActivityTemplateB_getName;
    private static Method method_ActivityTemplateB_getATID;
    private static Method method_EngineContext_getPrincipal;
    private static Method method_EngineContext_getCorrelationId;
    private static Method method_EngineContext_getFamilyProcessContext;
    private static Method method_EngineNavigationContext_getTom;
    private static Method method_EngineNavigationContext_getContext;
    private static Method method_FamilyProcessContext_getTargetProcessTemplateName;
    private static Method method_FamilyProcessContext_getParentAIID;
    private static Method method_FamilyProcessContext_getParentATID;
    private static Method method_FamilyProcessContext_getParentEHIID;
    private static Method method_FamilyProcessContext_getParentFEIID;
    private static Method method_FamilyProcessContext_getParentPIID;
    private static Method method_FamilyProcessContext_getTopLevelPIID;
    private static Method method_FamilyProcessContext_getTopLevelPTID;
    private static Method method_EngineMessage_getPIID;
    private static Method method_BpelEngineMessage_getApplicationName;
    private static Method method_BpelEngineMessage_getProcessName;
    private static Method method_BpelEngineMessage_getEntityBeanJNDIName;
    private static Method method_BpelEngineMessage_getId;
    private static Method method_BpelEngineMessage_getSiid;
    private static Method method_BpelContinueLinkMessage2_getTargetATID;
    private static Method method_BpelMicroflowCompensationCompletedEngineMessage_getAIID;
    private static Method method_BpelOnAlarmEngineMessage_getAIID;
    private static Method method_BpelSubProcessTerminatedFromActivityEngineMessage_getAIID;
    private static Method method_BpelMessageContainerEngineMessage_getFirstMessage;
    private static Method method_BpelMessageContainerEngineMessage_getRemainingMessages;

    /**
     * SDO handles used only by appendSdoDataObject and appendSdoSequence. A null handle there
     * throws inside their try block, so the value falls back to the plain rendering in
     * appendObject.
     */
    private static Method method_sdo_DataObject_getInstanceProperties;
    private static Method method_sdo_DataObject_get;
    private static Method method_sdo_Sequence_size;
    private static Method method_sdo_Sequence_getProperty;
    private static Method method_sdo_Sequence_getValue;
    private static Method method_sdo_Property_getName;
    private static Method method_sdo_Property_getType;
    private static Method method_sdo_Type_getName;

    /**
     * Public keys of the metadata maps built for each activity and message. Values stored under
     * them are strings produced by appendValue, except where a handler puts a value directly, as
     * with the identity hash code.
     */
    public static final String KEY_PIID = "ProcessInstanceID";
    public static final String KEY_EHIID = "ErrorHandlerInstanceID";
    public static final String KEY_FEIID = "ForEachActivityInstanceID";
    public static final String KEY_PROCESSNAME = "ProcessName";
    public static final String KEY_PROCESSTIME = "ProcessTime";
    public static final String KEY_PROCESSINSTANCENAME = "ProcessInstanceName";
    public static final String KEY_PROCESSURL = "ProcessURL";
    public static final String KEY_ACTIVITYNAME = "ActivityName";
    public static final String KEY_TKID = "TKID";
    public static final String KEY_AIID = "ActivityInstanceID";
    public static final String KEY_ATID = "ActivityTemplateID";
    public static final String KEY_VTID = "VTID";
    public static final String KEY_CTID = "CTID";
    public static final String KEY_OID = "OID";
    public static final String KEY_REPLYATID = "ReplyActivityTemplateID";
    public static final String KEY_PRINCIPAL = "Principal";
    public static final String KEY_CORRELATIONID = "CorrelationId";
    public static final String KEY_TARGETPROCESSTEMPLATENAME = "TargetProcessTemplateName";
    public static final String KEY_PTID = "ProcessTemplateID";
    public static final String KEY_MESSAGETYPE = "MessageType";
    public static final String KEY_MESSAGEIDENTITYHASHCODE = "MessageIdentityHashCode";
    public static final String KEY_ID = "ID";
    public static final String KEY_SIID = "ScopeInstanceID";
    public static final String KEY_APPLICATIONNAME = "ApplicationName";
    public static final String KEY_ENTITYBEANJNDINAME = "EntityBeanJNDIName";
    public static final String KEY_ACTIVITYTYPE = "ActivityType";
    public static final String KEY_ACTIVITYTYPEINT = "ActivityTypeInt";

    /**
     * Shared argument array for reflective calls to no-argument methods. It is never written to,
     * so one instance serves every thread.
     */
    private static final Object[] emptyObjectArray = new Object[0];

    //
    //ThreadLocals used when traversing across the process flows by executing engine
    //
    private static final ThreadLocal tom_count = new ThreadLocal();
    /**
     * Holds the per-thread depth of nested EngineMessage constructors, kept like tom_count. null
     * stands for zero, the first entry sets 1 and the last exit sets it back to null. This lets
     * block tell the outermost constructor apart from the superclass constructors it chains to.
     */
    private static final ThreadLocal message_count = new ThreadLocal();
    /**
     * Top of the per-thread stack of activity records. Each record links to the one below it
     * through getThreadParent. pushActivityData and popActivityData must therefore be called in
     * matching pairs on the same thread, from preProcess and postProcess of the same intercepted
     * call.
     */
    private static final ThreadLocal currentWad = new ThreadLocal();

    /**
     * Maps an internal bus message, by identity, to the JMS message wrapper that created it.
     * postProcess of instantiateMessage fills it, and getJmsWrapper reads it first. Access is
     * guarded by synchronizing on the map itself.
     */
    private static final IdentityWeakReferenceMap jsToJmsMessageMap = new IdentityWeakReferenceMap(true);
    /**
     * Caches wrappers built by WebspherePSJsSdoMessageWrapper for bus messages that have no entry
     * in jsToJmsMessageMap. It is keyed by identity and guarded by synchronizing on the map.
     */
    private static final IdentityWeakReferenceMap jsSdoToWrapper = new IdentityWeakReferenceMap();

    /**
     * Starts a new activity record of the given type, makes the thread's current record its
     * parent, and makes the new record current. Example: a Process push on an empty thread gives
     * Process; a later Activity push gives Activity over Process; one pop returns to Process.
     */
    private static WebspherePSActivityInfo pushActivityData(TransactionFrame frame, String type) {
        WebspherePSActivityInfo parentWad = (WebspherePSActivityInfo)currentWad.get();
        WebspherePSActivityInfo wad = new WebspherePSActivityInfo(type, parentWad, frame);
        currentWad.set(wad);
        if (Log.getLogger().isDebugEnabled()) {
            Log.getLogger().debug("Started a new activity, type " + wad.getType());
        }
        return wad;
    }

    /**
     * Removes and returns the current record and restores its parent as current. On an empty stack
     * it logs a warning and returns null; the postProcess branches that close records then return
     * true instead of writing to the frame.
     */
    private static WebspherePSActivityInfo popActivityData() {
        WebspherePSActivityInfo wad = (WebspherePSActivityInfo)currentWad.get();
        if (wad == null) {
            Log.getLogger().warn("No current WPS activity data");
            return null;
        }
        currentWad.set(wad.getThreadParent());
        if (Log.getLogger().isDebugEnabled()) {
            Log.getLogger().debug("Finished activity, type " + wad.getType());
        }
        return wad;
    }

    /**
     * Peeks at the current record without removing it. Handlers for calls made inside an activity,
     * such as variable access, kind lookups and EngineMessage constructors, add their data to
     * whatever record this returns.
     */
    private static WebspherePSActivityInfo getActivityData() {
        return (WebspherePSActivityInfo)currentWad.get();
    }

    /**
     * Finds the JMS view of a bus message in two steps. It first checks the map filled when a JMS
     * message instantiated this internal message, then the SDO wrapper cache, building and caching
     * a wrapper when WebspherePSJsSdoMessageWrapper can make one. It returns null when neither
     * step applies, and callers then skip the JMS interceptor. The two locks are taken one after
     * the other, never nested.
     */
    private static JmsMessage getJmsWrapper(Object message) {
        JmsMessage jmsMessage;
        synchronized(jsToJmsMessageMap) {
            jmsMessage = (JmsMessage)jsToJmsMessageMap.get(message);
            if (jmsMessage != null) {
                if (Log.getLogger().isDebugEnabled()) {
                    Log.getLogger().debug("Found mapping between internal message " + message.getClass() + "@" + System.identityHashCode(message) + " to JMS message " + jmsMessage.getClass() + "@" + System.identityHashCode(jmsMessage));
                }
                return jmsMessage;
            }
        }

        // The lookup and the insert below run under one lock, so two threads asking for the same
        // message cannot both build a wrapper; the second finds the first one's cached entry.
        synchronized(jsSdoToWrapper) {
            if (jsSdoToWrapper.get(message) != null) {
                jmsMessage = (JmsMessage)jsSdoToWrapper.get(message);
                return jmsMessage;
            }

            // A null result means the message is not one the SDO wrapper understands; nothing is
            // cached for it, so the wrapper is asked again on the next lookup.
            jmsMessage = WebspherePSJsSdoMessageWrapper.getInstance(message);
            if (jmsMessage != null) {
                jsSdoToWrapper.put(message, jmsMessage);
                return jmsMessage;
            }
        }

        if (Log.getLogger().isDebugEnabled()) {
            Log.getLogger().debug("Could not find mapping from internal message " + message.getClass() + "@" + System.identityHashCode(message) + " to JMS message.");
        }

        return null;
    }

    /**
     * Registers each intercepted engine and bus method by class name, method name and JVM type
     * descriptor. Several overloads of createAndStartProcessInstance, getVariableData and
     * setVariableData are listed because the handlers tell them apart only by argument count. The
     * entries given as "*" feed the Tom and EngineMessage constructor counting in block().
     */
    @Override
    protected void loadRules() {
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngine", "onMessage", "(Lcom/ibm/bpe/engine/EngineMessage;Lcom/ibm/bpe/engine/EngineContext;)Lcom/ibm/bpe/engine/EngineResult;", false); // PI
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngine", "createAndStartProcessInstance", "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/bpe/api/PIID;Ljava/io/Serializable;Lcom/ibm/bpe/engine/EngineContext;)V", false); // PI
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngine", "createAndStartProcessInstance", "(Ljava/lang/String;Lcom/ibm/bpe/api/PIID;Ljava/io/Serializable;Lcom/ibm/bpe/engine/EngineContext;)V", false); // PI
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngine", "createAndStartProcessInstance", "(Ljava/lang/String;Ljava/lang/String;Ljavax/xml/namespace/QName;Ljava/lang/String;Lcom/ibm/task/api/TKIID;Ljava/io/Serializable;Lcom/ibm/bpe/engine/EngineContext;)Lcom/ibm/bpe/api/PIID;", false); // PI
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngine", "createAndStartProcessInstance", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljavax/xml/namespace/QName;Ljava/lang/String;Lcom/ibm/task/api/TKIID;Ljava/io/Serializable;Lcom/ibm/bpe/engine/EngineContext;)Lcom/ibm/bpe/api/PIID;", false); // PI
        // processInternalMessages takes no arguments. Its record exists only to collect what the
        // calls nested inside it report.
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngine", "processInternalMessages", "()V", false); // Transform
        // execute runs one engine message against a navigation context. preProcess gets the
        // message from the receiver, and the context and Tom from the argument.
        Rules.addIntercept("com.ibm.bpe.engine.BpelEngineMessage", "execute", "(Lcom/ibm/bpe/engine/EngineNavigationContext;)V", false); // Activity Instance
        // The getVariableData and setVariableData overloads push nothing. They add to the current
        // record, so they contribute only when called inside an open activity or process record.
        Rules.addIntercept("com.ibm.bpe.engine.BpelVariableHandler", "getVariableData", "(Lcom/ibm/bpe/api/PIID;Lcom/ibm/bpe/database/ActivityInstanceB;Ljava/lang/String;Lcom/ibm/bpe/database/Tom;ZZ)Ljava/io/Serializable;", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.BpelVariableHandler", "getVariableData", "(Lcom/ibm/bpe/api/PIID;Lcom/ibm/bpe/api/EHIID;Lcom/ibm/bpe/api/FEIID;Lcom/ibm/bpe/api/ATID;Lcom/ibm/bpe/api/VTID;Lcom/ibm/bpe/api/CTID;Lcom/ibm/bpe/database/Tom;Z)Ljava/io/Serializable;", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.BpelVariableHandler", "getVariableData", "(Lcom/ibm/bpe/api/PIID;Lcom/ibm/bpe/api/EHIID;Lcom/ibm/bpe/api/FEIID;Lcom/ibm/bpe/api/ATID;Lcom/ibm/bpe/api/VTID;Lcom/ibm/bpe/api/CTID;Lcom/ibm/bpe/database/Tom;)Ljava/io/Serializable;", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.BpelVariableHandler", "setVariableData", "(Lcom/ibm/bpe/api/PIID;Lcom/ibm/bpe/api/EHIID;Lcom/ibm/bpe/api/FEIID;Lcom/ibm/bpe/api/OID;Lcom/ibm/bpe/api/VTID;Lcom/ibm/bpe/api/CTID;Ljava/io/Serializable;ZLcom/ibm/bpe/engine/EngineNavigationContext;)V", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.BpelVariableHandler", "setVariableData", "(Lcom/ibm/bpe/api/PIID;Lcom/ibm/bpe/api/EHIID;Lcom/ibm/bpe/api/FEIID;Lcom/ibm/bpe/api/OID;Lcom/ibm/bpe/api/VTID;Lcom/ibm/bpe/api/CTID;Ljava/io/Serializable;Lcom/ibm/bpe/engine/EngineNavigationContext;)V", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.BpelVariableHandler", "setVariableData", "(Lcom/ibm/bpe/api/PIID;Lcom/ibm/bpe/api/EHIID;Lcom/ibm/bpe/api/FEIID;Lcom/ibm/bpe/database/ActivityTemplateB;Ljava/lang/String;Ljava/io/Serializable;ZLcom/ibm/bpe/engine/EngineNavigationContext;)V", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.BpelActivityKind", "doActivate", "(Lcom/ibm/bpe/database/ActivityInstanceB;Lcom/ibm/bpe/engine/EngineNavigationContext;)V", false); // Activity Instance
        // The descriptor (I) followed by the BpelActivityKind return type means one int argument.
        // postProcess records both that int and the class of the returned object.
        Rules.addIntercept("com.ibm.bpe.engine.BpelActivityKind", "kind", "(I)Lcom/ibm/bpe/engine/BpelActivityKind;", false); // Activity Instance
        Rules.addIntercept("com.ibm.bpe.engine.EngineMessage", "<init>", "*", false); // Activity Instance
        // instantiateMessage is intercepted only to learn which internal message a JMS message
        // creates. Later sends and receives of that internal message can then be traced back to
        // the JMS wrapper.
        Rules.addIntercept("com.ibm.ws.sib.api.jms.impl.JmsMessageImpl", "instantiateMessage", "()Lcom/ibm/ws/sib/mfp/JsJmsMessage;", false); // Internal message creation
        // Sends and receives on the bus are handed to JMSInterceptor once getJmsWrapper finds a
        // JMS view of the bus message.
        Rules.addIntercept("com.ibm.wsspi.sib.core.ProducerSession", "send", "(Lcom/ibm/wsspi/sib/core/SIBusMessage;Lcom/ibm/wsspi/sib/core/SITransaction;)V", false); // Producer to queue
        Rules.addIntercept("com.ibm.wsspi.sib.ra.SibRaMessageListener", "onMessage", "(Lcom/ibm/wsspi/sib/core/SIBusMessage;Lcom/ibm/wsspi/sib/core/AbstractConsumerSession;Lcom/ibm/wsspi/sib/core/SITransaction;)V", false); // Queue to Bean
        Rules.addIntercept("com.ibm.wsspi.sca.async.bean.impl.ServiceSIBusMessageBean", "onMessage", "(Lcom/ibm/wsspi/sib/core/SIBusMessage;Lcom/ibm/wsspi/sib/core/AbstractConsumerSession;Lcom/ibm/wsspi/sib/core/SITransaction;)V", false); // Queue to Bean
        Rules.addIntercept("com.ibm.wsspi.sca.async.bean.impl.ServiceSIBusMessageBean", "onMessage", "(Lcom/ibm/wsspi/sib/core/SIBusMessage;Lcom/ibm/wsspi/sca/message/Message;Lcom/ibm/wsspi/sib/core/AbstractConsumerSession;Lcom/ibm/wsspi/sib/core/SITransaction;)V", false); // Queue to Bean
        Rules.addIntercept("com.ibm.bpe.database.Tom", "*", "*", false);
    }

    /**
     * Filters calls before they are processed. It returns true for every Tom method call, for any
     * call made while the thread is inside a Tom method, for EngineMessage constructors other than
     * the outermost one declared by the object's own class, and for methods of ProcessMDB and
     * ServiceSIBusMessageBean other than onMessage. Every other call returns false. Both counters
     * change on the way in and on the way out, so they stay balanced only if each call's exit is
     * seen too.
     */
    @Override
    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        Integer count;

        // Read before the Tom test so that one value serves both the depth update and the nesting
        // check below.
        count = (Integer)tom_count.get();

        // Count TOM calls so we do not intercept inner calls from within the TOM
        if ("com.ibm.bpe.database.Tom".equals(spec)) {
            // Worked example: entering Tom.a gives 1, Tom.a calling Tom.b gives 2, leaving b gives
            // 1, and leaving a gives null. null rather than 0 marks the empty state, so the
            // nesting test below is a plain null check. An exit seen with no count is logged and
            // leaves the count null.
            if (wayIn) {
                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }
            } else {
                if (count == null) {
                    Log.getLogger().warn("Count for com.ibm.bpe.database.Tom is zero on the way out.");
                } else {
                    count = count > 1 ? count - 1 : null;
                }
            }
            tom_count.set(count);
            return true;
        }

        // If we are nested in any TOM calls, block all calls
        if (count != null) {
            // The count is per thread, so being inside Tom on one thread does not filter engine
            // calls on other threads.
            return true;
        }

        // Constructor chain for a subclass X of EngineMessage. Entering X.<init> sets 1 and the
        // call passes. Entering its super constructor sets 2 and that call is filtered. Leaving
        // the super constructor drops the count to 1 and is filtered. Leaving X clears the count
        // to null and passes, because clazz equals X.
        if ("com.ibm.bpe.engine.EngineMessage".equals(spec) && "<init>".equals(method)) {
            count = (Integer)message_count.get();
            if (wayIn) {
                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }
            } else {
                if (count == null) {
                    Log.getLogger().warn("Count for EngineMessage is zero on the way out.");
                } else {
                    count = count > 1 ? count - 1 : null;
                }
            }
            message_count.set(count);
            // The threshold depends on direction because the count has already been updated. On
            // entry the outer call reads 1 and a nested one reads 2 or more; on exit a nested call
            // reads 1 or more and the outer one reads null.
            if (count != null && count >= (wayIn ? 2 : 1)) {
                return true;
            } else if (!clazz.equals(src.getClass().getName())) {
                return true;
            }
        }

        // For these two classes only onMessage passes; their other intercepted methods return true
        // here.
        if ("com.ibm.bpe.framework.ProcessMDB".equals(clazz) && !"onMessage".equals(method)) {
            return true;
        }

        if ("com.ibm.wsspi.sca.async.bean.impl.ServiceSIBusMessageBean".equals(clazz) && !"onMessage".equals(method)) {
            return true;
        }

        return false;
    }

    /**
     * Runs before an intercepted method. It dispatches on spec, or on clazz for the service bean,
     * and on method name, then on argument count to pick the overload. Engine entry points push a
     * new record that the matching postProcess pops, doActivate reuses the current record when
     * there is one, and bus send and receive delegate to JMSInterceptor. Every path returns false,
     * and exceptions while reading engine objects are logged without stopping the call.
     */
    @Override
    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        Object piid;

        // Process Instance call
        if ("com.ibm.bpe.engine.BpelEngine".equals(spec) && "createAndStartProcessInstance".equals(method)) {
            // Only the overloads registered in loadRules, with 4, 5, 7 and 8 arguments, are
            // handled; any other arity is left alone.
            if (args.length == 4 || args.length == 5 || args.length == 7 || args.length == 8) {
                // The record is pushed before initWps is checked. The postProcess branch for this
                // method pops without calling initWps, so the push and the pop stay paired even
                // when initialization fails.
                WebspherePSActivityInfo wad = pushActivityData(frame, "Process");
                if (!initWps()) return false;
                try {
                    piid = null;
                    Object tkid = null;
                    Object serializable = null;
                    Object context = null;

                    // Each overload places the same kinds of data at different positions, and this
                    // switch picks out the process name, instance id, task id, input and context
                    // for each. piid is set only in the 4 and 5 argument forms, and tkid only in
                    // the 7 and 8 forms. The unset one stays null and appendValue skips it.
                    switch(args.length) {
                        case 4: // method(String, PIID, Serializable, EngineContext)
                            appendValue(wad.getMetadata(), KEY_PROCESSNAME, args[0]);
                            piid = args[1];
                            serializable = args[2];
                            context = args[3];
                            break;
                        case 5: // method(String, String, PIID, Serializable, EngineContext)
                            // Name parts are joined with "--": arguments "A" and "B" give "A--B".
                            appendValue(wad.getMetadata(), KEY_PROCESSNAME, args[0] + "--" + args[1]);
                            piid = args[2];
                            serializable = args[3];
                            context = args[4];
                            break;
                        case 7: // method(String, String, QName, String, TKIID, Serializable, EngineContext)
                            // args[2] is a QName and enters the joined name through its string
                            // form.
                            appendValue(wad.getMetadata(), KEY_PROCESSNAME, args[0] + "--" + args[1] + "--" + args[2] + "--" + args[3]);
                            tkid = args[4];
                            serializable = args[5];
                            context = args[6];
                            break;
                        case 8: // method(String, String, String, QName, String, TKIID, Serializable, EngineContext)
                            appendValue(wad.getMetadata(), KEY_PROCESSNAME, args[0]);
                            appendValue(wad.getMetadata(), KEY_PROCESSTIME, args[1]);
                            appendValue(wad.getMetadata(), KEY_PROCESSINSTANCENAME, args[2]);
                            appendValue(wad.getMetadata(), KEY_PROCESSURL, args[4]);
                            appendValue(wad.getMetadata(), KEY_ACTIVITYNAME, args[5]);
                            tkid = args[5];
                            serializable = args[6];
                            context = args[7];
                            break;
                    }

                    appendValue(wad.getMetadata(), KEY_PIID, piid);
                    appendValue(wad.getMetadata(), KEY_TKID, tkid);
                    if (context != null) appendEngineContext(wad.getMetadata(), context);
                    // The input is stored as text rendered by objectToString. SDO data therefore
                    // shows as properties, while other Serializable values also carry a Base64
                    // copy.
                    if (serializable != null) wad.getInputs().put("Input", objectToString(serializable));
                } catch(Exception e) {
                    Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                }

            } // else we're not interested
        }

        // Engine incoming message
        if ("com.ibm.bpe.engine.BpelEngine".equals(spec) && "onMessage".equals(method)) {
            // Unlike createAndStartProcessInstance, here initWps is checked before the push. The
            // postProcess branch for onMessage makes the same check before its pop.
            if (args.length == 2) { // method(EngineMessage message, EngineContext context)
                if (!initWps()) return false;
                WebspherePSActivityInfo wad = pushActivityData(frame, "Process");
                try {
                    Object engine = src;
                    Object message = args[0];
                    Object context = args[1];
                    // The Tom comes from the engine and is passed on so that appendMessage can
                    // call the message getters that take a Tom argument. getTom is a required
                    // lookup in initWps, so the handle is set here.
                    Object tom = method_BpelEngine_getTom.invoke(engine, emptyObjectArray);
                    if (message != null) {
                        // input=true files this as the message the process received, not one it
                        // produced.
                        appendMessage(wad, message, tom, true);
                    }
                    if (context != null) {
                        appendEngineContext(wad.getMetadata(), context);
                    }
                } catch(Exception e) {
                    Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                }
            }
        }

        // Transform work
        if ("com.ibm.bpe.engine.BpelEngine".equals(spec) && "processInternalMessages".equals(method)) {
            // There are no arguments to read. The pushed Process record starts empty and is filled
            // by nested calls, such as EngineMessage constructors and variable access, that add to
            // the current record.
            if (args.length == 0) { // method(none)
                if (!initWps()) return false;
                pushActivityData(frame, "Process");
            }
        }

        // Activity activation
        if ("com.ibm.bpe.engine.BpelEngineMessage".equals(spec) && "execute".equals(method)) {
            // There is no arity check. The only execute overload registered takes one
            // EngineNavigationContext, and the message being executed is the receiver, src.
            if (!initWps()) return false;
            WebspherePSActivityInfo wad = pushActivityData(frame, "Activity");
            try {
                Object message = src;
                Object enc = args[0];
                // Both the context and the Tom come from the navigation context, whereas onMessage
                // asks the engine for the Tom.
                Object context = method_EngineNavigationContext_getContext.invoke(enc, emptyObjectArray);
                Object tom = method_EngineNavigationContext_getTom.invoke(enc, emptyObjectArray);
                if (message != null) {
                    appendMessage(wad, message, tom, true);
                }
                if (context != null) {
                    appendEngineContext(wad.getMetadata(), context);
                }
            } catch(Exception e) {
                Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
            }
        }

        // Activity processing
        if ("com.ibm.bpe.engine.BpelActivityKind".equals(spec) && "doActivate".equals(method)) {
            if (args.length == 2) {
                if (!initWps()) return false;
                // When doActivate runs inside a Process or Activity record, it adds to that
                // record.
                WebspherePSActivityInfo wad = getActivityData();
                // With no record, or when the current record is itself an Activate record, a new
                // Activate record is pushed, so nested activations each get their own. postProcess
                // pops only when it finds an Activate record on top.
                if (wad == null || "Activate".equals(wad.getType())) {
                    Log.getLogger().debug("WPS activity activated outside of a known activity or process.");
                    wad = pushActivityData(frame, "Activate");
                }
                try {
                    Object aib = args[0];
                    Object enc = args[1];
                    // clazz is the class declaring the intercepted doActivate, which identifies
                    // the activity kind. A later kind() call may overwrite this key with the class
                    // name of the object it returns.
                    wad.getMetadata().put(KEY_ACTIVITYTYPE, clazz);
                    appendGetter(wad.getMetadata(), KEY_AIID, method_ActivityInstanceB_getAIID, aib, emptyObjectArray);
                    Object context = method_EngineNavigationContext_getContext.invoke(enc, emptyObjectArray);
                    if (context != null) appendEngineContext(wad.getMetadata(), context);
                } catch(Exception e) {
                    Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                }
            }
        }

        // Send message to any queue
        if ("com.ibm.wsspi.sib.core.ProducerSession".equals(spec) && "send".equals(method)) {
            if (args.length == 2) { // method(SIBusMessage message, SITransaction tran);
                // The bus message in args[0] is traced only when getJmsWrapper finds a JMS view of
                // it. JMSInterceptor then does the send bookkeeping on this frame.
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    JMSInterceptor.preProcessJmsSend(frame, wrapper);
                }
                return false;
            }
        }

        // Receive message from any queue
        if ("com.ibm.wsspi.sca.async.bean.impl.ServiceSIBusMessageBean".equals(clazz) && "onMessage".equals(method)) {
            // ServiceSIBusMessageBean is matched on clazz, the class declaring the intercepted
            // method, while the two listener checks below match on spec. Both of the bean's
            // onMessage overloads, with 3 and 4 arguments, carry the bus message first. The
            // branches form an if/else chain, so a call that matches the bean test is not also
            // handled as a listener.
            if (args.length == 3 || args.length == 4) { // method(SIBusMessage sibMessage, AbstractConsumerSession sibConsumerSession, SITransaction sibTran);
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    ((JMSInterceptor) TransactionDispatcher.getInterceptor(JMSInterceptor.class.getName())).preProcessJmsOnMessage(frame, wrapper, src);
                }
                return false;
            }
        } else if ("com.ibm.wsspi.sca.async.bean.ServiceSibRaMessageListener".equals(spec) && "onMessage".equals(method)) {
            if (args.length == 4) {
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    ((JMSInterceptor) TransactionDispatcher.getInterceptor(JMSInterceptor.class.getName())).preProcessJmsOnMessage(frame, wrapper, src);
                }
                return false;
            }
        } else if ("com.ibm.wsspi.sib.ra.SibRaMessageListener".equals(spec) && "onMessage".equals(method)) {
            // The listener's bus message is also its first argument. The same wrapper lookup
            // decides whether the JMS interceptor sees this receive.
            if (args.length == 3) { // method(SIBusMessage msg, AbstractConsumerSession consumerSession, SITransaction tran);
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    ((JMSInterceptor) TransactionDispatcher.getInterceptor(JMSInterceptor.class.getName())).preProcessJmsOnMessage(frame, wrapper, src);
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Runs after an intercepted method, with ret holding its result. Branches that close a record
     * pushed by preProcess pop it, write it to the frame and return false, or return true when no
     * record was found. Branches that only add to the current record (variable access, kind
     * lookups, EngineMessage constructors) leave the record on the stack and return true when they
     * reach their end, as does the instantiateMessage mapping. The bus branches finish the JMS
     * tracing started in preProcess.
     */
    @Override
    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        Object piid;

        if ("com.ibm.bpe.engine.BpelEngine".equals(spec) && "createAndStartProcessInstance".equals(method)) {
            if (args.length == 4 || args.length == 5 || args.length == 7 || args.length == 8) {
                // No initWps call is needed, because closing the record uses only the record
                // itself.
                WebspherePSActivityInfo wad = popActivityData();
                if (wad != null) {
                    wad.writeToFrame(frame);
                    return false;
                }
                return true;
            }
        } else if ("com.ibm.bpe.engine.BpelEngine".equals(spec) && "onMessage".equals(method)) {
            if (args.length == 2) { // method(EngineMessage message, EngineContext context)
                if (!initWps()) return false;
                WebspherePSActivityInfo wad = popActivityData();
                if (wad != null) {
                    try {
                        Object result = ret;
                        Object engine = src;
                        // appendResult records the result's ids and files any engine messages it
                        // returns as outputs, using the same Tom as on the way in.
                        Object tom = method_BpelEngine_getTom.invoke(engine, emptyObjectArray);
                        if (result != null) {
                            appendResult(wad, result, tom);
                            // When the result carries an output message wrapper, the toString of
                            // the wrapped object becomes the frame's response. A null wrapper or a
                            // null wrapped object leaves the response unset.
                            Object om = method_EngineResult_getOutputMessage.invoke(result, emptyObjectArray);
                            if (om != null) {
                                Object output = method_ClientObjectWrapper_getObject.invoke(om, emptyObjectArray);
                                if (output != null) {
                                    frame.setResponse(output.toString());
                                }
                            }
                        }
                    } catch(Exception e) {
                        Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                    }
                    // The record is written even when reading the result failed, so the metadata
                    // gathered on the way in is not lost.
                    wad.writeToFrame(frame);
                    return false;
                } else {
                    return true;
                }
            }
        } else if ("com.ibm.bpe.engine.BpelEngine".equals(spec) && "processInternalMessages".equals(method)) {
            if (args.length == 0) { // method(none)
                if (!initWps()) return false;
                // Closes the Process record pushed for processInternalMessages, which by now holds
                // whatever the nested calls added.
                WebspherePSActivityInfo wad = popActivityData();
                if (wad != null) {
                    wad.writeToFrame(frame);
                    return false;
                } else {
                    return true;
                }
            }
        } else if ("com.ibm.bpe.engine.BpelEngineMessage".equals(spec) && "execute".equals(method)) {
            // Closes the Activity record pushed by preProcess for execute.
            WebspherePSActivityInfo wad = popActivityData();
            if (wad != null) {
                wad.writeToFrame(frame);
                return false;
            } else {
                return true;
            }
        } else if ("com.ibm.bpe.engine.BpelActivityKind".equals(spec) && "doActivate".equals(method)) {
            if (args.length == 2) {
                WebspherePSActivityInfo wad = getActivityData();
                // Only an Activate record on top was pushed by preProcess for this call. Otherwise
                // the data went into an enclosing record, which stays open, and only the frame's
                // category is set.
                if (wad == null || !"Activate".equals(wad.getType())) {
                    frame.setCategory(TransactionFrame.CATEGORY_WPS);
                } else {
                    popActivityData();
                    wad.writeToFrame(frame);
                    return false;
                }
                return false;
            }
        } else if ("com.ibm.wsspi.sib.core.ProducerSession".equals(spec) && "send".equals(method)) {
            if (args.length == 2) { // method(SIBusMessage message, SITransaction tran);
                // Finishes the send traced in preProcess by looking the wrapper up again from the
                // same bus message object.
                JmsMessage jmsMessage = getJmsWrapper(args[0]);
                if (jmsMessage != null) {
                    ((JMSInterceptor) TransactionDispatcher.getInterceptor(JMSInterceptor.class.getName())).postProcessJmsSend(frame, jmsMessage, src, null, null, null, null);
                }
                return false;
            }
        } else if ("com.ibm.wsspi.sca.async.bean.impl.ServiceSIBusMessageBean".equals(clazz) && "onMessage".equals(method)) {
            if (args.length == 3 || args.length == 4) { // method(SIBusMessage sibMessage, AbstractConsumerSession sibConsumerSession, SITransaction sibTran);
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    JMSInterceptor.postProcessJmsOnMessage(frame, wrapper, src);
                }
                return false;
            }
        } else if ("com.ibm.wsspi.sca.async.bean.ServiceSibRaMessageListener".equals(spec) && "onMessage".equals(method)) {
            if (args.length == 4) {
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    JMSInterceptor.postProcessJmsOnMessage(frame, wrapper, src);
                }
                return false;
            }
        } else if ("com.ibm.wsspi.sib.ra.SibRaMessageListener".equals(spec) && "onMessage".equals(method)) {
            if (args.length == 3) { // method(SIBusMessage msg, AbstractConsumerSession consumerSession, SITransaction tran);
                JmsMessage wrapper = getJmsWrapper(args[0]);
                if (wrapper != null) {
                    JMSInterceptor.postProcessJmsOnMessage(frame, wrapper, src);
                }
                return false;
            }
        } else if ("com.ibm.bpe.engine.BpelVariableHandler".equals(spec) && "getVariableData".equals(method)) {
            // ret is the value the process read, so it is recorded as an input of the current
            // activity. Outside a record nothing is recorded and the call returns true.
            if (args.length == 6 || args.length == 7 || args.length == 8) {
                if (!initWps()) return false;
                WebspherePSActivityInfo wad = getActivityData();
                if (wad == null) {
                    Log.getLogger().debug("WPS variables were accessed outside of a known activity or process");
                    return true;
                }
                try {
                    piid = args[0];
                    appendValue(wad.getMetadata(), KEY_PIID, piid);
                    if (args.length == 6) { // method(PIID, ActivityInstanceB, String, Tom, boolean, boolean)
                        Object aib = args[1];
                        String name = (String)args[2];
                        appendGetter(wad.getMetadata(), KEY_AIID, method_ActivityInstanceB_getAIID, aib, emptyObjectArray);
                        // In the name-based form the value is keyed by the variable name. The
                        // id-based form below has no name and uses "Input".
                        if (ret != null) wad.getInputs().put(name, objectToString(ret));
                    } else { // method(PIID, EHIID, FEIID, ATID, VTID, CTID, Tom [, boolean])
                        Object ehiid = args[1];
                        Object feiid = args[2];
                        Object atid = args[3];
                        Object vtid = args[4];
                        Object ctid = args[5];
                        appendValue(wad.getMetadata(), KEY_EHIID, ehiid);
                        appendValue(wad.getMetadata(), KEY_FEIID, feiid);
                        appendValue(wad.getMetadata(), KEY_ATID, atid);
                        appendValue(wad.getMetadata(), KEY_VTID, vtid);
                        appendValue(wad.getMetadata(), KEY_CTID, ctid);
                        if (ret != null) wad.getInputs().put("Input", objectToString(ret));
                    }
                } catch(Exception e) {
                    Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                }
                return true;
            }
        } else if ("com.ibm.bpe.engine.BpelVariableHandler".equals(spec) && "setVariableData".equals(method)) {
            // Handles the 8 and 9 argument setVariableData overloads; the data being set is
            // recorded as an output of the current activity.
            if (args.length == 9 || args.length == 8) {
                if (!initWps()) return false;
                WebspherePSActivityInfo wad = getActivityData();
                if (wad == null) {
                    Log.getLogger().debug("WPS variables were set outside of a known activity or process");
                    return true;
                }
                try {
                    piid = args[0];
                    Object ehiid = args[1];
                    Object feiid = args[2];
                    appendValue(wad.getMetadata(), KEY_PIID, piid);
                    appendValue(wad.getMetadata(), KEY_EHIID, ehiid);
                    appendValue(wad.getMetadata(), KEY_FEIID, feiid);

                    // Two signatures have 8 arguments. In the template form args[4] is the
                    // variable name, a String, while in the id form without the flag it is a VTID,
                    // so the instanceof test separates them. Example: (PIID, EHIID, FEIID, OID,
                    // VTID, CTID, value, context) fails the test and takes the id branch.
                    if (args.length == 8 && args[4] instanceof String) { // method(PIID, EHIID, FEIID, ActivityTemplateB, String, Serializable, boolean, EngineNavigationContext)
                        Object atb = args[3];
                        String name = (String)args[4];
                        Object serializable = args[5];
                        appendGetter(wad.getMetadata(), KEY_ACTIVITYNAME, method_ActivityTemplateB_getName, atb, emptyObjectArray);
                        appendGetter(wad.getMetadata(), KEY_ATID, method_ActivityTemplateB_getATID, atb, emptyObjectArray);
                        // The output is keyed by the variable name, or by "Output" when only ids
                        // are known.
                        if (serializable != null) wad.getOutputs().put(name, objectToString(serializable));
                    } else { // method(PIID, EHIID, FEIID, OID, VTID, CTID, Serializable, [boolean,] EngineNavigationContext)
                        Object oid = args[3];
                        Object vtid = args[4];
                        Object ctid = args[5];
                        Object serializable = args[6];
                        appendValue(wad.getMetadata(), KEY_OID, oid);
                        appendValue(wad.getMetadata(), KEY_VTID, vtid);
                        appendValue(wad.getMetadata(), KEY_CTID, ctid);
                        if (serializable != null) wad.getOutputs().put("Output", objectToString(serializable));
                    }

                    // Every setVariableData overload ends with the EngineNavigationContext, with 8
                    // or 9 arguments, so the last element is used instead of a fixed index.
                    Object enc = args[args.length-1];
                    Object context = method_EngineNavigationContext_getContext.invoke(enc, emptyObjectArray);
                    if (context != null) {
                        appendEngineContext(wad.getMetadata(), context);
                    }
                } catch(Exception e) {
                    Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                }
                return true;
            }
        } else if ("com.ibm.bpe.engine.BpelActivityKind".equals(spec) && "kind".equals(method)) {
            // kind(int) returns the kind object for a numeric code, and both the code and the
            // returned object feed the current record.
            if (args.length == 1) { // method(int kind)
                if (!initWps()) return false;
                WebspherePSActivityInfo wad = getActivityData();
                if (wad == null) {
                    Log.getLogger().debug("WPS activity kind accessed outside of a known activity or process.  Ignoring.");
                    return true;
                }
                try {
                    Object kindInt = args[0];
                    Object kind = ret;
                    // The runtime class name replaces any ActivityType set by doActivate, and the
                    // boxed code is stored as text; a code of 5 becomes "5".
                    if (kind != null) wad.getMetadata().put(KEY_ACTIVITYTYPE, kind.getClass().getName());
                    if (kindInt != null) wad.getMetadata().put(KEY_ACTIVITYTYPEINT, kindInt.toString());
                } catch(Exception e) {
                    Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
                }
                return true;
            }
        } else if ("com.ibm.bpe.engine.EngineMessage".equals(spec) && "<init>".equals(method)) {
            // block returns false only for the outer constructor declared by the object's own
            // class. This runs after that constructor finished, so the getters read a constructed
            // message.
            WebspherePSActivityInfo wad = getActivityData();
            // Without a current record there is nowhere to put the message, so initWps is not even
            // tried.
            if (wad == null) return true;
            if (!initWps()) return false;
            try {
                // No Tom is available here, so appendMessage skips the getters that need one.
                // input=false files the message as one the activity produced.
                appendMessage(wad, src, null, false);
            } catch(Exception e) {
                Log.getLogger().error("Error in WPS interceptor: " + e.getMessage(), e);
            }
            return true;
        } else if ("com.ibm.ws.sib.api.jms.impl.JmsMessageImpl".equals(spec) && "instantiateMessage".equals(method)) {
            // src is the JMS message object and ret is the internal message it just created.
            // Wrapping src with Message.getInstance lets getJmsWrapper return it when the internal
            // message later passes through send or onMessage.
            synchronized(jsToJmsMessageMap) {
                jsToJmsMessageMap.put(ret, Message.getInstance(src));
            }

            if (Log.getLogger().isDebugEnabled()) {
                Log.getLogger().debug("Mapped internal message " + ret.getClass() + "@" + System.identityHashCode(ret) + " to JMS message " + src.getClass() + "@" + System.identityHashCode(src));
            }

            return true;
        }

        return false;
    }

    /**
     * Records the engine result under a nested "Result" map and files each EngineMessage it
     * returns as an output message. Elements of other types are skipped.
     */
    private void appendResult(WebspherePSActivityInfo wad, Object result, Object tom) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Map resultMap = getMap(wad.getMetadata(), "Result");
        appendGetter(resultMap, "ProcessInstanceID", method_EngineResult_getPiid, result, emptyObjectArray);
        appendGetter(resultMap, "ReplyActivityTemplateID", method_EngineResult_getReplyAtid, result, emptyObjectArray);
        // getMessages is an optional method, and no messages are appended when it is absent. The
        // result is also expected to be a non-null List here. A failure of the call throws to the
        // caller's catch block, which logs it.
        if (method_EngineResult_getMessages == null) return;
        List messages = (List)method_EngineResult_getMessages.invoke(result, emptyObjectArray);
        Iterator iter = messages.iterator();
        while(iter.hasNext()) {
            Object rmessage = iter.next();
            if (class_EngineMessage.isAssignableFrom(rmessage.getClass())) {
                appendMessage(wad, rmessage, tom, false);
            }
        }
    }

    /**
     * Adds the principal and correlation id at the top level of map, then the family process
     * context's fields. getFamilyProcessContext is a required lookup in initWps, so it is invoked
     * directly. A null family context adds nothing more.
     */
    private void appendEngineContext(Map map, Object context) throws IllegalAccessException, InvocationTargetException {
        appendGetter(map, "Principal", method_EngineContext_getPrincipal, context, emptyObjectArray);
        appendGetter(map, "CorrelationId", method_EngineContext_getCorrelationId, context, emptyObjectArray);
        Object fpc = method_EngineContext_getFamilyProcessContext.invoke(context, emptyObjectArray);
        if (fpc != null) appendFamilyProcessContext(map, fpc);
    }

    /**
     * Splits the family context into three parts: the target template name at the top level, the
     * parent activity's ids under "Parent", and the top-level process ids under "Root". Example:
     * metadata ends up with Root holding ProcessInstanceID and ProcessTemplateID, each key present
     * only if its getter returned non-null.
     */
    private void appendFamilyProcessContext(Map map, Object fpc) {
        appendGetter(map, KEY_TARGETPROCESSTEMPLATENAME, method_FamilyProcessContext_getTargetProcessTemplateName, fpc, emptyObjectArray);
        // getMap reuses an existing "Parent" map, so a second context on the same record
        // overwrites matching keys instead of adding a new map.
        Map parentMap = getMap(map, "Parent");
        appendGetter(parentMap, KEY_AIID, method_FamilyProcessContext_getParentAIID, fpc, emptyObjectArray);
        appendGetter(parentMap, KEY_ATID, method_FamilyProcessContext_getParentATID, fpc, emptyObjectArray);
        appendGetter(parentMap, KEY_EHIID, method_FamilyProcessContext_getParentEHIID, fpc, emptyObjectArray);
        appendGetter(parentMap, KEY_FEIID, method_FamilyProcessContext_getParentFEIID, fpc, emptyObjectArray);
        appendGetter(parentMap, KEY_PIID, method_FamilyProcessContext_getParentPIID, fpc, emptyObjectArray);

        Map rootMap = getMap(map, "Root");
        appendGetter(rootMap, KEY_PIID, method_FamilyProcessContext_getTopLevelPIID, fpc, emptyObjectArray);
        appendGetter(rootMap, KEY_PTID, method_FamilyProcessContext_getTopLevelPTID, fpc, emptyObjectArray);
    }

    /**
     * Builds one ordered map per engine message and registers it on the record as input or output.
     * Type and identity hash are always put in the map, and the PIID is added when its getter
     * exists; the other fields depend on which engine message subclasses the object belongs to.
     * Only BpelEngineMessage instances reach addMessageMap; for any other message the map is built
     * and dropped. Container messages are expanded recursively.
     */
    private void appendMessage(WebspherePSActivityInfo wad, Object message, Object tom, boolean input) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        LinkedHashMap map = new LinkedHashMap();

        Class messageClass = message.getClass();

        map.put(KEY_MESSAGETYPE, messageClass.getName());
        // The identity hash distinguishes separate message objects of the same type within one
        // record.
        map.put(KEY_MESSAGEIDENTITYHASHCODE, System.identityHashCode(message));
        appendGetter(map, KEY_PIID, method_EngineMessage_getPIID, message, emptyObjectArray);

        // Each subtype test starts with a null check because the class may not have been found. A
        // missing class means that subtype's fields are not recorded.
        if (class_BpelEngineMessage != null && class_BpelEngineMessage.isAssignableFrom(messageClass)) {
            appendGetter(map, KEY_ID, method_BpelEngineMessage_getId, message, emptyObjectArray);
            appendGetter(map, KEY_SIID, method_BpelEngineMessage_getSiid, message, emptyObjectArray);

            if (class_BpelContinueLinkMessage2 != null && class_BpelContinueLinkMessage2.isAssignableFrom(messageClass)) {
                appendGetter(map, KEY_ATID, method_BpelContinueLinkMessage2_getTargetATID, message, emptyObjectArray);
            }

            // tom is null for messages recorded from constructors. These getters all take the Tom
            // as their argument, so they are skipped there.
            if (tom != null) {
                Object[] tomArray = new Object[] { tom };
                appendGetter(map, KEY_APPLICATIONNAME, method_BpelEngineMessage_getApplicationName, message, tomArray);
                appendGetter(map, KEY_PROCESSNAME, method_BpelEngineMessage_getProcessName, message, tomArray);
                appendGetter(map, KEY_ENTITYBEANJNDINAME, method_BpelEngineMessage_getEntityBeanJNDIName, message, tomArray);

                if (class_BpelMicroflowCompensationCompletedEngineMessage != null && class_BpelMicroflowCompensationCompletedEngineMessage.isAssignableFrom(messageClass)) {
                    appendGetter(map, KEY_AIID, method_BpelMicroflowCompensationCompletedEngineMessage_getAIID, message, tomArray);
                }
                if (class_BpelOnAlarmEngineMessage != null && class_BpelOnAlarmEngineMessage.isAssignableFrom(messageClass)) {
                    appendGetter(map, KEY_AIID, method_BpelOnAlarmEngineMessage_getAIID, message, tomArray);
                }
                if (class_BpelSubProcessTerminatedFromActivityEngineMessage != null && class_BpelSubProcessTerminatedFromActivityEngineMessage.isAssignableFrom(messageClass)) {
                    appendGetter(map, KEY_AIID, method_BpelSubProcessTerminatedFromActivityEngineMessage_getAIID, message, tomArray);
                }
            }

            // The container's own map is added before the recursion into its contents below.
            wad.addMessageMap(message, map, input);

            // A container holds a first message and a list of remaining ones. Each is passed
            // through appendMessage with the same Tom and direction, so containers nested in
            // containers are expanded too. A missing or failing getter gives null, and that part
            // is skipped.
            if (class_BpelMessageContainerEngineMessage != null && class_BpelMessageContainerEngineMessage.isAssignableFrom(messageClass)) {
                Object firstMessage = runGetter(method_BpelMessageContainerEngineMessage_getFirstMessage, message, emptyObjectArray);
                if (firstMessage != null) {
                    appendMessage(wad, firstMessage, tom, input);
                }
                List remainingMessages = (List)runGetter(method_BpelMessageContainerEngineMessage_getRemainingMessages, message, emptyObjectArray);
                if (remainingMessages != null) {
                    Iterator iter = remainingMessages.iterator();
                    while(iter.hasNext()) {
                        Object remainingMessage = iter.next();
                        appendMessage(wad, remainingMessage, tom, input);
                    }
                }
            }
        }
    }

    /**
     * Combines runGetter and appendValue: a missing getter, a missing object, a failing call or a
     * null result all leave the map unchanged.
     */
    private static void appendGetter(Map map, String tag, Method method, Object object, Object[] args) {
        appendValue(map, tag, runGetter(method, object, args));
    }

    /**
     * Exceptions from the call, including those the target throws, are logged as warnings and
     * turned into null. One failing getter therefore does not stop the rest of a record from being
     * filled.
     */
    private static Object runGetter(Method method, Object object, Object[] args) {
        if (method == null || object == null) return null;
        try {
            return method.invoke(object, args);
        } catch(Exception e) {
            Log.getLogger().warn("Unable to call " + method.getName() + " on " + object.getClass() + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Stores value as a string under tag, replacing any earlier value for that tag. null is
     * skipped rather than stored, and a value whose toString throws is logged and skipped.
     */
    private static void appendValue(Map map, String tag, Object value) {
        if (value == null) return;
        if (!(value instanceof String)) {
            try {
                value = value.toString();
            } catch(Exception e) {
                Log.getLogger().warn("Unable to toString() on " + value.getClass() + ": " + e.getMessage());
                return;
            }
        }
        map.put(tag, value);
    }

    /**
     * Returns the nested map under key, creating an empty ordered map on first use. The value
     * under key must be a Map or absent, otherwise the cast fails.
     */
    private static Map getMap(Map map, String key) {
        Map map2 = (Map)map.get(key);
        if (map2 == null) {
            map2 = new LinkedHashMap(2);
            map.put(key, map2);
        }
        return map2;
    }

    /**
     * Renders a value as XML-style text for inputs and outputs. SDO objects become properties, and
     * strings and boxed primitives go in a tag named after their type. Other Serializable objects
     * get their class, toString and the Base64 of their Java serialization, and anything else gets
     * class and toString. The argument must not be null, and each caller checks for that first.
     */
    public static String objectToString(Object object) {
        StringBuffer buffer = new StringBuffer();
        appendObject(buffer, object);
        return buffer.toString();
    }

    /**
     * The SDO checks come first because an SDO object may also be Serializable. If SDO rendering
     * fails, the method falls through to the ordinary branches.
     */
    private static void appendObject(StringBuffer buffer, Object object) {
        if (class_sdo_DataObject != null && class_sdo_DataObject.isAssignableFrom(object.getClass())) {
            if (appendSdoDataObject(buffer, object)) return;
        }
        if (class_sdo_Sequence != null && class_sdo_Sequence.isAssignableFrom(object.getClass())) {
            if (appendSdoSequence(buffer, object)) return;
        }
        if (object instanceof String) {
            buffer.append("<String>").append((String)object).append("</String>");
        } else if (object.getClass().isPrimitive() || object instanceof Number || object instanceof Character || object instanceof Boolean) {
            String sn = object.getClass().getSimpleName();
            buffer.append("<").append(sn).append(">").append(object).append("</").append(sn).append(">");
        } else if (object instanceof Serializable) {
            appendSerializable(buffer, object);
        } else { // handle specially
            buffer.append("<Object>");
            buffer.append("<Class>").append(object.getClass().getName()).append("</Class>");
            buffer.append("<ToString>").append(object.toString()).append("</ToString>");
            buffer.append("</Object>");
        }
    }

    /**
     * Writes the class and toString first, then the Base64 of the object's Java serialization. If
     * writeObject throws an IOException, for example because a field cannot be serialized, the
     * error is logged and the element is closed without a Base64 part.
     */
    private static void appendSerializable(StringBuffer buffer, Object serializable) {
        buffer.append("<Serializable>");
        buffer.append("<Class>").append(serializable.getClass().getName()).append("</Class>");
        buffer.append("<ToString>").append(serializable.toString()).append("</ToString>");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(baos);
            oout.writeObject(serializable);
            oout.close();
            String base64 = Base64.encode(baos.toByteArray());
            buffer.append("<Base64>").append(base64).append("</Base64>");
        } catch(IOException e) {
            Log.getLogger().error("Unable to serialize " + serializable.getClass() + ": " + e.getMessage(), e);
        }
        buffer.append("</Serializable>");
    }

    /**
     * Renders each instance property as its name, its type name and its recursively rendered
     * value, leaving out Value when the property's value is null. Output goes to a separate buffer
     * that is appended only on success, so a failure halfway adds nothing and the caller falls
     * back to the ordinary rendering.
     */
    private static boolean appendSdoDataObject(StringBuffer buffer, Object sdo) {
        try {
            StringBuffer buffer2 = new StringBuffer();
            buffer2.append("<SdoDataObject>");
            List list = (List)method_sdo_DataObject_getInstanceProperties.invoke(sdo, emptyObjectArray);
            Iterator iter = list.iterator();
            while(iter.hasNext()) {
                Object p = iter.next();
                String name = (String)method_sdo_Property_getName.invoke(p, emptyObjectArray);
                Object type = method_sdo_Property_getType.invoke(p, emptyObjectArray);
                // A property type is shown by its SDO type name when it is an SDO Type. Otherwise
                // its toString is appended, or "null" when it is null.
                if (type != null && class_sdo_Type != null && class_sdo_Type.isAssignableFrom(type.getClass())) {
                    type = method_sdo_Type_getName.invoke(type, emptyObjectArray);
                }
                Object value = method_sdo_DataObject_get.invoke(sdo, new Object[] { p });
                buffer2.append("<Property>").append("<Name>").append(name).append("</Name>").append("<Type>").append(type).append("</Type>");
                if (value != null) {
                    buffer2.append("<Value>");
                    appendObject(buffer2, value);
                    buffer2.append("</Value>");
                }
                buffer2.append("</Property>");
            }
            buffer2.append("</SdoDataObject>");
            buffer.append(buffer2.toString());
            return true;
        } catch(Exception e) {
            Log.getLogger().error("Error inspecting Sdo DataObject: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Renders a sequence entry by entry, by index from 0 to size-1. Entries without a property
     * still get a Property element holding only the value. It uses the same separate buffer and
     * fallback as appendSdoDataObject.
     */
    private static boolean appendSdoSequence(StringBuffer buffer, Object seq) {
        try {
            StringBuffer buffer2 = new StringBuffer();
            buffer2.append("<SdoSequence>");
            // A null or zero size yields an empty <SdoSequence></SdoSequence>.
            Integer size = (Integer)method_sdo_Sequence_size.invoke(seq, emptyObjectArray);
            if (size != null && size > 0) {
                for(int i = 0; i < size; i++) {
                    buffer2.append("<Property>");
                    Object[] args = new Object[] { Integer.valueOf(i) };
                    Object p = method_sdo_Sequence_getProperty.invoke(seq, args);
                    Object value = method_sdo_Sequence_getValue.invoke(seq, args);
                    if (p != null) {
                        String name = (String)method_sdo_Property_getName.invoke(p, emptyObjectArray);
                        Object type = method_sdo_Property_getType.invoke(p, emptyObjectArray);
                        if (type != null && class_sdo_Type != null && class_sdo_Type.isAssignableFrom(type.getClass())) {
                            type = method_sdo_Type_getName.invoke(type, emptyObjectArray);
                        }
                        buffer2.append("<Name>").append(name).append("</Name>").append("<Type>").append(type).append("</Type>");
                    }
                    if (value != null) {
                        buffer2.append("<Value>");
                        appendObject(buffer2, value);
                        buffer2.append("</Value>");
                    }
                    buffer2.append("</Property>");
                }
            }
            buffer2.append("</SdoSequence>");
            buffer.append(buffer2.toString());
            return true;
        } catch(Exception e) {
            Log.getLogger().error("Error inspecting Sdo Sequence: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Resolves the engine and SDO classes and methods once and caches them in static fields; it is
     * synchronized so only one thread does the lookup. class_BpelEngine is the done flag: it is
     * assigned first, and on any exception it is reset to null and false is returned, so the next
     * call retries from the start. The other fields keep whatever was assigned before the failure.
     */
    public static synchronized boolean initWps() {
        if (class_BpelEngine == null) {
            try {
                class_BpelEngine = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelEngine");
                class_Tom = Agent.getInstance().findClass("com.ibm.bpe.database.Tom");
                class_EngineMessage = Agent.getInstance().findClass("com.ibm.bpe.engine.EngineMessage");
                class_BpelEngineMessage = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelEngineMessage");
                class_BpelContinueLinkMessage2 = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelContinueLinkMessage2");
                class_BpelMicroflowCompensationCompletedEngineMessage = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelMicroflowCompensationCompletedEngineMessage");
                class_BpelOnAlarmEngineMessage = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelOnAlarmEngineMessage");
                class_BpelSubProcessTerminatedFromActivityEngineMessage = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelSubProcessTerminatedFromActivityEngineMessage");
                class_BpelMessageContainerEngineMessage = Agent.getInstance().findClass("com.ibm.bpe.engine.BpelMessageContainerEngineMessage");
                class_EngineContext = Agent.getInstance().findClass("com.ibm.bpe.engine.EngineContext");
                class_EngineNavigationContext = Agent.getInstance().findClass("com.ibm.bpe.engine.EngineNavigationContext");
                class_FamilyProcessContext = Agent.getInstance().findClass("com.ibm.bpe.engine.FamilyProcessContext");
                class_EngineResult = Agent.getInstance().findClass("com.ibm.bpe.engine.EngineResult");
                class_ClientObjectWrapper = Agent.getInstance().findClass("com.ibm.bpe.api.ClientObjectWrapper");
                class_ActivityInstanceB = Agent.getInstance().findClass("com.ibm.bpe.database.ActivityInstanceB");
                class_ActivityTemplateB = Agent.getInstance().findClass("com.ibm.bpe.database.ActivityTemplateB");

                //Service Data Objects (SDO)
                class_sdo_DataObject = Agent.getInstance().findClass("commonj.sdo.DataObject");
                class_sdo_Sequence = Agent.getInstance().findClass("commonj.sdo.Sequence");
                class_sdo_Property = Agent.getInstance().findClass("commonj.sdo.Property");
                class_sdo_Type = Agent.getInstance().findClass("commonj.sdo.Type");

                // tomClassArray is the parameter list of the getters that take a Tom.
                Class[] emptyClassArray = new Class[0];
                Class[] tomClassArray = new Class[] { class_Tom };

                // getTom is looked up with getMethod directly, so if it is absent
                // NoSuchMethodException fails the whole initialization, unlike the optional
                // lookups.
                method_BpelEngine_getTom = class_BpelEngine.getMethod("getTom", emptyClassArray);
                method_EngineResult_getOutputMessage = getOptionalMethod(class_EngineResult, "getOutputMessage", emptyClassArray);
                method_ClientObjectWrapper_getObject = getOptionalMethod(class_ClientObjectWrapper, "getObject", emptyClassArray);
                method_EngineResult_getPiid = getOptionalMethod(class_EngineResult, "getPiid", emptyClassArray);
                method_EngineResult_getReplyAtid = getOptionalMethod(class_EngineResult, "getReplyAtid", emptyClassArray);
                method_EngineResult_getMessages = getOptionalMethod(class_EngineResult, "getMessages", emptyClassArray);
                method_ActivityInstanceB_getAIID = getOptionalMethod(class_ActivityInstanceB, "getAIID", emptyClassArray);
                method_ActivityTemplateB_getATID = getOptionalMethod(class_ActivityTemplateB, "getATID", emptyClassArray);
                method_ActivityTemplateB_getName = getOptionalMethod(class_ActivityTemplateB, "getName", emptyClassArray);

                method_sdo_DataObject_getInstanceProperties = getOptionalMethod(class_sdo_DataObject, "getInstanceProperties", emptyClassArray);
                method_sdo_DataObject_get = getOptionalMethod(class_sdo_DataObject, "get", new Class[] { class_sdo_Property });
                method_sdo_Sequence_size = getOptionalMethod(class_sdo_Sequence, "size", emptyClassArray);
                method_sdo_Sequence_getProperty = getOptionalMethod(class_sdo_Sequence, "getProperty", new Class[] { Integer.TYPE });
                method_sdo_Sequence_getValue = getOptionalMethod(class_sdo_Sequence, "getValue", new Class[] { Integer.TYPE });
                method_sdo_Property_getName = getOptionalMethod(class_sdo_Property, "getName", emptyClassArray);
                method_sdo_Property_getType = getOptionalMethod(class_sdo_Property, "getType", emptyClassArray);
                method_sdo_Type_getName = getOptionalMethod(class_sdo_Type, "getName", emptyClassArray);

                method_EngineContext_getPrincipal = getOptionalMethod(class_EngineContext, "getPrincipal", emptyClassArray);
                method_EngineContext_getCorrelationId = getOptionalMethod(class_EngineContext, "getCorrelationId", emptyClassArray);
                // Like getTom, getFamilyProcessContext is required. appendEngineContext invokes it
                // without going through runGetter.
                method_EngineContext_getFamilyProcessContext = class_EngineContext.getMethod("getFamilyProcessContext", emptyClassArray);
                method_EngineNavigationContext_getTom = getOptionalMethod(class_EngineNavigationContext, "getTom", emptyClassArray);
                method_EngineNavigationContext_getContext = getOptionalMethod(class_EngineNavigationContext, "getContext", emptyClassArray);
                method_FamilyProcessContext_getTargetProcessTemplateName = getOptionalMethod(class_FamilyProcessContext, "getTargetProcessTemplateName", emptyClassArray);
                method_FamilyProcessContext_getParentAIID = getOptionalMethod(class_FamilyProcessContext, "getParentAIID", emptyClassArray);
                method_FamilyProcessContext_getParentATID = getOptionalMethod(class_FamilyProcessContext, "getParentATID", emptyClassArray);
                method_FamilyProcessContext_getParentEHIID = getOptionalMethod(class_FamilyProcessContext, "getParentEHIID", emptyClassArray);
                method_FamilyProcessContext_getParentFEIID = getOptionalMethod(class_FamilyProcessContext, "getParentFEIID", emptyClassArray);
                method_FamilyProcessContext_getParentPIID = getOptionalMethod(class_FamilyProcessContext, "getParentPIID", emptyClassArray);
                method_FamilyProcessContext_getTopLevelPIID = getOptionalMethod(class_FamilyProcessContext, "getTopLevelPIID", emptyClassArray);
                method_FamilyProcessContext_getTopLevelPTID = getOptionalMethod(class_FamilyProcessContext, "getTopLevelPTID", emptyClassArray);

                // Falls back to the getPiid spelling when getPIID is absent. Either way the handle
                // may end up null, and appendMessage then records no PIID.
                method_EngineMessage_getPIID = getOptionalMethod(class_EngineMessage, "getPIID", emptyClassArray);
                if (method_EngineMessage_getPIID == null) {
                    method_EngineMessage_getPIID = getOptionalMethod(class_EngineMessage, "getPiid", emptyClassArray);
                }

                method_BpelEngineMessage_getApplicationName = getOptionalMethod(class_BpelEngineMessage, "getApplicationName", tomClassArray);
                method_BpelEngineMessage_getProcessName = getOptionalMethod(class_BpelEngineMessage, "getProcessName", tomClassArray);
                method_BpelEngineMessage_getEntityBeanJNDIName = getOptionalMethod(class_BpelEngineMessage, "getEntityBeanJNDIName", tomClassArray);
                method_BpelEngineMessage_getId = getOptionalMethod(class_BpelEngineMessage, "getId", emptyClassArray);
                method_BpelEngineMessage_getSiid = getOptionalMethod(class_BpelEngineMessage, "getSiid", emptyClassArray);
                // When BpelEngineMessage has no getSiid, getSIID is tried on the EngineMessage
                // class instead.
                if (method_BpelEngineMessage_getSiid == null) {
                    method_BpelEngineMessage_getSiid = getOptionalMethod(class_EngineMessage, "getSIID", emptyClassArray);
                }

                method_BpelContinueLinkMessage2_getTargetATID = getOptionalMethod(class_BpelContinueLinkMessage2, "getTargetATID", emptyClassArray);
                method_BpelMicroflowCompensationCompletedEngineMessage_getAIID = getOptionalMethod(class_BpelMicroflowCompensationCompletedEngineMessage, "getAIID", tomClassArray);
                method_BpelOnAlarmEngineMessage_getAIID = getOptionalMethod(class_BpelOnAlarmEngineMessage, "getAIID", tomClassArray);
                method_BpelSubProcessTerminatedFromActivityEngineMessage_getAIID = getOptionalMethod(class_BpelSubProcessTerminatedFromActivityEngineMessage, "getAIID", tomClassArray);

                method_BpelMessageContainerEngineMessage_getFirstMessage = getOptionalMethod(class_BpelMessageContainerEngineMessage, "getFirstMessage", emptyClassArray);
                method_BpelMessageContainerEngineMessage_getRemainingMessages = getOptionalMethod(class_BpelMessageContainerEngineMessage, "getRemainingMessages", emptyClassArray);
            } catch(Exception e) {
                class_BpelEngine = null;
                Log.getLogger().error("Error getting Websphere Process Server classes: " + e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public method with exactly these parameter types, inherited ones included, as
     * Class.getMethod does. A null class or a missing method is logged as a warning and gives null
     * instead of failing initWps.
     */
    private static Method getOptionalMethod(Class clazz, String name, Class[] args) {
        if (clazz == null) {
            Log.getLogger().warn("Missing class for method " + name);
            return null;
        }
        try {
            return clazz.getMethod(name, args);
        } catch(NoSuchMethodException e) {
            Log.getLogger().warn("Could not get method " + name + " for class " + clazz + ": " + e.getMessage());
            return null;
        }
    }
}
