/*
 * Converts objects to and from JMS messages in one of two encodings: XStream XML carried in a
 * TextMessage, or Java serialization carried in an ObjectMessage. makeObjectMessage picks the
 * encoding from the requested MessageFormat, while getObjectFromMessage infers it from the message
 * class and stamps any decoded RemoteExecBase with that same format. Every encode and decode path
 * passes through sizeCheck, which, when enabled, logs oversized messages and breaks down large
 * fireTestEvents calls by event type. One static XStream instance, configured in the static
 * initializer, is shared by all paths, and the tuning flags are read from system properties once
 * at class load.
 */
package com.obvelor.lisa.net;

import com.obvelor.activemq.command.ActiveMQMessage;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Session;
import com.obvelor.jms.TextMessage;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for handling de/serialization of our messages to JMS.
 */
public class MessageHandler {
    protected static Log LOG = LogFactory.getLog(MessageHandler.class);

  /**
   * Read once at class load from the lisa.net.xstream system property, defaulting to false.
   */
  public static final boolean XSTREAM_IT = StrUtil.safeBooleanValue(System.getProperty("lisa.net.xstream"), false);
  /**
   * When true, the XML produced by makeObjectMessageXstream is also attached to the message as a
   * string property for cross-checking.
   */
  private static final boolean COPY_XSTREAM_TO_PROP = StrUtil.safeBooleanValue(System.getProperty("lisa.net.xstream.copy"), false);
  private static final boolean SIZE_CHECK = StrUtil.safeBooleanValue(System.getProperty("lisa.net.size.check"), true);
  /**
   * Default is 1024*1024 = 1,048,576 bytes; the comparison in sizeCheck is strict, so a
   * 1,048,577-byte message is logged and one of exactly 1,048,576 bytes is not.
   */
  private static final int SIZE_THRESHOLD = StrUtil.safeIntValue(System.getProperty("lisa.net.size.threshold.bytes"), 1024 * 1024);

  /**
   * Shared by encoding, decoding and the diagnostic re-decode in sizeCheck.
   */
  private static XStream xstream = new XStream();

    static {
        // Runs at class load, so the converter is in place before any toXML or fromXML call.
        xstream.registerConverter(new PreventLisaServerObjectSerializationConverter());
    }

    /**
     * Create a message of the type indicated.  Note encoding is done in here, as necessary.
     *
     * @param messageFormat type of message to create
     * @param session session with which to create
     * @param o object to encode
     * @return message to send
     * @throws JMSException if JMS fails
     * @throws RemoteException if anything else fails
     */
    public static Message makeObjectMessage(RemoteExecBase.MessageFormat messageFormat, Session session, Object o) throws JMSException, RemoteException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("About to  serialize: " + o);
        }
        // Only MSG_FORMAT_TEXT selects XML; any other format value falls through to Java
        // serialization.
        Message msg = messageFormat.equals(RemoteExecBase.MessageFormat.MSG_FORMAT_TEXT)?
                makeObjectMessageXstream(session,o) :  makeObjectMessageSerialize(session,o);
        return msg;
    }

    /**
     * Get the object from the message passed in.  The encoding will be sniffed from the message type.
     *
     * @param msg message to decode
     * @return object class
     * @throws JMSException if the message is bad (unlikely)
     * @throws RemoteException convert any exceptions into remote exceptions, and they will be sent back to the client
     */
    static Object getObjectFromMessage(Message msg) throws JMSException, RemoteException {
        // Other message types raise IllegalStateException rather than RemoteException, so they do
        // not follow the RemoteException path back to the client.
        if (!(msg instanceof ObjectMessage) && !(msg instanceof TextMessage)) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.net.MessageHandler.str.0", new String[]{msg.getClass().getName()}));
        }
        Object ret;
        if (msg instanceof TextMessage) {
            ret = getObjectFromMessageXstream(msg);
        } else {
            ret = getObjectFromMessageSerialize(msg);
        }
        // Records the encoding the request arrived in on the RemoteExecBase.
        if (ret != null && RemoteExecBase.class.isAssignableFrom(ret.getClass())) {
            final RemoteExecBase reb = (RemoteExecBase) ret;
            reb.setMessageFormat(msg instanceof TextMessage ? RemoteExecBase.MessageFormat.MSG_FORMAT_TEXT : RemoteExecBase.MessageFormat.MSG_FORMAT_OBJECT);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("deserialized: " + ret);
        }
        return ret;
  }

    private static Message makeObjectMessageXstream(Session session, Object o) throws JMSException, RemoteException {
        Message msg;

        // Serialize a copy of lists and hash maps rather than the original
        if (o instanceof List) {
            try {
                // clone is invoked by reflection because the List interface does not expose it;
                // for an ArrayList this yields a shallow copy.
                o = o.getClass().getMethod("clone").invoke(o);
            } catch (Throwable th) {
                // For example, unmodifiable lists don't have a clone() method
                if (!(th instanceof NoSuchMethodException)) {
                    LOG.warn("Falling back to ArrayList because we couldn't clone a list.", th);
                }
                // NoSuchMethodException is the expected case and is not logged; any other failure
                // is warned about, and both end with a plain ArrayList copy.
                o = new ArrayList((List) o);
            }
        }
        else if (o instanceof HashMap) {
            HashMap copy = new HashMap();
            copy.putAll((Map) o);
            o = copy;
        }

        String str = null;
    try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("About to XML serialize: " + (o == null ? "<null>" : o.toString()));
            }
            str = xstream.toXML(o);
        }
        catch (Throwable tw) {
            LOG.error("Failed to xstream serialize " + o, tw);
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.3", new String[]{tw.getMessage()}), tw);
        }
        msg = session.createTextMessage(str);
        sizeCheck(msg);

    // debugging purposes to cross check the above xstream
        if (COPY_XSTREAM_TO_PROP) {
            msg.setStringProperty("CopyOfMessageForDebugging", str);
        }
        return msg;
  }

    private static Message makeObjectMessageSerialize(Session session, Object o) throws JMSException, RemoteException {
        Message msg;
        try {
            // The cast throws ClassCastException for a non-Serializable object, and this method
            // does not catch it.
            msg = session.createObjectMessage((Serializable) o);
        }
        catch (ConcurrentModificationException e) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e1) {
                // Restores the interrupt flag that the sleep cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            msg = session.createObjectMessage((Serializable) o);
        }
        sizeCheck(msg);
        return msg;
    }

    private static Object getObjectFromMessageXstream(Message msg) throws JMSException, RemoteException {
        Object ret;
        // The size check runs before the type check, so an oversized message is logged even if it
        // is then rejected.
        sizeCheck(msg);

        if (!(msg instanceof TextMessage)) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.5", new String[0]));
        }
        TextMessage textMsg = (TextMessage) msg;
        String xml = textMsg.getText();
    try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("About to XML deserialize: " + xml);
            }

            ret = xstream.fromXML(xml);
        }
        catch (Throwable tw) {
            // Both the raw XML and the cause's message are passed into the error text.
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.6", new String[]{xml, tw.getMessage()}), tw);
        }
        return ret;
  }

    private static Object getObjectFromMessageSerialize(Message msg) throws JMSException, RemoteException {
        Object ret;
        sizeCheck(msg);

        if (!(msg instanceof ObjectMessage)) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.MessageHandler.str.7", new String[0]));
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("About to java deserialize " + msg);
        }
        ObjectMessage objM = (ObjectMessage) msg;
        ret = objM.getObject();
        return ret;
    }


    /**
     * Acts only on ActiveMQMessage instances when SIZE_CHECK is on. For oversized messages it
     * decodes the payload a second time for diagnosis. JMSExceptions raised during this diagnosis
     * are logged and swallowed, so they never stop the send or receive.
     */
    private static void sizeCheck(Message msg) {
        if (SIZE_CHECK && msg instanceof ActiveMQMessage) {
            try {
                int size = ((ActiveMQMessage) msg).getSize();
                if (size > SIZE_THRESHOLD) {
                    Object o = null;
                    LOG.warn("Whoa there.  Big message, " + size + " bytes: " + msg.toString());
                    if (msg instanceof TextMessage) {
                        o = xstream.fromXML(((TextMessage) msg).getText());
                        String txt = ((TextMessage) msg).getText();
                        // Math.min keeps substring in range for texts shorter than 1024
                        // characters.
                        LOG.warn("Txt msg, first 1024 chars: " + txt.substring(0, Math.min(1024, txt.length())));
                    }
                    else if (msg instanceof ObjectMessage) {
                        o = ((ObjectMessage) msg).getObject();
                        String txt = o == null ? "" : o.toString();
                        LOG.warn("Object msg, toString first 1024 chars: " + txt.substring(0, Math.min(1024, txt.length())));
                    }
                    else {
                        LOG.warn("Unknown message format??");
                        o = null;
                    }
                    if (o instanceof RemoteExecBase) {
                        RemoteExecBase code = (RemoteExecBase) o;
                        // Only fireTestEvents calls get the per-event breakdown.
                        if ("fireTestEvents".equals(code.getCode())) {
                            debugLargeFireTestEvents(code);
                        }
                    }
                }
            }
            catch (JMSException e) {
                LOG.warn("Error debugging check message size", e);
            }
        }
    }

    /**
     * Logs the count and approximate size of each kind of test event in a large fireTestEvents message.
     *
     * @param code code that was sent
     */
    private static void debugLargeFireTestEvents(RemoteExecBase code) {
        // Expects the first argument to be a TestEvent array. Counts and approximate byte sizes
        // are accumulated per event name in TreeMaps, so the log lists names in sorted order. For
        // example, two events named A and one named B log {A=2, B=1}.
        Serializable[] args = code.getArguments();
        if (args != null) {
            TestEvent[] events = (TestEvent[]) args[0];

            TreeMap<String, Integer> histogram = new TreeMap<String, Integer>();
            TreeMap<String, Integer> sizes = new TreeMap<String, Integer>();
            for (TestEvent e : events) {
                final int id = e.getEventId();
                String name = TestEvent.getNameFromID(id);
                Integer count = histogram.get(name);
                // First event of this name starts both its count and its size total.
                if (count == null) {
                    histogram.put(name, 1);
                    sizes.put(name, approxSizeOfTestEvent(e));
                }
                else {
                    histogram.put(name, count.intValue() + 1);
                    sizes.put(name, sizes.get(name).intValue() + approxSizeOfTestEvent(e));
                }
            }

            LOG.warn("Events/counts " + histogram);
            LOG.warn("approx size in bytes " + sizes);
        }
    }

    /**
     * Assumes 2 bytes per char over six string fields plus 16 fixed bytes; fields totalling 100
     * characters give 2*100+16 = 216.
     */
    private static final int approxSizeOfTestEvent(TestEvent te) {
        return 2*(te.getTestName().length() + te.getTestRun().length() + te.getSimulator().length() + te.getShortDesc().length() + te.getLongDesc().length() +
                te.getStepName().length()) + 16;
    }
}
