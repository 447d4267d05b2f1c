/*
 * Intercepts JCA calls, namely javax.resource.cci.Interaction.execute and the four-argument invoke
 * of the IBM J2C method binding, and answers them from a virtual service. Each intercepted call
 * becomes a VSE frame sent through JMSAgentClient, and the reply it gets back is returned in place
 * of the real call. When a transaction frame can be attached, the same path records the request,
 * response, result and durations on it. The manager also builds VSE frames from recorded JCA
 * transaction frames and walks frame trees to find them. A nested manager stands in placeholder
 * instances for configured classes, and methods returning such classes get a placeholder too.
 */
package com.obvelor.lisa.remote.vse.jca;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.jca.ProgramCallRecord;
import com.obvelor.lisa.remote.transactions.wrappers.jca.WBIStructuredRecord;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEFrameBuilder;
import com.obvelor.lisa.remote.vse.VSENoMatchException;
import com.obvelor.lisa.remote.vse.VSEProtocolInfo;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;
import com.obvelor.lisa.xstream.XStream;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VSEJCAManager extends VSEProtocolManager
        implements VSEFrameBuilder {
    private static final Log s_log = Log.getLogger(VSEJCAManager.class.getName());

    public static final String NAME = "JCA";

    private static final String IBM_J2C_LOG_UTILS = "com.ibm.j2ca.extension.logging.LogUtils";

    /**
     * Static and shared by every instance, so each constructor call adds its configured classes to
     * the same set.
     */
    private static final HollowObjectManager s_hollowObjects = new HollowObjectManager();

    public VSEJCAManager() {
        VSEFrameBuilder.Factory.registerVSEFrameBuilder(this);
        s_hollowObjects.addClass(IBM_J2C_LOG_UTILS);
        // The rule value is a semicolon-separated list of class names; for example "a.B;c.D" adds
        // two disabled classes next to LogUtils.
        String[] disabledClasses = Rules.getString("lisa.agent.jca.disable.classes", "").split(";");
        for (int i = 0; i < disabledClasses.length; i++) {
            s_hollowObjects.addClass(disabledClasses[i]);
        }
    }

    public String getName() {
        return NAME;
    }

    public Object onPreRecord(Object src, String clazz, String method, String signature, Object[] args, Object ret) {
        // Calls are never hijacked before recording.
        return Rules.NO_HIJACK;
    }

    public Object onPostRecord(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args, Object ret) {
        // Only two-argument Interaction.execute hands back its own return value; every other call
        // yields NO_HIJACK.
        if (("javax.resource.cci.Interaction".equals(clazz)) && ("execute".equals(method)) && (args.length == 2)) {
            return ret;
        }
        return Rules.NO_HIJACK;
    }

    public Object onHijack(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args) {
        Object ret, inputRecord, hollowResult;
        // Matches on the instrumented spec. A placeholder instance gets a placeholder result for
        // the method's return type, which is null when that type is not a disabled class. Real
        // objects of a disabled class get NO_HIJACK. The else belongs to the inner if.
        if (s_hollowObjects.isHollowClass(spec))
            if (s_hollowObjects.isHollowInstance(src))
                return s_hollowObjects.getHollowResult(src.getClass(), method, signature);
            else {
                return Rules.NO_HIJACK;
            }
        // The J2C binding path sends args[1] of invoke as the request, and only invoke with
        // exactly four arguments is virtualized.
        if ((src != null) && (Wrapper.is(src.getClass(), "com.ibm.ws.sca.binding.j2c.J2CMethodBindingImpl"))) {
            if (("invoke".equals(method)) && (args.length == 4)) {
                frame.setOperation("javax.resource.cci.Interaction.execute");
                // With no transaction frame, the VSE frame is still sent, but without argument XML
                // or any recorded timings.
                TransactionFrame tFrame = attachTransactionFrame(src, frame.getClassName(), frame.getMethod(),
                        frame.getSignature());
                if (tFrame != null) {
                    String request = TransactionDispatcher.toXML(tFrame, args[1]);
                    tFrame.setCategory(TransactionFrame.CATEGORY_JCA);
                    tFrame.setRequest(request);
                    String[] arguments = XMLUtils.splitArguments(request, true);
                    frame.setArgumentsXML(arguments);
                }
                s_log.debug("JCA VSE Calling: " + frame);
                VSEFrame rframe = JMSAgentClient.sendVSEFrame(frame, true);
                // A reply marked as code is run against the original receiver and arguments;
                // otherwise the stored result object is used.
                ret = rframe.isUseCode() ? rframe.execute(src, method, args) : rframe.getResult();
                s_log.debug("JCA VSE Received: " + (ret == Rules.NO_MATCH ? "no_match"
                        : ret == Rules.NO_HIJACK ? "no_hijack" : rframe.getResultXML()));
                if (tFrame != null) {
                    // Each duration field is replaced by the current reading minus its stored
                    // value, e.g. a stored 1000 and a wall clock of 1250 leave 250.
                    tFrame.setClockDuration(TimerUtils.getWallClockTime() - tFrame.getClockDuration());
                    tFrame.setCpuDuration(TimerUtils.getThreadCpuTime() - tFrame.getCpuDuration());
                    tFrame.setResponse(rframe.getResultXML());
                    tFrame.setResult(TransactionDispatcher.toXML(tFrame, ret));
                }

                // The no-match check comes after the transaction frame is filled, so the response
                // is still recorded before the exception is thrown.
                if (ret == Rules.NO_MATCH) {
                    VSENoMatchException nme = new VSENoMatchException("VSE failed to find a match for " + frame);
                    s_log.error("VSE failed to find a match for " + frame, nme);
                    throw nme;
                }
                return ret;
            }
            // Other methods of the binding run unchanged.
            return Rules.NO_HIJACK;
        }

        if ((src != null) && (Wrapper.is(src.getClass(), "javax.resource.cci.Interaction"))) {
            // Set before the try so the finally log always has a value, even when an exception is
            // thrown before a reply arrives.
            ret = null;
            if ("execute".equals(method))
                try {
                    // The input record is args[1]. It is virtualized only when it is a
                    // ProgramCallRecord or a WBIStructuredRecord; any other record falls through
                    // to PROCEED.
                    inputRecord = args[1];
                    if (ProgramCallRecord.is(inputRecord)) {
                        frame.setOperation("javax.resource.cci.Interaction." + method);
                        TransactionFrame tFrame = attachTransactionFrame(src, frame.getClassName(), frame.getMethod(),
                                frame.getSignature());
                        if (tFrame != null) {
                            // For a program call, only its input data is serialized into the
                            // request, not the whole record.
                            String request = TransactionDispatcher.toXML(tFrame,
                                    new ProgramCallRecord(inputRecord).getInputData());
                            tFrame.setCategory(TransactionFrame.CATEGORY_JCA);
                            tFrame.setRequest(request);
                            String[] arguments = XMLUtils.splitArguments(request, true);
                            frame.setArgumentsXML(arguments);
                        }
                        s_log.debug("JCA VSE Calling: " + frame);
                        VSEFrame rframe = JMSAgentClient.sendVSEFrame(frame, true);
                        ret = rframe.isUseCode() ? rframe.execute(src, method, args) : rframe.getResult();
                        s_log.debug("JCA VSE Received: " + (ret == Rules.NO_MATCH ? "no_match"
                                : ret == Rules.NO_HIJACK ? "no_hijack" : rframe.getResultXML()));
                        if (tFrame != null) {
                            tFrame.setClockDuration(TimerUtils.getWallClockTime() - tFrame.getClockDuration());
                            tFrame.setCpuDuration(TimerUtils.getThreadCpuTime() - tFrame.getCpuDuration());
                            tFrame.setResponse(rframe.getResultXML());
                            // Unlike the binding path, the result is stored as String.valueOf(ret)
                            // rather than as XML.
                            tFrame.setResult(String.valueOf(ret));
                        }
                        if (ret == Rules.NO_MATCH) {
                            VSENoMatchException nme = new VSENoMatchException("VSE failed to find a match for " + frame);
                            s_log.error("VSE failed to find a match for " + frame, nme);
                            throw nme;
                        }

                        // The reply XML is deserialized and written as PCML into the caller's
                        // output record args[2]. This is how the program call's output reaches the
                        // caller, while ret is still returned.
                        XStream xs = XStreamFactory.newVSEDeserializationStream();
                        String resultXml = rframe.getResultXML();
                        Object result = xs.fromXML(resultXml);
                        ProgramCallRecord outRecord = new ProgramCallRecord(args[2]);
                        outRecord.setPCML(result);
                        return ret;
                    }
                    if (WBIStructuredRecord.is(inputRecord)) {
                        WBIStructuredRecord outRecord = null;
                        frame.setOperation("javax.resource.cci.Interaction." + method);
                        TransactionFrame tFrame = attachTransactionFrame(src, frame.getClassName(), frame.getMethod(),
                                frame.getSignature());
                        if (tFrame != null) {
                            // For structured records, the data exchange factory is serialized as
                            // the request.
                            String request = TransactionDispatcher.toXML(tFrame,
                                    new WBIStructuredRecord(inputRecord).getDataExchangeFactory());
                            tFrame.setCategory(TransactionFrame.CATEGORY_JCA);
                            tFrame.setRequest(request);
                            String[] arguments = XMLUtils.splitArguments(request, true);
                            frame.setArgumentsXML(arguments);
                        }
                        s_log.debug("JCA VSE Calling: " + frame);
                        VSEFrame rframe = JMSAgentClient.sendVSEFrame(frame, true);
                        ret = rframe.isUseCode() ? rframe.execute(src, method, args) : rframe.getResult();
                        s_log.debug("JCA VSE Received: " + (ret == Rules.NO_MATCH ? "no_match"
                                : ret == Rules.NO_HIJACK ? "no_hijack" : rframe.getResultXML()));
                        if (tFrame != null) {
                            tFrame.setClockDuration(TimerUtils.getWallClockTime() - tFrame.getClockDuration());
                            tFrame.setCpuDuration(TimerUtils.getThreadCpuTime() - tFrame.getCpuDuration());
                            tFrame.setResponse(rframe.getResultXML());
                            tFrame.setResult(String.valueOf(ret));
                        }
                        if (ret == Rules.NO_MATCH) {
                            VSENoMatchException nme = new VSENoMatchException("VSE failed to find a match for " + frame);
                            s_log.error("VSE failed to find a match for " + frame, nme);
                            throw nme;
                        }
                        // With two arguments, the returned object is wrapped as a structured
                        // record. With three, the reply is only logged and the caller's output
                        // record is left as it is.
                        if (args.length == 2)
                            outRecord = new WBIStructuredRecord(ret);
                        else {
                            s_log.debug("JCA VSE Returned: " + ret);
                        }
                        if (outRecord != null) {
                            // The output record gets the LogUtils placeholder, created on first
                            // use by the hollow manager.
                            outRecord.setLogUtils(s_hollowObjects.getHollowInstance("com.ibm.j2ca.extension.logging.LogUtils"));
                        }
                        return ret;
                    }
                } catch (Throwable t) {
                    // A no-match failure propagates to the caller. Any other throwable is logged
                    // and swallowed, and control reaches PROCEED, so the real execute runs.
                    if (t instanceof VSENoMatchException) {
                        throw (VSENoMatchException) t;
                    }
                    s_log.error("Error processing JCA Interaction", t);
                } finally {
                    // Runs on every exit of the execute handling, including thrown exceptions, and
                    // logs the outcome as no_match, no_hijack, null or a safe string of the value.
                    s_log.dev("JCA Hijack: " + clazz + "." + method + " -> "
                            + (ret == Rules.NO_MATCH ? "no_match"
                                    : ret == Rules.NO_HIJACK ? "no_hijack"
                                            : ret != null ? StringUtils.toSafeString(ret) : "null"));
                }
            else {
                // Non-execute Interaction methods whose return type is a disabled class get that
                // class's placeholder; any other method proceeds normally.
                hollowResult = s_hollowObjects.getHollowResult(src.getClass(), method, signature);
                if (hollowResult != null) {
                    return hollowResult;
                }
            }
        }
        // Tells the caller to run the original method.
        return Rules.PROCEED;
    }

    protected void fillInInfo(VSEProtocolInfo info) {
        // Lists the types this protocol handles: the CCI interaction, the IBM LogUtils class and
        // the J2C method binding.
        info.addClassOrInterfaceName("javax.resource.cci.Interaction");
        info.addClassOrInterfaceName("com.ibm.j2ca.extension.logging.LogUtils");
        info.addClassOrInterfaceName("com.ibm.ws.sca.binding.j2c.J2CMethodBindingImpl");
    }

    public void virtualize(Map properties) {
        // The properties map is not consulted.
        virtualizeRegisteredClassNames();
    }

    public void unvirtualize() {
    }

    public boolean isVirtualizable(TransactionFrame tf) {
        // A frame is virtualizable only when it is in the JCA category and has both a recorded
        // request and a recorded response.
        return (tf != null) && (tf.getCategory() == TransactionFrame.CATEGORY_JCA) && (tf.getRequest() != null) && (tf.getResponse() != null);
    }

    /**
     * Non-virtualizable input returns out untouched, which may be null. Otherwise the same split
     * request arguments fill both argument arrays, and the recorded response becomes the result
     * XML.
     */
    public VSEFrame buildVSEFrame(TransactionFrame in, VSEFrame out) throws Exception {
        if (isVirtualizable(in)) {
            if (out == null) {
                out = new VSEFrame(in);
            }
            out.setOperation("javax.resource.cci.Interaction." + in.getMethod());
            String argumentsXml = in.getRequest();
            String[] arguments = XMLUtils.splitArguments(argumentsXml, true);
            out.setArgumentsXML(arguments);
            out.setArgumentsXML2(arguments);

            String resultXml = in.getResponse();
            out.setResultXML(resultXml);
        }

        return out;
    }

    /**
     * Depth-first search. A frame that cannot be built into a VSE frame defers to its children and
     * reports true if any child was virtualized. A frame that can be built is never descended
     * into.
     */
    public boolean virtualizeTransactionFrameTree(TransactionFrame frame, int selectedCategory, String selectedName,
            VSEFrameBuilder.Visitor visitor) throws Exception {
        VSEFrame vseFrame = buildVSEFrame(frame, null);
        boolean virtualized;
        if (vseFrame == null) {
            boolean result = false;

            for (int i = 0; i < frame.getChildren().size(); i++) {
                if (virtualizeTransactionFrameTree(frame.getChild(i), selectedCategory, selectedName, visitor)) {
                    result = true;
                }
            }
            virtualized = result;
        } else {
            // The assignment inside the condition makes the result true only when the frame's
            // generalized category matches the selected one, and only then is the visitor called.
            if (virtualized = TransactionFrameUtils.getGeneralizedCategory(
                    frame) == TransactionFrameUtils.generalizeCategory(selectedCategory)) {
                visitor.accept(frame, vseFrame);
            }
        }
        return virtualized;
    }

    public Boolean isStatelessPreferred(TransactionFrame transactionFrame) {
        // Always reports FALSE.
        return Boolean.FALSE;
    }

    // Disabled classes whose instances are replaced by lazily created placeholder ("hollow") instances.
    private static class HollowObjectManager {
        /**
         * Copy-on-write array of created placeholders. Writers replace it under the lock, and
         * because the field is volatile, isHollowInstance can scan it without locking.
         */
        volatile Object[] m_hollowObjects = new Object[0];
        /**
         * Maps a disabled class name to its placeholder, or to null until one is created. Having
         * the key is what marks a class as disabled.
         */
        Map m_objectMap = new HashMap();

        public synchronized void addClass(String className) {
            VSEJCAManager.s_log.debug("Adding disabled class: " + className);

            // Stores null, so creating the instance waits until it is first requested.
            this.m_objectMap.put(className, null);
        }

        private synchronized Object getHollowInstance(String className) {
            Object obj = this.m_objectMap.get(className);
            // An instance is created only for registered names; an unregistered name returns null
            // without being added.
            if ((obj == null) && (this.m_objectMap.containsKey(className))) {
                obj = ClassUtils.newInstance(className);
                this.m_objectMap.put(className, obj);

                // Grows the array by one, e.g. from length 2 to 3, then publishes it as a whole,
                // so readers see either the old array or the new one.
                Object[] hollowObjects = Arrays.copyOf(this.m_hollowObjects, this.m_hollowObjects.length + 1);
                hollowObjects[(hollowObjects.length - 1)] = obj;
                this.m_hollowObjects = hollowObjects;
            }

            return obj;
        }

        public boolean isHollowInstance(Object obj) {
            if (obj != null) {
                for (int i = 0; i < this.m_hollowObjects.length; i++) {
                    // Compares by identity, so only the exact placeholder objects count, not equal
                    // objects of the same class.
                    if (this.m_hollowObjects[i] == obj) {
                        return true;
                    }
                }
            }

            return false;
        }

        public boolean isHollowClass(String className) {
            return this.m_objectMap.containsKey(className);
        }

        public Object getHollowResult(Class type, String method, String signature) {
            // The return type is resolved from the receiver's class, the method name and the
            // signature. A method returning LogUtils would give back the shared LogUtils
            // placeholder; any other return type gives null.
            Class returnClass = ClassUtils.getReturnType(type, method, signature);
            if (returnClass != null) {
                String returnType = returnClass.getName();
                if (isHollowClass(returnType)) {
                    return getHollowInstance(returnType);
                }
            }

            return null;
        }
    }
}
