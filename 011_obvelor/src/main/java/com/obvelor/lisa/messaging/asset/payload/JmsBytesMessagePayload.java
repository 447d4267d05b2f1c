/*
 * Converts between a byte-array inner payload and a JMS BytesMessage, and also to and from JMS
 * test nodes and VSE body carriers. The bytes live in the per-instance spec parameter
 * innerPayload, which the methods below read or set. readFromObject copies a received message body
 * into that parameter, and createMessageObject writes it into a new message made from a JMS
 * session. The test-node methods exchange only a reference expression with a JMSNode, while the
 * VSE methods move the resolved bytes as a binary body. Each override calls the superclass first
 * so that the shared message parts are handled before the body.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A payload representing a JMS <code>BytesMessage</code>.
 * 
 */
@PayloadClass(tag = JmsBytesMessagePayload.TAG, type = "javax.jms.Message", subTypes = "javax.jms.BytesMessage", usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP }, searchThisBefore = "com.obvelor.lisa.messaging.asset.payload.JmsEmptyMessagePayload", categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms", classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.class.jms.bytes", descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.desc.jms.bytes")
public class JmsBytesMessagePayload extends AbstractJmsMessagePayload<BytesMessage> {
    
    private static final Log logger = LogFactory.getLog(JmsBytesMessagePayload.class);
    
    @NonNls
    public static final String TAG = "JMSBytesMessage";
    @NonNls
    private static final String TAG_BYTES = "Payload";
    
    // Template for the content parameter; "[B" is the JVM type descriptor for byte[]. Values are
    // only ever set on the per-instance field built from it below, never on this static one.
    public static final SpecPayload<byte[]> FIELD_SPEC_CONTENT = new SpecVariablePayload(TAG_BYTES, "[B", 
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.3", new String[0]), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsBytesMessagePayload.str.2", new String[0]), Spec.CATEGORY_BASIC, BytesPayload.class,
            null, new String[0]);

    // Holds this instance's body; createSpecParameterList exposes it alongside the inherited
    // parameters.
    private SpecPayload<byte[]> innerPayload = FIELD_SPEC_CONTENT.cloneMetaData();
    
    /**
     * Constructor.
     */
    public JmsBytesMessagePayload() {
    }
    
    @Override
    public String getCanonicalMessageType() {
        // Matches the subTypes value in the PayloadClass annotation, narrowing the generic
        // javax.jms.Message type.
        return "javax.jms.BytesMessage";
    }
    
    /**
     * Constructor.
     * 
     * @param payload
     *            the inner payload to use
     */
    public JmsBytesMessagePayload(final Payload<? extends byte[]> payload) {
        // Keeps the given payload as is, so it is resolved to bytes only when a value instance is
        // requested.
        innerPayload.setValue(payload);
    }
    
    /**
     * Constructor.
     * 
     * @param bytes
     */
    public JmsBytesMessagePayload(final byte[] bytes) {
        innerPayload.setValueInstance(bytes);
    }
    
    @Override
    public Payload<? extends byte[]> getInnerPayload() {
        return innerPayload.getValue();
    }

    // The raw cast lets an arbitrary Object reach setValueInstance; the converter is what turns it
    // into byte[].
    @Override
    public void setInnerPayload(final AssetContext context, final Object value, final Convertible.ConvertibleCallback converter)
            throws LisaException {
        ((SpecPayload) innerPayload).setValueInstance(context, value, converter);
    }
    
    @Override
    protected List<SpecParameter<?, ?>> createSpecParameterList() {
        // The inherited parameters come first and the body parameter is appended last.
        final List<SpecParameter<?, ?>> list = super.createSpecParameterList();
        list.add(innerPayload);
        return list;
    }
    
    @Override
    public Payload<BytesMessage> deepClone() {
        // copyTo fills a fresh instance, so the clone gets its own innerPayload rather than
        // sharing this one.
        return copyTo(new JmsBytesMessagePayload());
    }

    @Override
    public String readFromObject(final AssetContext context, final Object msg) {
        // Checked before the superclass runs so that other message kinds get the specific error
        // string; a null return means success.
        if (!(msg instanceof BytesMessage)) {
            return ModuleMessaging.resources.get("payload.err.not.bytes.message", new String[0]);
        }
        final String err = super.readFromObject(context, msg);
        if (err != null) {
            return err;
        }
        
        try {
            final BytesMessage bm = (BytesMessage) msg;
            // Moves the read cursor to the start; a message already partly read would otherwise
            // yield only its remaining bytes.
            bm.reset(); // rewind so we can be sure to read the whole message
            
            final long full = bm.getBodyLength();
            // Java arrays are int-indexed, so a body of 3,000,000,000 bytes (more than
            // 2,147,483,647) is rejected with an error string instead of being read.
            if (full > Integer.MAX_VALUE) {
                logger.error("Unable to read bytes message, message body too long (" + full + " bytes)");
                return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.BytesJmsMessageProperties.str.0", new Object[] { Long.valueOf(full) });
            }
            final int sz = (int) full;
            final byte[] buf = new byte[sz];
            bm.readBytes(buf, buf.length);
            // Leaves the message readable from the start for any later consumer.
            bm.reset(); // rewind in case the payload will be inspected later too
            
            innerPayload.setValueInstance(context, buf);
            
        } catch (final JMSException | LisaException e) {
            logger.error("Unable to read bytes message: " + e.getMessage(), e);
            return ModuleMessaging.resources.get("payload.err.bad.bytes.message", new String[0]);
        }
        return null;
    }
    
    @Override
    protected BytesMessage createMessageObject(final AssetContext context, final Session session, final ProgressCallback cb)
            throws LisaException {
        if (cb != null) {
            cb.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsBytesMessagePayload.str.3", new String[0]));
        }
        final BytesMessage rv;
        try {
            rv = session.createBytesMessage();
        } catch (final JMSException e) {
            // The JMS error is wrapped with the session asset's name for the message text.
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsBytesMessagePayload.str.0", new String[] {
                    AssetUtils.getAssetName(context, getSessionAsset()), e.getMessage() }), e);
        }
        if (innerPayload != null) {
            final byte[] payload = innerPayload.getValueInstance(context);
            try {
                rv.writeBytes(payload);
            } catch (final JMSException e) {
                // The error text includes the byte count that failed to write.
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsBytesMessagePayload.str.1", new Object[] { Integer.valueOf(payload.length) ,
                        AssetUtils.getAssetName(context, getSessionAsset()), e.getMessage() }), e);
            }
        }

        return rv;
    }
    
    @Override
    public boolean readFromTestNode(final AssetContext context, final TestNode tn, final TestExec exec) {
        // checkClass yields null for nodes that are not JMSNode, and such nodes are reported as
        // not handled.
        final JMSNode jms = AssetUtils.checkClass(tn, JMSNode.class);
        if (jms == null) {
            return false;
        }

        if (!JMSNode.MESSAGE_TYPE_BYTES.equals(jms.getMsgType())) {
            return false;
        }
        
        // Runs only after both checks pass, so a foreign node is never partly read.
        super.readFromTestNode(context, tn, exec);
        
        // The node's message expression is stored as a reference of type byte[] instead of being
        // copied as bytes.
        innerPayload.setValue((Payload) new RefPayload(jms.getMessage(), "[B"));
        return true;
    }
    
    @Override
    public void writeToTestNodeAsProducer(final AssetContext context, final String name, final TestNode tn, final ParameterList initranges, final ParameterList localranges) throws LisaException {
        super.writeToTestNodeAsProducer(context, name, tn, initranges, localranges);
        
        final JMSNode jms = AssetUtils.ensureClass(tn, JMSNode.class);
        jms.setMsgType(JMSNode.MESSAGE_TYPE_BYTES);
        
        final Payload<? extends byte[]> payload = innerPayload.getValue();
        // Only a reference payload can be written back as an expression; any other inner payload
        // leaves the node's message untouched.
        if (payload instanceof RefPayload) {
            jms.setMessage(((RefPayload) payload).getExpr());
        }   
    }

    @Override
    public void writeToVseCarrier(final AssetContext ac, final IBodyCarrier body, final ParameterList outranges) throws LisaException {
        super.writeToVseCarrier(ac, body, outranges);
        // Marks the body as binary so the carrier handles it as bytes rather than text.
        body.setBinary(true);
        body.setBody(innerPayload.getValueInstance(ac));
    }
    
    @Override
    public boolean readFromVseCarrier(final AssetContext ac, final IBodyCarrier bc, final TestExec exec) {
        if (!super.readFromVseCarrier(ac, bc, exec)) {
            return false;
        }
        final byte[] body = bc.getBodyAsByteArray();
        // A missing body leaves the inner payload as it was and still counts as success.
        if (body != null) {
            try {
                setInnerPayload(ac, body);
            } catch (final LisaException e) {
                // A conversion failure is logged at debug level only and makes the read report
                // false.
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getMessage(), e);
                }
                return false;
            }
        }
        return true;
    }

    // Both methods delegate to the superclass, which keeps equals and hashCode consistent with
    // each other.
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
