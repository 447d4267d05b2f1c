/*
 * Builds MQ-JMS queue and topic connections and handles native MQ messages for test steps. Both
 * connection builders load an MQ factory class by name through the environment's class loader and
 * pass it to one shared setter routine. They then pick the create call with or without
 * credentials, depending on whether a user is given. The message helpers read an MQ message's body
 * and descriptor fields and place them in test state, rewinding the body cursor to 0 after reading
 * so later readers start at the front. A synchronized map caches reason-code names across callers.
 */
package com.obvelor.lisa.jms.mq;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQUtilities {
    protected static Log log = LogFactory
            .getLog("com.obvelor.lisa.jms.mq.MQUtilities");

    /**
     * Read once when the class loads, from property lisa.mq.id.isHex through safeBooleanValue with
     * false as the fallback. It chooses hex text or one-char-per-byte text for the message and
     * correlation ids written by setMsgProperties2TestExec.
     */
    protected static final boolean MQ_ID_IS_HEX = StrUtil.safeBooleanValue(
            Environment.getProperty("lisa.mq.id.isHex"),
            false);

    /**
     * Creates a new MQ-JMS queue connection using the parameters given.
     * 
     */
    public static QueueConnection getTCPMQQueueConnection(String host, int port, String channel, String qmanager, int ccid, String user, String password, String securityExit, String sendExit, String receiveExit) throws Exception {
        // Delegates with null props, so no setters from the optional property list are applied.
        return getTCPMQQueueConnection(host, port, channel, qmanager, ccid, user, password, securityExit, sendExit, receiveExit, null);
    }
    
    /**
     * Same as the shorter overload, but props may name extra factory settings; see
     * setConnectionPropertyParameters. A null host or a port below 1 throws
     * IllegalArgumentException. Reflection failures, such as ClassNotFoundException when the MQ
     * jar is absent, propagate to the caller.
     */
    public static QueueConnection getTCPMQQueueConnection(String host, int port, String channel, String qmanager, int ccid, String user, String password, String securityExit, String sendExit, String receiveExit, ParameterList props) throws Exception {

        // Only a mask is logged for the password; every other argument is logged as given.
        if (log.isDebugEnabled()) {
            log.debug("MQ-JMS QueueConnection");
            log.debug("MQ-JMS host: " + host);
            log.debug("MQ-JMS port: " + port);
            log.debug("MQ-JMS channel: " + channel);
            log.debug("MQ-JMS qmanager: " + qmanager);
            log.debug("MQ-JMS ccid: " + ccid);
            log.debug("MQ-JMS user: " + user);
            log.debug("MQ-JMS password: xxxxxxxx");
            log.debug("MQ-JMS securityExit: " + securityExit);
            log.debug("MQ-JMS sendExit: " + sendExit);
            log.debug("MQ-JMS receiveExit: " + receiveExit);
            log.debug("MQ-JMS props: " + props);
        }

        // create the connection factory reflectively
        Class c = Class.forName("com.ibm.mq.jms.MQQueueConnectionFactory", true, Environment.getClassLoader());
        // newInstance needs a public no-argument constructor on the loaded factory class.
        Object mqCF = c.newInstance();

        // Every setting is applied to the factory before the create call below, so the new
        // connection is built from them.
        setConnectionPropertyParameters(host, port, channel, qmanager, ccid, securityExit, sendExit, receiveExit, props, c, mqCF);

        // An empty user selects the no-argument create call and the password is then ignored;
        // otherwise user and password go to the two-string overload.
        if (StrUtil.isEmpty(user)) {
            Method m = c.getMethod("createQueueConnection", (Class[]) null);
            return (QueueConnection) m.invoke(mqCF, (Object[]) null);
        } else {
            Method m = c.getMethod("createQueueConnection", String.class, String.class);
            return (QueueConnection) m.invoke(mqCF, user, password);
        }

    }
    
    /**
     * Creates a new MQ-JMS topic connection using the parameters given.
     * 
     */
    public static TopicConnection getTCPMQTopicConnection(String host, int port, String channel, String qmanager, int ccid, String user, String password, String securityExit, String sendExit, String receiveExit) throws Exception {
        // Delegates with null props, so only the fixed parameters are applied.
        return getTCPMQTopicConnection(host, port, channel, qmanager, ccid, user, password, securityExit, sendExit, receiveExit, null);
    }

    public static TopicConnection getTCPMQTopicConnection(String host, int port, String channel, String qmanager, int ccid, String user, String password, String securityExit, String sendExit, String receiveExit, ParameterList props) throws Exception {
        
        if (log.isDebugEnabled()) {
            log.debug("MQ-JMS TopicConnection");
            log.debug("MQ-JMS host: " + host);
            log.debug("MQ-JMS port: " + port);
            log.debug("MQ-JMS channel: " + channel);
            log.debug("MQ-JMS qmanager: " + qmanager);
            log.debug("MQ-JMS ccid: " + ccid);
            log.debug("MQ-JMS user: " + user);
            log.debug("MQ-JMS password: xxxxxxxx");
            log.debug("MQ-JMS securityExit: " + securityExit);
            log.debug("MQ-JMS sendExit: " + sendExit);
            log.debug("MQ-JMS receiveExit: " + receiveExit);
            log.debug("MQ-JMS props: " + props);
        }
        
        // create the connection factory reflectively
        Class c = Class.forName("com.ibm.mq.jms.MQTopicConnectionFactory", true, Environment.getClassLoader());
        Object mqCF = c.newInstance();

        setConnectionPropertyParameters(host, port, channel, qmanager, ccid, securityExit, sendExit, receiveExit, props, c, mqCF);
        
        // An empty user selects the no-argument create call and ignores the password.
        if (StrUtil.isEmpty(user)) {
            Method m = c.getMethod("createTopicConnection", (Class[]) null);
            return (TopicConnection) m.invoke(mqCF, (Object[]) null);
        } else {
            Method m = c.getMethod("createTopicConnection", String.class, String.class);
            return (TopicConnection) m.invoke(mqCF, user, password);
        }

    }

    /**
     * Applies the required transport settings first, then the optional ones. The host must be
     * non-null and the port at least 1, otherwise IllegalArgumentException is thrown before that
     * setter runs; the channel is set even when null. The queue manager is set only when
     * non-empty. CCSID is set only when ccid is 0 or more, so callers pass -1 to leave it unset.
     * Each exit is set only when it has non-blank text.
     */
    private static void setConnectionPropertyParameters(String host, int port, String channel, String qmanager, int ccid, String securityExit, String sendExit, String receiveExit, ParameterList props, Class c, Object mqCF)
            throws Exception {
        Class[] paramTypes = new Class[] { String.class };

        // connection type setup
        if (host == null) {
            throw new IllegalArgumentException("No host name was provided...");
        }
        Method m = c.getMethod("setHostName", paramTypes);
        m.invoke(mqCF, new Object[] { host });

        // Example: port 0 or -1 is rejected here, while port 1 passes.
        if (port < 1) {
            throw new IllegalArgumentException("No valid port was provided...");
        }
        m = c.getMethod("setPort", new Class[] { int.class });
        m.invoke(mqCF, new Object[] { new Integer(port) });

        // The TCP client transport constant is read as a static field of JMSC loaded through the
        // same class loader, so its value comes from the loaded MQ jar.
        Class c2 = Class.forName("com.ibm.mq.jms.JMSC", true, Environment.getClassLoader());
        Field f = c2.getDeclaredField("MQJMS_TP_CLIENT_MQ_TCPIP");
        Integer intVal = (Integer) f.get(null);
        m = c.getMethod("setTransportType", new Class[] { int.class });
        m.invoke(mqCF, new Object[] { intVal });

        m = c.getMethod("setChannel", paramTypes);
        m.invoke(mqCF, new Object[] { channel });

        // An empty qmanager leaves setQueueManager uncalled.
        if (!StrUtil.isEmpty(qmanager)) {
            m = c.getMethod("setQueueManager", paramTypes);
            m.invoke(mqCF, new Object[] { qmanager });
        }

        // optional MQ API specific parameters
        if (ccid > -1) {
            // ccid 0 is passed through; only negative values skip the call.
            m = c.getMethod("setCCSID", new Class[] { int.class });
            m.invoke(mqCF, new Object[] { new Integer(ccid) });
        }

        // Trimming makes an exit name of only spaces count as absent, but the untrimmed string is
        // what gets set.
        if (securityExit != null && securityExit.trim().length() > 0) {
            m = c.getMethod("setSecurityExit", paramTypes);
            m.invoke(mqCF, new Object[] { securityExit });
        }

        if (sendExit != null && sendExit.trim().length() > 0) {
            m = c.getMethod("setSendExit", paramTypes);
            m.invoke(mqCF, new Object[] { sendExit });
        }

        if (receiveExit != null && receiveExit.trim().length() > 0) {
            m = c.getMethod("setReceiveExit", paramTypes);
            m.invoke(mqCF, new Object[] { receiveExit });
        }
        
        // Each entry is looked up by its display key; checkAndCallSetter skips empty values and
        // the default marker, so only keys holding real values reach a setter.
        if (props != null) {
            checkAndCallSetter(mqCF, "setLocalAddress", String.class, props.get("Local Address Property"));
            checkAndCallSetter(mqCF, "setMQConnectionOptions", int.class, props.get("connectOptions"));
            checkAndCallSetter(mqCF, "setConnTag", byte[].class, props.get("ConnTag Property"));            
            checkAndCallSetter(mqCF, "setHdrCompList", String.class, props.get("Header Compression Property"));
            checkAndCallSetter(mqCF, "setMsgCompList", String.class, props.get("Message Compression Property"));
            checkAndCallSetter(mqCF, "setSSLCertStores", String.class, props.get("SSL CertStores"));
            checkAndCallSetter(mqCF, "setSSLCipherSuite", String.class, props.get("SSL Cipher Suite"));
            checkAndCallSetter(mqCF, "setSSLFipsRequired", boolean.class, props.get("SSL Fips Required"));
            checkAndCallSetter(mqCF, "setSSLPeerName", String.class, props.get("SSL Peer Name"));
            // Object.class makes checkAndCallSetter treat the value as a class name and
            // instantiate that class.
            checkAndCallSetter(mqCF, "setSSLSocketFactory", Object.class, props.get("SSL Socket Factory"));
        }
    }
    
    /**
     * Converts the text value to the setter's parameter type and invokes the setter on the
     * factory's runtime class. It returns without effect for an empty value or one equal to
     * MQJavaEngine.defSet. For int, "8" becomes 8 and a non-number throws NumberFormatException.
     * For boolean, only "true" in any letter case gives true, so "yes" gives false. For byte[],
     * the platform default charset is used. For Object, the named class is loaded with this
     * class's loader, not Environment's, and needs a public no-argument constructor.
     */
    private static void checkAndCallSetter(Object mqCF, String setter, Class type, String value) throws Exception {
        if (StrUtil.isEmpty(value) || MQJavaEngine.defSet.equals(value))
            return;
        
        Object valueObject;        
        
        if (String.class.equals(type)) {
            valueObject = value;
        } else if (int.class.equals(type)) {
            valueObject = new Integer(Integer.parseInt(value));
        } else if (boolean.class.equals(type)) {
            valueObject = new Boolean(Boolean.valueOf(value).booleanValue());
        } else if (byte[].class.equals(type)) {
            valueObject = value.getBytes();
        } else if (Object.class.equals(type)) {
            valueObject = Class.forName(value).newInstance();  // just create, no other processing
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + type);
        }
                        
        // The lookup needs a public method with exactly that parameter type; a missing setter
        // throws NoSuchMethodException.
        Method m = mqCF.getClass().getMethod(setter, new Class[] { type });
        m.invoke(mqCF, new Object[] { valueObject });         
    }

    /**
     * Simple test to see if IBM jars are detectable. Useful for software in
     * various modes
     * 
     */
    public static boolean verifyClassesAvailable() {
        // Catching NoClassDefFoundError as well as exceptions also covers a factory class that is
        // found but depends on a class that cannot be loaded.
        try {
            Class.forName("com.ibm.mq.jms.MQQueueConnectionFactory", true, Environment.getClassLoader());
            return true;
        } catch (Exception | NoClassDefFoundError ex) {
            log.error("IBM classes are needed: ", ex);
            return false;
        }
    }

    /**
     * Does nothing unless o is a native MQMessage. It writes ten state values under prefix: for
     * example, prefix "rsp" gives rsp.message.id, rsp.type and so on. An empty prefix yields keys
     * that begin with a dot, such as .message.id.
     */
    public static void setMsgProperties2TestExec(String prefix, TestExec ts, Object o) throws Exception {
        if (o instanceof com.ibm.mq.MQMessage) {
            com.ibm.mq.MQMessage msg = (com.ibm.mq.MQMessage) o;

            byte[] mid = msg.messageId;
            byte[] cid = msg.correlationId;
            String rtq = msg.replyToQueueName;
            String rtqm = msg.replyToQueueManagerName;
            int dl = msg.getDataLength();
            int tml = msg.getTotalMessageLength();
            int mType = msg.messageType;
            int boutCount = msg.backoutCount;

            if (StrUtil.isEmpty(prefix)) {
                prefix = "";
            }

            ts.setStateValue(prefix + ".message.id.bytes", mid);
            ts.setStateValue(prefix + ".correlation.id.bytes", cid);
            // With MQ_ID_IS_HEX the id text is BinaryUtil.toHex of the bytes; otherwise
            // byteArrayToString maps each byte to one char, so byte 0x41 gives "A".
            ts.setStateValue(prefix + ".message.id", MQ_ID_IS_HEX ? BinaryUtil.toHex(mid) : byteArrayToString(mid));
            ts.setStateValue(prefix + ".correlation.id", MQ_ID_IS_HEX ? BinaryUtil.toHex(cid) : byteArrayToString(cid));
            ts.setStateValue(prefix + ".reply-to-queue", rtq);
            ts.setStateValue(prefix + ".reply-to-queue-manager", rtqm);
            ts.setStateValue(prefix + ".data.length", new Integer(dl));
            ts.setStateValue(prefix + ".total.length", new Integer(tml));
            ts.setStateValue(prefix + ".type", new Integer(mType));
            ts.setStateValue(prefix + ".backout.count", new Integer(boutCount));
        }
    }

    /**
     * Same as extractMQSTRPayLoad but yields null, not fallback text, when the body cannot be read
     * as a string; only a String or null is returned despite the Object type.
     */
    public static Object extractPayLoad(TestExec ts, Object o) throws Exception {
        return extractMQSTRPayLoad(ts, o, false);
    }
    
    public static String extractMQSTRPayLoad(TestExec ts, Object o) throws Exception {
        return extractMQSTRPayLoad(ts, o, true);
    }
    
    /**
     * Reads the whole body as a string and, when ts is given, also stores the raw body bytes under
     * lisa.<current node>.mq.bytes. Non-MQMessage input returns null and touches no state. On a
     * read failure the result is null unless alwaysReturnAString is set. In that case an
     * IOException picks one resource text, and any other exception picks one of two texts
     * depending on whether the format starts with MQSTR.
     */
    private static String extractMQSTRPayLoad(TestExec ts, Object o, boolean alwaysReturnAString) throws Exception {

        String payload = null;

        if (o instanceof com.ibm.mq.MQMessage) {

            com.ibm.mq.MQMessage mqm = (com.ibm.mq.MQMessage) o;

            try {
                // getDataLength counts the bytes left after the cursor, so seeking to 0 first
                // makes it the full body length and a previous partial read cannot shorten the
                // string.
                mqm.seek(0);
                payload = mqm.readStringOfByteLength(mqm.getDataLength());
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug("IOException trying to render the message as a string", e);
                }

                if (alwaysReturnAString ) {
                    payload = ModuleESB.resources.get("autogen.jms.mq.MQUtilities.str.17");
                }

            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception trying to render the message as a string", e);
                }
                if (alwaysReturnAString) {
                    if (mqm.format.startsWith("MQSTR")) {
                        payload = ModuleESB.resources.get("autogen.jms.mq.MQUtilities.str.19");
                    } else {
                        payload = ModuleESB.resources.get("autogen.jms.mq.MQUtilities.str.20");
                    }
                }
            } finally {
                // Rewinds even after a failure, so extractMQBytesPayload below and later readers
                // start from the first byte.
                mqm.seek(0);
            }

            if (ts != null) {
                // Example: a current node named Get Reply gives the key lisa.Get Reply.mq.bytes.
                String propName = "lisa." + ts.getCurrentNodeName() + ".mq.bytes";
                byte[] bytes = extractMQBytesPayload(mqm);
                ts.setStateObject(propName, bytes);
            }
        }

        return payload;
    }
    
    /**
     * Reads the bytes remaining after the cursor into a new array and seeks back to 0 even when
     * readFully throws; call it with the cursor at 0 to get the whole body.
     */
    public static byte[] extractMQBytesPayload(com.ibm.mq.MQMessage mqm) throws IOException {
        byte[] bytes;
        try {
            bytes = new byte[mqm.getDataLength()];
            mqm.readFully(bytes);
         } finally {
             mqm.seek(0);
         }   
        return bytes;
    }

    /**
     * Turns each byte directly into a char, without any charset decoding.
     * 
     */
    private static String byteArrayToString(byte[] bytes) {
        // Each byte is cast straight to char with sign extension: 0x41 becomes 'A', but a negative
        // byte such as -1 becomes U+FFFF rather than U+00FF.
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) bytes[i];
        }
        return new String(chars);
    }

    /**
     * Throwable is caught, so a failure to resolve the MQ class during the check gives false
     * instead of propagating.
     */
    public static boolean isMQMessage(Object obj) {
        try {
            return obj instanceof com.ibm.mq.MQMessage;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Maps a reason code to its display name and is shared by all callers; it grows by one entry
     * per distinct code and nothing is removed. The synchronized wrapper makes each get and put
     * atomic. Two threads missing the same code may both compute the name, and the later put
     * stores the same value.
     */
    private static final Map<Integer, String> completionCodeToName = Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * Given a MQException this returns the name of the matching MQRC_ constant
     * followed by the reason code, or just the reason code if no constant
     * matches. Results are cached per reason code.
     * 
     */
    public static String getExceptionMessage(com.ibm.mq.MQException e) {
        // The int reason code is boxed so it can key the map and be compared with field values by
        // equals.
        Integer code = e.reasonCode;
        String name = completionCodeToName.get(code);
        if (name == null) {
            Class eClass = com.ibm.mq.MQException.class;
            // Scans the public fields of the exception's runtime class, including inherited ones,
            // and stops at the first static MQRC_ field whose value equals the code; getFields
            // order is unspecified. Field.get ignores its argument for static fields, so passing
            // the Class object works. A matching field MQRC_FOO gives "MQRC_FOO (n)".
            Field[] f = e.getClass().getFields();
            for (Field fie : f) {
                try {
                    if (Modifier.isStatic(fie.getModifiers()) && fie.getName().startsWith("MQRC_") && code.equals(fie.get(eClass))) {
                        name = fie.getName() + " (" + code + ")";
                        break;
                    }
                } catch (IllegalAccessException e2) {
                    // skip
                }
            }

            // With no match the name is just the number as text, and that result is cached as
            // well.
            if (name == null) {
                name = code.toString();
            }

            completionCodeToName.put(code, name);
            return name;
        }

        return name;
    }

    /**
     * Excludes reason code 2033 from MQException logging.
     * 
     */
    public static void disableTimeoutErrorLogging() {
        // Called on the MQException class itself, so the exclusion is not tied to any connection
        // or message.
        com.ibm.mq.MQException.logExclude(2033);

    }

    /**
     * Deep copy of a MQMessage
     * 
     */
    public static com.ibm.mq.MQMessage copyMqMessage(com.ibm.mq.MQMessage mqm) {
        // Copies the descriptor fields one by one, then the body. The four id and token byte
        // arrays get new arrays through copyBytes; the other fields are assigned directly. The
        // body copy starts at the source's current cursor, so the source should be at 0 to copy
        // the whole body. On success both messages end positioned at 0. An IOException is rethrown
        // as a RuntimeException carrying a resource message.
        com.ibm.mq.MQMessage mqm2 = new com.ibm.mq.MQMessage();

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
            byte[] bytes = new byte[mqm.getDataLength()];
            mqm.readFully(bytes);
            mqm.seek(0);
            // write appends at the new message's cursor, and the following seek(0) lets the copy
            // be read from the start.
            mqm2.write(bytes);
            mqm2.seek(0);
            return mqm2;
        } catch (IOException e) {
            throw new RuntimeException(ModuleESB.resources.get("autogen.jms.mq.MQUtilities.str.23", new String[] { e.getMessage() }), e);
        }
    }

    /**
     * Returns null for null, otherwise a new array with the same bytes, so later changes to one
     * message's ids do not show in the other.
     */
    private static byte[] copyBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] newBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        return newBytes;
    }

}
